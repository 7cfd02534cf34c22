/*
 * Shows notifications in a list, dimming those already read. A null list is treated as empty by
 * getCount, getItem and getItemId. Each view is looked up by id and set only if the inflated row
 * contains it.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.entities.Notification;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<Notification> objects;

    public NotificationAdapter(Context context, List<Notification> objects) {
        this.context = context;
        this.objects = objects;
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so getView is never asked for a row.
        return objects != null ? objects.size() : 0;
    }

    @Override
    public Notification getItem(int position) {
        return objects != null ? objects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is narrowed to int before being returned as the long item id.
        return objects != null ? objects.get(position).getId().intValue() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_row_notification, null);
        }

        Notification notification = getItem(position);

        // A non-null read date marks the notification as read. Read rows get the light background
        // and text alpha (int)(0.3*255) = 76, while unread rows get white and full alpha 255.
        convertView.setBackgroundResource(notification.getReadDateUTC() != null ? android.R.color.background_light : android.R.color.white);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        if (title != null) {
            title.setText(notification.getMessage());
            title.setTextColor(title.getTextColors().withAlpha((int) ((notification.getReadDateUTC() != null ? 0.3f : 1f) * 255)));
        }

        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        if (subtitle != null) {
            subtitle.setText(notification.getFormattedDateCreated());
            subtitle.setTextColor(subtitle.getTextColors().withAlpha((int) ((notification.getReadDateUTC() != null ? 0.3f : 1f) * 255)));
        }

        ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
        if (photo != null) {
            Picasso.with(context).load(notification.getThumbnailURLString()).placeholder(context.getResources().getDrawable(R.drawable.placeholder_photo)).into(photo);
        }

        return convertView;
    }
}
