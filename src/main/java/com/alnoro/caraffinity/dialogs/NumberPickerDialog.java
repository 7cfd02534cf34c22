/*
 * Shows one wheel picker over a list of key-label pairs, optionally headed by an extra empty
 * entry, and reports OK or Cancel to a listener. getInstance runs three private setters in turn.
 * The first stores the listener, title and flag, the second builds the combined pair list and
 * sizes the label array, and the third fills the labels and finds the start index of the
 * preselected key. onCreateDialog inflates the layout and sets the wheel from those fields; the
 * wheel's value is an index shared by getValues and getKeyValueList, and the host reads it through
 * getNp.
 */
package com.alnoro.caraffinity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class NumberPickerDialog extends DialogFragment {

    /**
     * Starts empty for each instance; setKeyValueList fills it once, with the optional empty entry
     * first.
     */
    private List<AbstractMap.SimpleEntry<Object, String>> mKeyValueList = new ArrayList<>();
    private String[] mValues;
    private int mStartingPos = 0;
    private boolean isDesc = false;
    private NumberPickerDialogListener mListener;
    private AlertDialog mDialog;
    private String mTitle;
    private NumberPicker mNp;
    private boolean hasEmptyEntry = false;

    public NumberPickerDialog() {
        super();
    }

    public static NumberPickerDialog getInstance(Options o, NumberPickerDialogListener listener) {
        NumberPickerDialog instance = new NumberPickerDialog();

        instance.setSimpleFields(o.isDesc, o.title, listener);
        instance.setKeyValueList(o.keyValueList, o.emptyEntry);
        // Must follow setKeyValueList, which adds the empty entry and allocates the mValues array
        // that this call writes into.
        instance.setValuesAndStartingPos(o.keyValueList, o.selectedKey);

        return instance;
    }

    private void setSimpleFields(boolean desc, String title, NumberPickerDialogListener listener) {
        this.mListener = listener;
        this.isDesc = desc;
        this.mTitle = title;
    }

    /**
     * Only the first slot is labelled here; setValuesAndStartingPos fills the rest. Example: three
     * pairs plus an empty entry give a four-item list and a four-slot label array.
     */
    private void setKeyValueList(List<AbstractMap.SimpleEntry<Object, String>> keyValueList, AbstractMap.SimpleEntry<Object, String> emptyEntry) {
        int totalElements = keyValueList.size();
        if (null != emptyEntry) {
            hasEmptyEntry = true;
            mKeyValueList.add(emptyEntry);
            totalElements++;
        }
        mKeyValueList.addAll(keyValueList);
        mValues = new String[totalElements];
        if (null != emptyEntry)
            mValues[0] = emptyEntry.getValue();
    }

    /**
     * i walks the combined list and j the caller's list, one step behind when an empty entry
     * leads. Example: an empty entry, keys a, b, c and selectedKey b set mStartingPos to 2, or to
     * 1 without the empty entry. A null or unmatched key leaves 0, which is the empty entry when
     * there is one; with repeated keys the last match wins. Keys in the list must be non-null.
     */
    private void setValuesAndStartingPos(List<AbstractMap.SimpleEntry<Object, String>> keyValueList, Object selectedKey) {
        // Skip the leading empty entry, if one was added
        for (int i = keyValueList.size() < mKeyValueList.size() ? 1 : 0, j = 0; i < mKeyValueList.size(); i++, j++) {
            mValues[i] = keyValueList.get(j).getValue();
            if (selectedKey != null)
                if (keyValueList.get(j).getKey().equals(selectedKey)) {
                    mStartingPos = i;
                }
        }
    }

    public List<AbstractMap.SimpleEntry<Object, String>> getKeyValueList() {
        return mKeyValueList;
    }

    public String[] getValues() {
        return mValues;
    }

    /**
     * Null until onCreateDialog has run; after that, the wheel's value is an index into getValues
     * and getKeyValueList.
     */
    public NumberPicker getNp() {
        return mNp;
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
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_numberpicker, null);
        TextView titlePicker = (TextView) view.findViewById(R.id.dialog_title);
        titlePicker.setText(mTitle);

        mNp = (NumberPicker) view.findViewById(R.id.numberPicker);
        setUpNumberPicker(mNp, mStartingPos);

        // Add action buttons
        builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mListener != null) {

                    // Send the negative button event back to the host activity
                    mListener.onDialogNegativeClick(NumberPickerDialog.this);
                }

            }
        })
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {

                       if (mListener != null) {

                           // Send the positive button event back to the host activity
                           mListener.onDialogPositiveClick(NumberPickerDialog.this);
                       }

                   }
               });

        AlertDialog dialog = builder.create();

        dialog.setView(view, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * The range 0 to length-1 makes the value an index into mValues, so at least one label is
     * needed, and with wrapping off the wheel stops at both ends. No change listener is set, so
     * the current choice is read from the wheel itself.
     */
    private void setUpNumberPicker(NumberPicker np, int startingPos) {
        np.setMinValue(0);
        np.setMaxValue(mValues.length - 1);
        np.setDisplayedValues(mValues);
        np.setWrapSelectorWheel(false);
        np.setValue(startingPos);
    }

    public interface NumberPickerDialogListener {
        void onDialogPositiveClick(NumberPickerDialog dialog);

        void onDialogNegativeClick(NumberPickerDialog dialog);
    }

    /**
     * Fields set by the constructor are fixed. keyValueList must be assigned before getInstance,
     * which reads its size, and selectedKey may stay null to start at index 0.
     */
    public static class Options {
        public final String title;
        public final String dialogName;
        public final boolean isDesc;
        public final AbstractMap.SimpleEntry<Object, String> emptyEntry;
        public List<AbstractMap.SimpleEntry<Object, String>> keyValueList;
        public Object selectedKey;

        public Options(AbstractMap.SimpleEntry<Object, String> emptyEntry, boolean isDesc, String title) {
            this.emptyEntry = emptyEntry;
            this.isDesc = isDesc;
            this.dialogName = title;
            this.title = title;
        }
    }
}
