/*
 * Shows a titled list in an AlertDialog and reports which row was tapped to a listener.
 * getInstance copies the display strings of the Options entries into a parallel array, so row i
 * always matches entry i of the key/value list. The receiver gets the fragment back and can map
 * the position to a key through getKeyValueList(). Options carries the title and entries, and its
 * keyValueList must be assigned before getInstance, which reads its size without a null check.
 */
package com.alnoro.caraffinity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import java.util.AbstractMap;
import java.util.List;

public class SingleChoiceListDialog extends DialogFragment {
    private ListDialogListener mListener;

    /**
     * Same order and length as mValues as built by getInstance; the setters can replace either one
     * alone, which breaks that match.
     */
    private List<AbstractMap.SimpleEntry<Object, String>> mKeyValueList;
    private String[] mValues;

    private int mSelectedPos;
    private String mTitle;

    /**
     * Copies each entry's value in list order; for example, three entries fill mValues[0..2], and
     * an empty list gives a dialog with no rows. The listener and list live only in fields, which
     * onCreate relies on to detect a rebuilt instance.
     */
    public static SingleChoiceListDialog getInstance(Options options, ListDialogListener listener) {
        SingleChoiceListDialog instance = new SingleChoiceListDialog();
        instance.mKeyValueList = options.keyValueList;
        instance.mValues = new String[options.keyValueList.size()];
        instance.mListener = listener;
        for (int i = 0; i < options.keyValueList.size(); i++) {
            instance.mValues[i] = options.keyValueList.get(i).getValue();
        }
        instance.mTitle = options.title;
        return instance;
    }

    public List<AbstractMap.SimpleEntry<Object, String>> getKeyValueList() {
        return mKeyValueList;
    }

    public void setKeyValueList(List<AbstractMap.SimpleEntry<Object, String>> keyValueList) {
        this.mKeyValueList = keyValueList;
    }

    public String[] getValues() {
        return mValues;
    }

    public void setValues(String[] values) {
        this.mValues = values;
    }


    public interface ListDialogListener {
        /**
         * itemPos is the zero-based position in the values array shown.
         */
        void onItemClick(SingleChoiceListDialog dialog, int itemPos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, as after a rotation, the dialog has lost its values and
        // listener, which live only in fields, so it is not shown again.
        if (mValues == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The Holo Light theme is forced on the dialog whatever the activity's theme is.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The click handler passes the fragment itself, not the DialogInterface, so the listener
        // can reach the entries behind the tapped row.
        builder.setTitle(mTitle)
                .setItems(mValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mListener.onItemClick(SingleChoiceListDialog.this, which);
                    }
                });
        AlertDialog alertDialog = builder.create();
        // Fast scroll adds a draggable thumb for long lists. The list view is read from the built
        // dialog.
        alertDialog.getListView().setFastScrollEnabled(true);
        return alertDialog;
    }

    /**
     * Both title and dialogName are set to the same constructor argument. keyValueList is left
     * null by the constructor and is the only non-final field, so callers fill it afterwards.
     */
    public static class Options {
        public final String title;
        public final String dialogName;
        public final AbstractMap.SimpleEntry<Object, String> emptyEntry;
        public List<AbstractMap.SimpleEntry<Object, String>> keyValueList;

        public Options(
                AbstractMap.SimpleEntry<Object, String> emptyEntry,
                String dialogName) {
            this.emptyEntry = emptyEntry;
            this.title = this.dialogName = dialogName;
        }
    }
}
