package com.alnoro.caraffinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

    /** After a rebuilt screen: none of its dialog fragments shows a dialog. */
    public static void assertNoDialogFragmentShown(android.support.v4.app.FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.DialogFragment) {
                org.junit.Assert.assertNull(((android.support.v4.app.DialogFragment) f).getDialog());
            }
        }
    }

    public static void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    public static void button(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers a picker the form started, as the user would: the form goes to the background, the
     * picker's rows with the given names are tapped ("fatto" closes a picker that stays open), and
     * its answer comes back to the form.
     */
    public static Activity pick(ActivityController<? extends Activity> form, Class<? extends Activity> picker, int listId,
                                String... names) throws InterruptedException {
        Activity caller = form.get();
        form.pause().stop();
        Intent request = Jobs.started(picker);
        Activity screen = Robolectric.buildActivity(picker, request).setup().get();
        ListView list = (ListView) screen.findViewById(listId);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(row.getTag(R.id.tag_row_name))) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
            }
        }
        if (!screen.isFinishing()) {
            screen.findViewById(R.id.action_bar_right_text).performClick();
        }
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        form.restart().resume();
        return screen;
    }
}
