/*
 * Shows a month column and a year column as two wheel pickers inside an AlertDialog and reports OK
 * or Cancel to a listener. getInstance fills the fields directly and turns the preselected month
 * and year strings into wheel indexes. onCreateDialog then inflates the two-wheel layout and
 * starts each wheel at its index. Each wheel's change listener writes the new index back into
 * mSelectedMonth or mSelectedYear, and getSelectedMonth and getSelectedYear map those indexes to
 * their labels, so the listener reads the choice through the dialog passed to it.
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

import net.simonvt.numberpicker.NumberPicker;

public class MonthYearPickerDialog extends DialogFragment {

    private String[] mValuesYears;

    private String[] mValuesMonths;
    private boolean isDesc = false;
    private MonthYearPickerDialogListener mListener;
    private AlertDialog mDialog;
    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;
    /**
     * These are indexes into mValuesMonths and mValuesYears, not month or year values; they hold
     * the preselection until a wheel moves and then follow the wheel.
     */
    private int mSelectedMonth = 0;
    private int mSelectedYear = 0;
    private boolean hasEmptyEntry = false;
    private String mTitle;
    private TextView titleChoiceMonth;
    private TextView titleChoiceYear;

    /**
     * Fixed heading texts for the two columns, applied to the layout in onCreateDialog.
     */
    private String titleMonth = "Mese";
    private String titleYear = "Anno";

    /**
     * The arrays are kept as given, not copied, and their entries must be non-null for equals. A
     * null or unmatched selected string leaves index 0, so the first entry shows; the scan does
     * not stop, so with repeated labels the last equal entry wins. Example: months
     * {"Jan","Feb","Mar"} with selectedMonth "Mar" give mSelectedMonth 2.
     */
    public static MonthYearPickerDialog getInstance(String[] arrayMonth, String[] arrayYear, String selectedMonth, String selectedYear, String title, MonthYearPickerDialogListener listener) {
        MonthYearPickerDialog instance = new MonthYearPickerDialog();

        instance.mListener = listener;
        instance.mTitle = title;
        instance.mValuesYears = arrayYear;
        instance.mValuesMonths = arrayMonth;
        instance.isDesc = true;

        if (selectedMonth != null) {
            for (int i = 0; i < arrayMonth.length; i++)
                if (arrayMonth[i].equals(selectedMonth))
                    instance.mSelectedMonth = i;
        }

        if (selectedYear != null) {
            for (int i = 0; i < arrayYear.length; i++)
                if (arrayYear[i].equals(selectedYear))
                    instance.mSelectedYear = i;
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, as after a rotation, the dialog has lost its values and
        // listener, which live only in fields, so it is not shown again.
        if (mValuesYears == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_numberpickerpair, null);
        TextView titlePicker = (TextView) view.findViewById(R.id.dialog_title);
        titlePicker.setText(mTitle);

        titleChoiceMonth = (TextView) view.findViewById(R.id.choiceOneTitle);
        titleChoiceYear = (TextView) view.findViewById(R.id.choiceTwoTitle);

        mMonthPicker = (NumberPicker) view.findViewById(R.id.numberPickerFrom);
        mYearPicker = (NumberPicker) view.findViewById(R.id.numberPickerTo);

        // Runs after the findViewById calls above, since both setup methods work through
        // mMonthPicker and mYearPicker.
        setUpMonthPicker(mSelectedMonth);
        setUpYearPicker(mSelectedYear);

        titleChoiceMonth.setText(titleMonth);
        titleChoiceYear.setText(titleYear);

        // Add action buttons
        builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mListener != null) {

                    // Send the negative button event back to the host activity
                    mListener.onDialogNegativeClick(MonthYearPickerDialog.this);
                }

            }
        })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (mListener != null) {

                            // Send the positive button event back to the host activity
                            mListener.onDialogPositiveClick(MonthYearPickerDialog.this);
                        }

                    }
                });

        AlertDialog dialog = builder.create();

        // The four zero spacings place the inflated layout flush inside the dialog instead of with
        // the default padding around a custom view.
        dialog.setView(view, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * The range 0 to length-1 makes the wheel's value an index into the array shown as labels, so
     * the array must be non-empty. With wrapping off, the wheel stops at the first and last entry.
     * setValue runs before the listener is attached, so mSelectedMonth must already hold
     * startingPos.
     */
    private void setUpMonthPicker(int startingPos) {
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(mValuesMonths.length - 1);
        mMonthPicker.setDisplayedValues(mValuesMonths);
        mMonthPicker.setWrapSelectorWheel(false);
        mMonthPicker.setValue(startingPos);
        mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSelectedMonth = newVal;

            }
        });
    }

    /**
     * Same scheme as setUpMonthPicker, for the year array and mSelectedYear.
     */
    private void setUpYearPicker(int startingPos) {
        mYearPicker.setMinValue(0);
        mYearPicker.setMaxValue(mValuesYears.length - 1);
        mYearPicker.setDisplayedValues(mValuesYears);
        mYearPicker.setWrapSelectorWheel(false);
        mYearPicker.setValue(startingPos);
        mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSelectedYear = newVal;
            }
        });
    }

    /**
     * Maps the tracked index back to its label; with an untouched wheel this is the entry found in
     * getInstance, or the first entry.
     */
    public String getSelectedMonth() {
        return mValuesMonths[mSelectedMonth];
    }

    public String getSelectedYear() {
        return mValuesYears[mSelectedYear];
    }

    /**
     * Both callbacks receive this dialog so the host can read getSelectedMonth and
     * getSelectedYear; neither is called when no listener was given.
     */
    public interface MonthYearPickerDialogListener {
        void onDialogPositiveClick(MonthYearPickerDialog dialog);

        void onDialogNegativeClick(MonthYearPickerDialog dialog);
    }
}
