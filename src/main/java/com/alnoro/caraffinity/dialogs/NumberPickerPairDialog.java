/*
 * Shows two wheel pickers, headed as a start and an end, over the same list of key-label pairs,
 * and reports OK or Cancel to a listener after checking the chosen range. getInstance builds the
 * combined pair list with an optional leading empty entry, fills one label array and finds a start
 * index for each preselected key. onCreateDialog inflates the two-wheel layout and applies the
 * headings and both start indexes. The OK handler compares the two wheel indexes before calling
 * back. Headings and labels set through the setters count only if set before onCreateDialog; range
 * validation is read at each OK click.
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
import com.alnoro.caraffinity.ui.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class NumberPickerPairDialog extends DialogFragment {

    private List<AbstractMap.SimpleEntry<Object, String>> mKeyValueList = new ArrayList<>();
    private String[] mValuesFrom;
    private String[] mValuesTo;
    private int mFromStartingPos = 0;
    private int mToStartingPos = 0;
    private boolean isDesc = false;
    private NumberPickerDialogListener mListener;
    private AlertDialog mDialog;
    private String mTitle;
    private NumberPicker mNpFrom;
    private NumberPicker mNpTo;
    private boolean hasEmptyEntry = false;
    private TextView titleChoiceOne;
    private TextView titleChoiceTwo;

    /**
     * Default headings for the two wheels, replaced through setTitleOne and setTitleTwo before
     * onCreateDialog reads them.
     */
    private String titleOne = "Da";
    private String titleTwo = "A";
    /**
     * When true, pressing OK with a reversed pair of indexes shows a toast instead of calling the
     * listener.
     */
    private boolean isValidateRange = true;

    /**
     * i indexes the label array and j the caller's list; j starts at 0 in both cases, because i
     * starts at 1 only when an empty entry takes slot 0. Example: an empty entry, keys a, b, c,
     * from a and to c give start positions 1 and 3. Null or unmatched keys leave 0, and with
     * repeated keys the last match wins.
     */
    public static NumberPickerPairDialog getInstance(List<AbstractMap.SimpleEntry<Object, String>> arrayElements, AbstractMap.SimpleEntry<Object, String> emptyEntry, boolean desc, Object fromSelectedKey, Object toSelectedKey, String title, NumberPickerDialogListener listener) {
        NumberPickerPairDialog instance = new NumberPickerPairDialog();

        instance.mListener = listener;
        instance.isDesc = desc;

        int i, j, totalElements;
        totalElements = arrayElements.size();
        i = 0;
        if (null != emptyEntry) {
            instance.hasEmptyEntry = true;
            instance.mKeyValueList.add(emptyEntry);
            i = 1;
            totalElements++;
        }
        instance.mKeyValueList.addAll(arrayElements);
        instance.mValuesFrom = new String[totalElements];
        if (null != emptyEntry)
            instance.mValuesFrom[0] = emptyEntry.getValue();
        j = null != emptyEntry ? i - 1 : i;
        for (; i < totalElements; i++, j++) {
            instance.mValuesFrom[i] = arrayElements.get(j).getValue();
            if (null != fromSelectedKey)
                if (arrayElements.get(j).getKey().equals(fromSelectedKey)) {
                    instance.mFromStartingPos = i;
                }
            if (null != toSelectedKey)
                if (arrayElements.get(j).getKey().equals(toSelectedKey)) {
                    instance.mToStartingPos = i;
                }

        }

        instance.mTitle = title;

        // Both wheels get the same array object, so setValuesFrom later replaces the labels of only
        // one wheel.
        instance.mValuesTo = instance.mValuesFrom;
        return instance;
    }

    public List<AbstractMap.SimpleEntry<Object, String>> getKeyValueList() {
        return mKeyValueList;
    }

    public String[] getValues() {
        return mValuesFrom;
    }

    /**
     * Both wheels stay null until onCreateDialog has run; their values are then indexes into
     * getValues and getKeyValueList.
     */
    public NumberPicker getNpFrom() {
        return mNpFrom;
    }

    public NumberPicker getNpTo() {
        return mNpTo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, as after a rotation, the dialog has lost its values and
        // listener, which live only in fields, so it is not shown again.
        if (mValuesFrom == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_numberpickerpair, null);
        TextView titlePicker = (TextView) view.findViewById(R.id.dialog_title);
        titlePicker.setText(mTitle);

        titleChoiceOne = (TextView) view.findViewById(R.id.choiceOneTitle);
        titleChoiceTwo = (TextView) view.findViewById(R.id.choiceTwoTitle);

        mNpFrom = (NumberPicker) view.findViewById(R.id.numberPickerFrom);
        mNpTo = (NumberPicker) view.findViewById(R.id.numberPickerTo);

        // Each wheel gets its own start index.
        setUpNumberPickerFrom(mFromStartingPos);
        setUpNumberPickerTo(mToStartingPos);

        titleChoiceOne.setText(titleOne);
        titleChoiceTwo.setText(titleTwo);

        // Add action buttons
        builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mListener != null) {

                    // Send the negative button event back to the host activity
                    mListener.onDialogNegativeClick(NumberPickerPairDialog.this);
                }

            }
        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Order is judged on wheel indexes, not labels: without isDesc the start
                        // index must not exceed the end index, with isDesc it must not be below
                        // it, and equal indexes pass either way. Example: without isDesc, start 3
                        // and end 1 show the toast and skip the callback, while with an empty
                        // entry and the end wheel at 0 the pair is accepted. With no listener
                        // neither the check nor the callback runs.
                        if (mListener != null) {
                            // With range validation on, reject a reversed range unless one side
                            // is the empty entry
                            if (isValidateRange && (mNpFrom.getValue() > mNpTo.getValue() && !isDesc
                                    || mNpFrom.getValue() < mNpTo.getValue() && isDesc)
                                    && (!hasEmptyEntry || (hasEmptyEntry && mNpFrom.getValue() != 0 && mNpTo.getValue() != 0))) {
                                Utils.showToast(getActivity(), "Range non valido");
                            } else {

                                // Send the positive button event back to the host activity
                                mListener.onDialogPositiveClick(NumberPickerPairDialog.this);
                            }
                        }

                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setView(view, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * The range 0 to length-1 makes each value an index into the label array, so the array must be
     * non-empty; with wrapping off, each wheel stops at both ends.
     */
    private void setUpNumberPickerFrom(int startingPos) {
        mNpFrom.setMinValue(0);
        mNpFrom.setMaxValue(mValuesFrom.length - 1);
        mNpFrom.setDisplayedValues(mValuesFrom);
        mNpFrom.setWrapSelectorWheel(false);
        mNpFrom.setValue(startingPos);
    }

    /**
     * Same scheme for the end wheel, using mValuesTo.
     */
    private void setUpNumberPickerTo(int startingPos) {
        mNpTo.setMinValue(0);
        mNpTo.setMaxValue(mValuesTo.length - 1);
        mNpTo.setDisplayedValues(mValuesTo);
        mNpTo.setWrapSelectorWheel(false);
        mNpTo.setValue(startingPos);
    }

    public void setTitleOne(String titleOne) {
        this.titleOne = titleOne;
    }

    public void setTitleTwo(String titleTwo) {
        this.titleTwo = titleTwo;
    }

    /**
     * Also changes what getValues returns and what onCreate checks; it reaches the start wheel
     * only if called before onCreateDialog.
     */
    public void setValuesFrom(String[] valuesFrom) {
        this.mValuesFrom = valuesFrom;
    }

    public boolean isValidateRange() {
        return isValidateRange;
    }

    /**
     * Read at each OK click, so a change applies even while the dialog is open.
     */
    public void setValidateRange(boolean validateRange) {
        isValidateRange = validateRange;
    }

    /**
     * The positive callback comes only after the range check passes; both callbacks receive this
     * dialog so the host can read the wheels through getNpFrom and getNpTo.
     */
    public interface NumberPickerDialogListener {
        void onDialogPositiveClick(NumberPickerPairDialog dialog);

        void onDialogNegativeClick(NumberPickerPairDialog dialog);
    }
}
