/*
 * Lists the user's friends under a fixed extra first row that opens the invite dialog, so list
 * position p shows friend p-1. Each friend row shows a photo loaded by Picasso, a full name and
 * the name of their car, all read from loosely typed maps. Tapping a friend opens BloggerActivity
 * with that friend's id; tapping the invite row itself does nothing. The invite button casts the
 * activity to FriendsActivity, so the adapter expects to be hosted there.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.BloggerActivity;
import com.alnoro.caraffinity.activities.FriendsActivity;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class FriendsAdapter extends ArrayAdapter<Map<String, Object>> {

	List<Map<String, Object>> mList;
    BaseActivity mActivity;
    private OnFriendClickListener mClickListener;

	public FriendsAdapter(BaseActivity activity, List<Map<String, Object>> objects) {
		super(activity, R.layout.list_row_saved_search, objects);
		mList = objects;
        mActivity = activity;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
        // The invite row is inflated fresh each time and tagged "inviteFriends". That tag lets the
        // friend branch recognise it and avoid treating it as a ViewHolder row.
        if (position == 0) {
            row = mActivity.getLayoutInflater().inflate(R.layout.list_row_invite_friends, null);
            row.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendsActivity) mActivity).openDialogInvite(mActivity);
                }
            });
            row.setTag("inviteFriends");
        } else {
            ViewHolder holder;

            // A friend row is reused only when its tag is a ViewHolder. A null row or a recycled
            // invite row gets a new friend layout.
            if (row == null || row.getTag().equals("inviteFriends")) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                row = inflater.inflate(R.layout.list_row_friend, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) row.findViewById(R.id.row_friend_photo);
                holder.name = (TextView) row.findViewById(R.id.row_friend_name);
                holder.brand = (TextView) row.findViewById(R.id.row_friend_brand);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Positions are shifted by the invite row: position 3 shows mList.get(2).
            Map<String, Object> element = mList.get(position - 1);
            // Without a photo Picasso gets no path and shows the placeholder.
            Picasso.with(getContext())
                    .load(element.get("PhotoBig") == null ? null : element.get("PhotoBig").toString())
                    .placeholder(R.drawable.placeholder_photo)
                    .error(R.drawable.placeholder_photo)
                    .into(holder.photo);

            // Name and surname are joined by one space, and a missing part becomes empty. A map
            // with only "Name" therefore yields the name plus a trailing space, and a map with
            // neither yields a single space.
            String name;
            if (element.get("Name") == null)
                name = "";
            else
                name = element.get("Name").toString();
            name += " ";
            if (element.get("Surname") == null)
                name += "";
            else
                name += element.get("Surname").toString();
            holder.name.setText(name);
            // "CarName" is read from the nested "MyCar" map. If either is missing, the text is
            // cleared so a recycled row does not keep the previous friend's car.
            if (element.get("MyCar") != null && (((Map) element.get("MyCar")).get("CarName") != null))
                holder.brand.setText(((Map) element.get("MyCar")).get("CarName").toString());
            else
                holder.brand.setText("");
        }
		return row;
	}

    @Override
    public int getCount() {
        // One extra slot accounts for the invite row at position 0.
        return mList.size() + 1;
    }

    public OnFriendClickListener getOnFriendClickListener(){
        if(mClickListener == null)
            mClickListener = new OnFriendClickListener();
        return mClickListener;
    }

    private static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView brand;
    }

    private class OnFriendClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The friend index is again position-1. A missing "Id" sends -1 as bloggerId.
            if (position != 0) {
                Intent i = new Intent(mActivity, BloggerActivity.class);
                mActivity.sendGoogleAnalyticsCurrentScreen("friends_blogger");
                i.putExtra("bloggerId", mList.get(position - 1).get("Id") == null ?
                        -1 : (Integer) mList.get(position - 1).get("Id"));
                mActivity.startActivity(i);
            }
        }
    }
}
