/*
 * Binds cursor rows, with the version id in column 0 and its name in column 1, to list rows that
 * carry a selection flag icon. While rows are bound, ids found in predefinedIds move into
 * selectedIds and their names go into selectedNames, so the preselection is applied lazily as each
 * version is shown. All three collections are the references the constructor received, so the
 * caller sees these changes. getItemId reads the id column at the given position.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

import java.util.List;
import java.util.SortedSet;

public class CarVersionsAdapter extends CursorAdapter implements Filterable {

    /**
     * Cursor column indices used by bindView and getItemId.
     */
    public static final int ROW_ID = 0;
    public static final int ROW_TEXT = 1;
    private List<Integer> predefinedIds;
    private SortedSet<Integer> selectedIds;
    private SortedSet<String> selectedNames;

    public CarVersionsAdapter(Context context, Cursor cursor, List<Integer> versionsIds, SortedSet<Integer> selectedVersions, SortedSet<String> selectedValues) {
        super(context, cursor, 0);
        predefinedIds = versionsIds;
        selectedIds = selectedVersions;
        selectedNames = selectedValues;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.list_row_car_version, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvBody = (TextView) view.findViewById(R.id.row_car_brand_tv_name);
        // Extract properties from cursor
        String name = cursor.getString(ROW_TEXT);
        // Populate fields with extracted properties
        tvBody.setText(name);
        // Stores the id and name on the row, so a click handler can read them without moving the
        // cursor.
        view.setTag(R.id.tag_row_id, cursor.getInt(ROW_ID));
        view.setTag(R.id.tag_row_name, name);
        // Moves the first matching predefined id once. With predefinedIds [7, 12] and row id 12,
        // selectedIds gains 12 and predefinedIds becomes [7]. remove(i) removes by index, and
        // later binds of 12 rely on selectedIds.
        if (predefinedIds.contains(cursor.getInt(ROW_ID))) {
            selectedIds.add(cursor.getInt(ROW_ID));
            selectedNames.add(name);
            for (int i = 0; i < predefinedIds.size(); i++) {
                if (predefinedIds.get(i) == cursor.getInt(ROW_ID)) {
                    predefinedIds.remove(i);
                    break;
                }
            }
            ((ImageView) view.findViewById(R.id.row_flag)).setImageResource(R.drawable.saved_search_select);
        }

        // Sets the icon from selectedIds on every bind, so a recycled row never keeps its previous
        // flag.
        if (selectedIds.contains(cursor.getInt(ROW_ID))) {
            ((ImageView) view.findViewById(R.id.row_flag)).setImageResource(R.drawable.saved_search_select);
        } else {
            ((ImageView) view.findViewById(R.id.row_flag)).setImageResource(R.drawable.saved_search_empty);
        }

    }

    @Override
    public long getItemId(int position) {
        // Moves the adapter's shared cursor, so position must be a valid row.
        mCursor.moveToPosition(position);
        return mCursor.getInt(ROW_ID);
    }
}
