/*
 * Binds a cursor to brand-style list rows, showing column 1 as the row text and hiding the logo on
 * every bind. It stores the column 0 id and the name as view tags, and getItemId reads the same id
 * column.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

public class SimpleAdapter extends CursorAdapter implements Filterable {

    /**
     * The cursor must have the id in column 0 and the display text in column 1.
     */
    public static final int ROW_ID = 0;
    public static final int ROW_TEXT = 1;

    private boolean mSetImageView = false;

    public SimpleAdapter(Context context, Cursor c, boolean entriesWithLogo) {
        super(context, c, 0);

        mSetImageView = entriesWithLogo;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent without attaching it, so the row's layout params come from
        // the list.
        return LayoutInflater.from(context).inflate(R.layout.list_row_car_brand, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvBody = (TextView) view.findViewById(R.id.row_car_brand_tv_name);

        String name = cursor.getString(ROW_TEXT);

        view.findViewById(R.id.row_car_brand_iv_logo).setVisibility(View.GONE);

        tvBody.setText(name);
        // The tags let click handlers read the id and name from the view without moving the
        // cursor.
        view.setTag(R.id.tag_row_id, cursor.getInt(ROW_ID));
        view.setTag(R.id.tag_row_name, name);
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor to position, so a cursor must be set before this is called.
        mCursor.moveToPosition(position);
        return mCursor.getInt(ROW_ID);
    }
}
