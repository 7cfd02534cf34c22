/*
 * Shows a list of labelled choices with check boxes in an AlertDialog and keeps two parallel
 * selections, keys and labels, in step with the ticks. getInstance splits the key-label pairs into
 * a label array and an initial checked array and seeds the selections from the preselected keys.
 * onCreateDialog hands those arrays to the builder, and each tick or untick adds or removes that
 * pair's key and label. OK and Cancel pass the dialog to the listener, which reads getSelectedKeys
 * and getSelectedValues.
 */
package com.alnoro.caraffinity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.alnoro.caraffinity.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceListDialog extends DialogFragment {

    private List<AbstractMap.SimpleEntry<Object, String>> mKeyValueList;
    private String[] mValues;
    private String mTitle;
    private ListDialogListener mListener;
    private List<Object> mSelectedKeys;
    private List<String> mSelectedValues;
    private boolean[] mInitialSelectedValues;

    /**
     * mSelectedValues is created here because getInstance adds preselected labels to it right
     * after construction.
     */
    public MultipleChoiceListDialog() {
        super();
        mSelectedValues = new ArrayList<>();
    }

    /**
     * elements must be non-null and its keys non-null. A non-null initialSelectedKeys list is kept
     * itself, so later ticks add to and remove from the caller's list. The inner scan stops at the
     * first equal key, so a repeated selected key marks an element once; selected keys that match
     * no element stay in mSelectedKeys but check nothing. Example: elements
     * (1,"A"),(2,"B"),(3,"C") with keys [3] give labels {"A","B","C"}, flags {false,false,true}
     * and selected labels ["C"].
     */
    public static MultipleChoiceListDialog getInstance(List<AbstractMap.SimpleEntry<Object, String>> elements, List<Object> initialSelectedKeys, String title, ListDialogListener listener) {
        MultipleChoiceListDialog instance = new MultipleChoiceListDialog();

        instance.mKeyValueList = elements;
        instance.mValues = new String[elements.size()];
        instance.mInitialSelectedValues = new boolean[elements.size()];
        instance.mListener = listener;
        instance.mSelectedKeys = null == initialSelectedKeys ? new ArrayList<Object>() : initialSelectedKeys;
        for (int i = 0; i < elements.size(); i++) {
            instance.mValues[i] = elements.get(i).getValue();
            for (Object key : instance.mSelectedKeys) {
                if (elements.get(i).getKey().equals(key)) {
                    instance.mInitialSelectedValues[i] = true;
                    instance.mSelectedValues.add(elements.get(i).getValue());
                    break;
                }
            }
        }

        instance.mTitle = title;

        return instance;
    }

    /**
     * keyValueList must be set on the Options before this call, since getInstance sizes its arrays
     * from it.
     */
    public static MultipleChoiceListDialog getInstance(Options options, ListDialogListener listener) {
        return getInstance(options.keyValueList, options.selectedKeys, options.title, listener);
    }

    public List<AbstractMap.SimpleEntry<Object, String>> getKeyValueList() {
        return mKeyValueList;
    }

    /**
     * The tick handler maps row positions into this list, so a replacement must keep the order of
     * the labels in mValues, which setValues changes separately.
     */
    public void setKeyValueList(List<AbstractMap.SimpleEntry<Object, String>> keyValueList) {
        this.mKeyValueList = keyValueList;
    }

    public String[] getValues() {
        return mValues;
    }

    public void setValues(String[] values) {
        this.mValues = values;
    }

    public List<Object> getSelectedKeys() {
        return mSelectedKeys;
    }

    public List<String> getSelectedValues() {
        return mSelectedValues;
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

        builder.setTitle(mTitle)
               .setMultiChoiceItems(mValues, mInitialSelectedValues, new DialogInterface.OnMultiChoiceClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                       // which is the row position and indexes mKeyValueList. Unticking removes
                       // only a key that is present, and List.remove(Object) drops the first equal
                       // key and the first equal label.
                       if (isChecked) {
                           mSelectedKeys.add(mKeyValueList.get(which).getKey());
                           mSelectedValues.add(mKeyValueList.get(which).getValue());
                       } else if (mSelectedKeys.contains(mKeyValueList.get(which).getKey())) {
                           mSelectedKeys.remove(mKeyValueList.get(which).getKey());
                           mSelectedValues.remove(mKeyValueList.get(which).getValue());
                       }
                   }
        })
                                   // Add action buttons
                                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) {
                                           // Both buttons call the listener directly, so a
                                           // listener must be supplied to getInstance.
                                           mListener.onDialogPositiveClick(MultipleChoiceListDialog.this);
                                       }
                                   })
                                   .setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) {
                                           mListener.onDialogNegativeClick(MultipleChoiceListDialog.this);
                                       }
                                   });
        return builder.create();
    }

    /**
     * Collects the arguments for getInstance: title and dialogName both come from the constructor
     * argument, while keyValueList and selectedKeys are assigned afterwards.
     */
    public static class Options {
        public final String title;
        public final String dialogName;
        public List<AbstractMap.SimpleEntry<Object, String>> keyValueList;
        public List<Object> selectedKeys;

        public Options(String title) {
            this.dialogName = title;
            this.title = title;
        }
    }

    public interface ListDialogListener {
        void onDialogPositiveClick(MultipleChoiceListDialog dialog);

        void onDialogNegativeClick(MultipleChoiceListDialog dialog);
    }
}
