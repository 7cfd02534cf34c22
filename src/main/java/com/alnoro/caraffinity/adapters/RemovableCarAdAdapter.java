/*
 * Shows a list of car ads as rows that can be swiped open. Each row view is inflated once in
 * generateView, with its subviews cached in a ViewHolder tag, and then filled for a position in
 * fillValues. Swiping a row reveals a bottom panel. Tapping that panel tells the OnDeleteListener,
 * then removes the ad from the list passed in and refreshes the list. Tapping the row opens
 * CarActivity for that ad, and the email icon opens a chooser with a prefilled mailto link.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.CarActivity;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RemovableCarAdAdapter extends BaseSwipeAdapter {

    private BaseActivity mActivity;
    /**
     * Held by reference, not copied, so a removal in the delete handler also changes the caller's
     * list.
     */
    private final List<CarAd> mList;
    private final OnDeleteListener mOnDeleteListener;

    public boolean isEdit = false;

    public RemovableCarAdAdapter(BaseActivity activity, List<CarAd> list,
                                 OnDeleteListener onDeleteListener) {
        this.mActivity = activity;
        this.mList = list;
        this.mOnDeleteListener = onDeleteListener;
        // Multiple mode lets several rows stay open at the same time, which openAllItems depends
        // on.
        setMode(Attributes.Mode.Multiple);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe view id, whatever its position.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mActivity).inflate(
                R.layout.list_row_removable_car_ad, null);
        ViewHolder holder = new ViewHolder();
        holder.carRow = v.findViewById(R.id.car_row);
        holder.brandAndFamily = (TextView) v
                .findViewById(R.id.row_blog_tv_category);
        holder.all = (TextView) v.findViewById(R.id.row_car_tv_all);
        holder.year = (TextView) v.findViewById(R.id.car_ad_tv_year);
        holder.price = (TextView) v.findViewById(R.id.row_car_tv_price);
        holder.mileage = (TextView) v.findViewById(R.id.car_ad_tv_mileage);
        holder.power = (TextView) v.findViewById(R.id.row_car_tv_power);
        holder.photo = (ImageView) v.findViewById(R.id.row_blog_iv_photo);
        holder.sendEmail = (ImageView) v
                .findViewById(R.id.row_car_ad_iv_send_email);
        holder.isEmail = (ImageView) v
                .findViewById(R.id.row_car_ad_iv_is_mailled);
        holder.isCall = (ImageView) v.findViewById(R.id.row_car_ad_iv_is_called);
        holder.saveSearch = (ImageView) v
                .findViewById(R.id.row_car_ad_iv_save_search);
        // The holder is stored as the view's tag so fillValues can reach the subviews without
        // looking them up again.
        v.setTag(holder);
        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {

        final SwipeLayout swipeLayout = (SwipeLayout) convertView
                .findViewById(getSwipeLayoutResourceId(position));

        ViewHolder holder = (ViewHolder) convertView.getTag();
        final CarAd ad = mList.get(position);

        // Year and mileage are shown blank when null, but price and power are dereferenced
        // directly, so they must be non-null.
        holder.brandAndFamily.setText(ad.getBrand() + " " + ad.getFamily());
        holder.year
                .setText(ad.getRegistrationYear() == null ? "" : ad
                        .getRegistrationYear().toString
                        ());
        holder.price.setText("\u20ac " + Utils.getBulletedString(ad.getPrice().intValue()));
        holder.mileage
                .setText(ad.getMileage() == null ? "" : Utils.getBulletedString(ad
                        .getMileage().intValue()) + " Km");
        holder.all.setText(ad.getDesAll());
        holder.power.setText(ad.getPowerCV().toString() + " Cv");
        holder.sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes the subject and body, so spaces or '&' in the car name or URL
                // cannot break the mailto query. The address part is left empty for the user to
                // fill in.
                String uriText = "mailto:?subject="
                        + Uri.encode("CarAffinity - " + ad.getCarName())
                        + "&body=" + Uri.encode(ad.getUrl());
                Uri uri = Uri.parse(uriText);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(uri);
                mActivity
                        .startActivity(Intent.createChooser(sendIntent, "Send email"));
            }
        });
        // The save-search icon is hidden on every row of this list.
        holder.saveSearch.setVisibility(View.GONE);

        Picasso.with(mActivity).load(ad.getPhotoAndroidListRow()).placeholder
                (mActivity.getResources().getDrawable(R.drawable
                        .placeholder_photo)).into(holder.photo);


        // Rows are striped: positions 0, 2, 4 get light grey and positions 1, 3, 5 get white.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(mActivity.getResources().getColor(
                    R.color.very_very_light_grey));
        } else {
            convertView.setBackgroundColor(mActivity.getResources().getColor(
                    R.color.white));
        }


        convertView.findViewById(R.id.bottom_wrapper).setClickable(true);
        // The listener is told first, while the ad is still at this position. Removing it then
        // shifts later ads down one index, and notifyDataSetChanged rebinds the rows so their
        // click handlers capture the new positions.
        convertView.findViewById(R.id.bottom_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDeleteListener.onDelete(position);
                swipeLayout.close(true, true);
                mList.remove(position);
                notifyDataSetChanged();
            }
        });

        holder.carRow.setClickable(true);
        holder.carRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CarActivity.class);
                // The ad is read from the list at click time rather than from the ad captured at
                // bind time.
                intent.putExtra("carId", mList.get(position).getId().intValue());
                intent.putExtra("car", (Parcelable) mList.get(position));
                mActivity.startActivity(intent);
            }
        });


        try {
            // INVISIBLE, rather than GONE, keeps the icon's space so the row layout does not
            // shift.
            if (ad.isAlreadyCalled) {
                holder.isCall.setVisibility(View.VISIBLE);
            } else {
                holder.isCall.setVisibility(View.INVISIBLE);
            }
            if (ad.isAlreadyMailed) {
                holder.isEmail.setVisibility(View.VISIBLE);
            } else {
                holder.isEmail.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            /**
             * In caso di errore in questo punto dell'esecuzione, annullo il tutto senza far crashare l'applicazione
             */
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CarAd getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is cut to an int and then widened back to the long return type.
        return mList.get(position).getId().intValue();
    }

    /**
     * Caches a row's subviews, created in generateView and read back from the tag in fillValues.
     */
    private static class ViewHolder {

        ImageView photo;
        TextView brandAndFamily;
        TextView all;
        TextView year;
        TextView price;
        TextView mileage;
        TextView power;
        ImageView sendEmail;
        ImageView isEmail;
        ImageView isCall;
        ImageView saveSearch;
        View carRow;
    }


    /**
     * Called with the position of the ad being deleted, before it is removed from the list.
     */
    public interface OnDeleteListener {
        void onDelete(int position);
    }


    /**
     * Opens the swipe panel of each row, one position at a time, from 0 to the end of the list.
     */
    public void openAllItems(){

        for (int i = 0; i < mList.size(); i++){
            openItem(i);
        }
    }
}
