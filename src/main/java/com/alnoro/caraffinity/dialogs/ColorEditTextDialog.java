/*
 * Shows a list of colour rows and reports the tapped one to a listener. getInstance stores a map
 * whose keys are numeric strings and whose values are maps with ColorName, BackgroundColor,
 * FrontColor and Id. onCreateDialog wraps that map in a ColorAdapter, and the adapter sorts the
 * keys by number. Each row looks up its nested map again in the same colors field to paint itself.
 * A tap sends the shown name and Id, then dismisses the dialog.
 */
package com.alnoro.caraffinity.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorEditTextDialog extends DialogFragment {
    private String mTitle;
    private ColorEditTextDialogListener mListener;
    /**
     * The same map object the caller passed in; ColorAdapter removes a key from it.
     */
    private Map<String, Object> colors;

    public interface ColorEditTextDialogListener {
        void onDialogClick(String title, Integer id);
    }

    /**
     * The values are kept only in fields, not in an arguments bundle, so they do not survive the
     * fragment being rebuilt.
     */
    public static ColorEditTextDialog getInstance(String title, ColorEditTextDialogListener listener, Map<String, Object> colors) {
        ColorEditTextDialog dialogFragment = new ColorEditTextDialog();
        dialogFragment.colors = colors;
        dialogFragment.mListener = listener;
        dialogFragment.mTitle = title;

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, as after a rotation, the dialog has lost its values and
        // listener, which live only in fields, so it is not shown again.
        if (colors == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_color, null);
        ListView listView = (ListView)dialoglayout.findViewById(R.id.listColor);
        // Passes colors itself, so the adapter's remove of "listSize" changes the caller's map
        // too.
        ColorAdapter adapter = new ColorAdapter(colors);
        listView.setAdapter(adapter);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(dialoglayout, 0, 0, 0, 0);
        return alertDialog;
    }


    class ColorAdapter extends BaseAdapter {
        private static final String TAG = "ColorAdapter";
        private final List<Map.Entry<String, Object>> mData;

        public ColorAdapter(Map<String, Object> map) {
            // The key "listSize" is not numeric, so it is dropped before sorting, where parseInt
            // would throw NumberFormatException.
            map.remove("listSize");
            List<Map.Entry<String, Object>> copy = new ArrayList<>(map.entrySet());
            // Sorts keys as integers, so "1", "2", "10" stay in that order. As strings they would
            // sort "1", "10", "2".
            Collections.sort(copy, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> oneE, Map.Entry<String, Object> otherE) {
                    Integer one = Integer.parseInt(oneE.getKey());
                    Integer other = Integer.parseInt(otherE.getKey());
                    return one.compareTo(other);
                }
            });
            mData = new ArrayList<>(copy);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Map.Entry<String, String> getItem(int i) {
            Map.Entry<String, Object> item = mData.get(i);
            return (Map.Entry) item;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.list_row_color, parent, false);
            }

            final Map.Entry<String, String> color = getItem(position);

            try {
                // Uses the sorted entry's key to fetch the nested map again from colors, rather
                // than using the entry's value.
                HashMap<String, Object> map = (HashMap<String, Object>) colors.get(color.getKey());
                String name = ((String) map.get("ColorName"));
                String bgColor = ((String) map.get("BackgroundColor"));
                final Integer id = ((Integer) map.get("Id"));
                String frontColor = ((String) map.get("FrontColor"));

                // White background and black text are the defaults when the nested map has no
                // colour for them.
                int bg = ContextCompat.getColor(getContext(), android.R.color.white);
                int front = ContextCompat.getColor(getContext(), android.R.color.black);

                if (bgColor!=null) {
                    // Stored colours have no leading '#', so "FF0000" becomes "#FF0000". A value
                    // parseColor rejects throws and is caught below.
                    bg = Color.parseColor("#"+bgColor);
                }

                if (frontColor!=null) {
                    front = Color.parseColor("#"+frontColor);
                }

                TextView textColor = (TextView)rowView.findViewById(R.id.colorName);

                textColor.setBackgroundColor(bg);
                textColor.setText(name);
                textColor.setTextColor(front);

                textColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener!=null) {
                            // Sends the row's visible text, which is ColorName, together with the
                            // Id read for this row.
                            mListener.onDialogClick(((TextView)view).getText().toString(),id);
                        }
                        // The dialog dismisses on every tap, even when there is no listener.
                        ColorEditTextDialog.this.dismiss();
                    }
                });

            } catch (Exception e) {
                // Any lookup, cast or parse error is only logged, and the row keeps whatever the
                // inflated or recycled view already showed.
                Log.e(TAG, "ERROR: " + e.getMessage());
            }

            return rowView;
        }
    }
}
