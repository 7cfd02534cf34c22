package com.alnoro.caraffinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/** A user's taps on lists and dialogs. */
public final class Screens {

    /** Taps the row at the position, with the row's own view as the list gives it. */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's list entries with the given labels. */
    public static void tapItems(String... labels) {
        ListView list = dialog().getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
    }

    public static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
