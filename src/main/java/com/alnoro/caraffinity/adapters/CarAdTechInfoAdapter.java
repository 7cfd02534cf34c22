/*
 * Shows a list of string name/value pairs, one row per pair with a name view and a value view.
 * Rows are reused through a ViewHolder kept in each row's tag. isEmpty is overridden to always
 * return false.
 */
package com.alnoro.caraffinity.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alnoro.caraffinity.R;

import java.util.AbstractMap;
import java.util.List;

public class CarAdTechInfoAdapter extends ArrayAdapter<AbstractMap.SimpleEntry<String, String>>
{
    private static final String TAG = "CarAdTechInfoAdapter";
    private final List<AbstractMap.SimpleEntry<String, String>> mList;
    private final Activity mActivity;

    private static class ViewHolder
    {
        TextView name;
        TextView value;
    }

    public CarAdTechInfoAdapter(Activity activity, List<AbstractMap.SimpleEntry<String, String>> list)
    {
        super(activity, R.layout.list_row_tech_info, list);
        mList = list;
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Inflating against the parent without attaching lets the row take the parent's layout
        // params, while the ListView itself adds the returned view.
        if (convertView == null)
        {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.list_row_tech_info, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.row_tech_info_tv_name);
            holder.value = (TextView) convertView.findViewById(R.id.row_tech_info_tv_value);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The entry's key fills the name view and its value fills the value view. Both are read
        // again from mList on every bind.
        holder.name.setText(mList.get(position).getKey());
        holder.value.setText(mList.get(position).getValue());

        return convertView;
    }

    @Override
    public boolean isEmpty()
    {
        // Always reports content, so an empty view set on the list is never shown
        return false;
    }
}
