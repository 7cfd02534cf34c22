/*
 * Shows two wheel pickers for a from/to choice over the same list of labelled keys. getInstance
 * puts an optional default entry first, copies the labels into an array and finds each wheel's
 * start index by matching keys. onCreateDialog binds both wheels to those arrays and positions. OK
 * or Cancel hands the dialog itself to the listener. Titles and setValuesFrom take effect only if
 * called before onCreateDialog, which reads them once.
 */
package com.alnoro.caraffinity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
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

/**
 * Two pickers show the same labels, titled "Da" and "A" by default. The listener reads the chosen
 * indexes through getMonth() and getYear() and maps them back with getKeyValueList().
 */
public class DatePickerPairDialog extends DialogFragment {

    private String[] mValuesTo;
    private String[] mValuesFrom;
    private AlertDialog mDialog;
    private String mTitle;

    /**
     * Kept in the same order as the label array, so wheel index i is entry i here, default entry
     * included.
     */
    private List<AbstractMap.SimpleEntry<Object, String>> mKeyValueList = new ArrayList<>();

    /**
     * If no key matches, both stay 0, which is the default entry when there is one, otherwise the
     * first detail.
     */
    private int mFromStartingPos = 0;
    private int mToStartingPos = 0;

    private boolean isDesc = false;
    private boolean hasEmptyEntry = false;

    private String titleOne = "Da";
    private String titleTwo = "A";

    private TextView titleChoiceOne;
    private TextView titleChoiceTwo;

    /**
     * mMonth is the first, From wheel and mYear the second, To wheel; both are null until
     * onCreateDialog runs.
     */
    private NumberPicker mMonth;
    private NumberPicker mYear;

    private NumberPickerDialogListener mListener;

    public interface NumberPickerDialogListener {
        void onDialogPositiveClick(DatePickerPairDialog dialog);

        void onDialogNegativeClick(DatePickerPairDialog dialog);
    }

    /**
     * Example: details (2010,"2010"),(2011,"2011"), default (0,"Any"), startingPosFrom 2011. This
     * gives size 3 and labels "Any","2010","2011", and mFromStartingPos is 2. Keys are matched
     * with equals, so an Integer key does not match a Long start value.
     */
    public static DatePickerPairDialog getInstance(List<AbstractMap.SimpleEntry<Object, String>> details, AbstractMap.SimpleEntry<Object, String> defaultValue, boolean doReverse, Object startingPosFrom, Object startingPosTo, String title,
                                                   NumberPickerDialogListener listener) {
        DatePickerPairDialog dialog = new DatePickerPairDialog();
        dialog.mListener = listener;
        dialog.isDesc = doReverse;
        int center = 0;
        int size  = details.size();
        if (defaultValue!=null) {
            dialog.hasEmptyEntry = true;
            dialog.mKeyValueList.add(defaultValue);
            center++;
            size++;
        }
        dialog.mKeyValueList.addAll(details);
        final String[] displayedValues = new String[size];
        // the empty entry, if any, is shown first
        if (defaultValue!=null) {
            displayedValues[0] = defaultValue.getValue();
        }

        // With a default, i starts at 1 and j at 0, so labels move down one slot. Without one,
        // both start at 0.
        int j = defaultValue != null ? center - 1: center;
        for (int i = center; i < size; i++, j++) {
            displayedValues[i] = details.get(j).getValue();
            // If several details share the key, the last match sets the position.
            if (startingPosFrom != null && details.get(j).getKey().equals(startingPosFrom)){
                dialog.mFromStartingPos = i;
            }
            if (startingPosTo != null && details.get(j).getKey().equals(startingPosTo)){
                dialog.mToStartingPos = i;
            }
        }
        dialog.mTitle = title;
        // Both pickers share this one array until setValuesFrom replaces the first picker's.
        dialog.mValuesFrom = displayedValues;
        dialog.mValuesTo = displayedValues;

        return dialog;
    }

    public List<AbstractMap.SimpleEntry<Object, String>> getKeyValueList() {
        return mKeyValueList;
    }

    /**
     * Returns the From labels, which are the ones set by setValuesFrom if it was called.
     */
    public String[] getValues() {
        return mValuesFrom;
    }

    /**
     * Returns the same list object as getKeyValueList.
     */
    public List<AbstractMap.SimpleEntry<Object, String>> getmKeyValueList() {
        return mKeyValueList;
    }

    public NumberPicker getMonth() {
        return mMonth;
    }

    public NumberPicker getYear() {
        return mYear;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, as after a rotation, the dialog has lost its values and
        // listener, which live only in fields, so it is not shown again.
        if (mValuesTo == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_numberpickerpair, null);
        // This view lookup and the rest of the dialog run only on a first creation, because
        // onCreate stops a rebuilt dialog from being shown.
        TextView textCap = (TextView)dialogLayout.findViewById(R.id.dialog_title);
        textCap.setText(mTitle);
        titleChoiceOne = (TextView) dialogLayout.findViewById(R.id.choiceOneTitle);
        titleChoiceTwo = (TextView) dialogLayout.findViewById(R.id.choiceTwoTitle);
        mMonth = (NumberPicker) dialogLayout.findViewById(R.id.numberPickerFrom);
        mYear = (NumberPicker) dialogLayout.findViewById(R.id.numberPickerTo);
        // mMonth is the first picker and gets the From position; mYear is the second and gets the
        // To position.
        setUpNumberPickerFrom(mFromStartingPos);
        setUpNumberPickerTo(mToStartingPos);
        titleChoiceOne.setText(titleOne);
        titleChoiceTwo.setText(titleTwo);

        // Both buttons only notify; reading the chosen indexes is left to the listener, and the
        // dialog closes either way.
        builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(DatePickerPairDialog.this);
                }
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(DatePickerPairDialog.this);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setView(dialogLayout, 0, 0, 0, 0);
        return alertDialog;
    }

    private void setUpNumberPickerFrom(int startingPosFrom) {
        mMonth.setMinValue(0);
        // The range covers exactly the labels, from 0 to length - 1.
        mMonth.setMaxValue(mValuesFrom.length - 1);
        mMonth.setDisplayedValues(mValuesFrom);
        // With no wrapping, the first and last labels stay at the ends of the wheel.
        mMonth.setWrapSelectorWheel(false);
        // Set after the range, so the start index falls inside it.
        mMonth.setValue(startingPosFrom);
    }

    private void setUpNumberPickerTo(int startingPosTo) {
        mYear.setMinValue(0);
        mYear.setMaxValue(mValuesTo.length - 1);
        mYear.setDisplayedValues(mValuesTo);
        mYear.setWrapSelectorWheel(false);
        mYear.setValue(startingPosTo);
    }

    /**
     * Read only in onCreateDialog, so this must be called before the dialog is created.
     */
    public void setTitleOne(String titleOne) {
        this.titleOne = titleOne;
    }

    public void setTitleTwo(String titleTwo) {
        this.titleTwo = titleTwo;
    }

    /**
     * The From start index was found against the array built in getInstance and is used unchanged
     * with this one.
     */
    public void setValuesFrom(String[] valuesFrom) {
        this.mValuesFrom = valuesFrom;
    }

}
