/*
 * Binds a list of CarAd objects to list rows that show brand, year, price, mileage, power,
 * distance, a photo loaded through Picasso, and badges for verified, featured and new ads. Each
 * row's save icon gets a listener. If the adapter was built with redirectToLoginActivity, the
 * listener opens LoginActivity. Otherwise it runs an AsyncTask that saves or deletes the ad
 * through CarAffinityNetHelper, and on success it flips the ad's isSavedForNextCar flag and calls
 * notifyDataSetChanged so getView binds the icon and listener again. One lazily created item click
 * listener opens CarActivity with the tapped ad, or sends the user to login in the same way. mList
 * is the same list given to the ArrayAdapter superclass, and getView and getItemId index it
 * directly.
 */
package com.alnoro.caraffinity.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.CarActivity;
import com.alnoro.caraffinity.activities.LoginActivity;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CarAdAdapter extends ArrayAdapter<CarAd>
{
    private static final String TAG = "CarAdAdapter";
    private final List<CarAd> mList;
    private final BaseActivity mActivity;
    /**
     * Reference creation timestamp for the new badge. Only the four-argument constructor sets it,
     * and null or -1 turns the badge off for every row.
     */
    private Long mTsForNewCar;
    /**
     * Created on first request by either getOnCarClickListener overload and then shared by all
     * later callers.
     */
    private OnCarClickListener mClickListener;
    /**
     * When true, taps on the save icon, the remove icon and the row open LoginActivity instead of
     * acting. Only the four-argument constructor can set it.
     */
    private boolean redirectToLoginActivity = false;
    private int mScreenDensityDpi;

    /**
     * Leaves mTsForNewCar null and redirectToLoginActivity false, so no row shows the new badge
     * and every tap acts directly.
     */
    public CarAdAdapter(BaseActivity activity, List<CarAd> list)
    {
        super(activity, R.layout.list_row_car_ad, list);
        mList = list;
        mActivity = activity;
        mClickListener = null;
    }

    public CarAdAdapter(BaseActivity activity, List<CarAd> list, Long tsForNewCar, boolean redirectToLoginActivity)
    {
        super(activity, R.layout.list_row_car_ad, list);
        mList = list;
        mActivity = activity;
        mClickListener = null;
        this.redirectToLoginActivity = redirectToLoginActivity;
        mTsForNewCar = tsForNewCar;

    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder
    {
        TextView brandAndFamily;
        TextView year;
        TextView all;
        TextView price;
        TextView mileage;
        TextView power;
        TextView distance;
        ImageView photo;
        ImageView saveSearchCar;
        ImageView verified;
        ImageView featured;
        ImageView newAuto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.list_row_car_ad, null);
            holder = new ViewHolder();
            holder.brandAndFamily = (TextView) convertView.findViewById(R.id.row_blog_tv_category);
            holder.all = (TextView) convertView.findViewById(R.id.row_car_tv_all);
            holder.year = (TextView) convertView.findViewById(R.id.car_ad_tv_year);
            holder.price = (TextView) convertView.findViewById(R.id.row_car_tv_price);
            holder.mileage = (TextView) convertView.findViewById(R.id.car_ad_tv_mileage);
            holder.power = (TextView) convertView.findViewById(R.id.row_car_tv_power);
            holder.photo = (ImageView) convertView.findViewById(R.id.row_blog_iv_photo);
            holder.saveSearchCar = (ImageView) convertView.findViewById(R.id.row_car_ad_iv_save_search);
            holder.verified = (ImageView) convertView.findViewById(R.id.row_car_ad_iv_verified);
            holder.featured = (ImageView) convertView.findViewById(R.id.row_car_ad_iv_featured);
            holder.distance = (TextView) convertView.findViewById(R.id.row_car_ad_tv_distance);
            holder.newAuto = (ImageView) convertView.findViewById(R.id.row_car_ad_iv_new_auto);
            // The holder is stored in the tag so that a recycled row gets it back in the else
            // branch below.
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each field below is set on every bind, so a recycled row keeps nothing from its previous
        // ad. Year, mileage and distance become an empty string when null, and mileage and
        // distance get a " Km" suffix after formatting.
        CarAd ad = mList.get(position);

        // Brand and family
        holder.brandAndFamily.setText(ad.getBrand() + " " + ad.getFamily());

        // Registration year
        holder.year.setText(ad.getRegistrationYear() == null ? "" : ad.getRegistrationYear().toString());

        // Price
        holder.price.setText("\u20ac " + Utils.getBulletedString(ad.getPrice().intValue()));

        // Mileage
        holder.mileage.setText(ad.getMileage() == null ? "" : Utils.getBulletedString(ad.getMileage().intValue()) + " Km");

        // Des all
        holder.all.setText(ad.getDesAll());

        // Power
        holder.power.setText(ad.getPowerCV().toString() + " Cv");

        // Distance
        holder.distance.setText(ad.getDistance() == null ? "" : Utils.getBulletedString(ad.getDistance().intValue()) + " Km");

        // Both the icon and the listener are set in each branch because the recycled view may come
        // from an ad in the other state. A new listener that captures this ad is made on every
        // bind.
        if (ad.isSavedForNextCar)
        {
            holder.saveSearchCar.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.save_car_active));
            holder.saveSearchCar.setOnClickListener(new RemoveCarClickListener(holder.saveSearchCar, ad));
        } else
        {
            holder.saveSearchCar.setOnClickListener(new SaveCarClickListener(holder.saveSearchCar, ad));
            holder.saveSearchCar.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.save_car));
        }

        // GONE removes the badge's space from the row layout, unlike the INVISIBLE used for the
        // new badge below.
        if (ad.getIsVerified())
        {
            holder.verified.setVisibility(View.VISIBLE);
        } else
        {
            holder.verified.setVisibility(View.GONE);
        }

        // Picasso shows the placeholder drawable until the list-row photo has loaded into the
        // holder's ImageView.
        Picasso.with(mActivity).load(ad.getPhotoAndroidListRow()).placeholder(mActivity.getResources().getDrawable(R.drawable.placeholder_photo)).into(holder.photo);

        // The check is strict. With mTsForNewCar 1000, an ad created at 1500 shows the badge and
        // one created at 1000 does not.
        if ((mTsForNewCar != null) && (mTsForNewCar != -1L) && (mTsForNewCar < ad.getCreationDateUTCTimestamp()))
        {
            holder.newAuto.setVisibility(View.VISIBLE);
        } else
        {
            holder.newAuto.setVisibility(View.INVISIBLE);
        }

        // Featured rows get a fixed background. Other rows alternate, with even positions (0, 2,
        // …) very light grey and odd positions white. Every branch sets a color, so recycled rows
        // never keep a featured background.
        if (ad.getIsFeatured())
        {
            convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.is_featured_background));
            holder.featured.setVisibility(View.VISIBLE);

        } else
        {
            holder.featured.setVisibility(View.GONE);
            if (position % 2 == 0)
            {
                convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.very_very_light_grey));
            } else
            {
                convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            }
        }

        return convertView;
    }

    /**
     * Returns the ad's own id. onItemClick receives it as id and passes it on as "carId".
     */
    @Override
    public long getItemId(int position)
    {
        return mList.get(position).getId();
    }

    /**
     * After a successful delete the ad is marked unsaved and the rows are bound again, so the
     * icon toggles back and the row gets a SaveCarClickListener.
     */
    private class RemoveCarClickListener implements View.OnClickListener
    {

        ImageView toUpdate;
        CarAd ad;

        public RemoveCarClickListener(ImageView toUpdate, CarAd ad)
        {
            this.toUpdate = toUpdate;
            this.ad = ad;
        }

        @Override
        public void onClick(View v)
        {
            if (redirectToLoginActivity)
            {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else
            {
                // Passes the ad id as the task's single argument.
                new RemoveCarTask().execute(ad.getId());
            }

        }

        private class RemoveCarTask extends AsyncTask<Integer, Integer, Integer>
        {
            private static final int SUCCESS = 1;
            private static final int FAIL = -1;
            private static final int NO_CARS = 2;

            @Override
            protected Integer doInBackground(Integer... params)
            {
                if (params.length != 1)
                {
                    Utils.handleError(mActivity, Utils.Errors.AT_WRONG_ARGS_NUMBER + getClass().toString());
                }

                // Any exception from the delete call maps to FAIL. onPostExecute then shows the
                // generic error and leaves the saved flag unchanged.
                try
                {
                    CarAffinityNetHelper curHelper = CarAffinityNetHelper.getInstance(mActivity);
                    curHelper.deleteSavedCar(params[0]);
                } catch (Exception e)
                {
                    return FAIL;
                }
                return SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // The ad flag changes only after the server call succeeded, and this runs on the
                // UI thread. The rows are bound again, since the tapped row may show another ad by
                // now.
                if (result == SUCCESS)
                {
                    Utils.showToast(mActivity, "Auto rimossa dalle auto che cerco");
                    ad.isSavedForNextCar = false;
                    notifyDataSetChanged();

                } else if (result == FAIL)
                {
                    Utils.showToast(mActivity, Utils.Errors.GENERIC_ERROR);
                }
            }
        }
    }

    /**
     * A listener created here has no screenName, so its clicks send no analytics screen.
     */
    public OnCarClickListener getOnCarClickListener()
    {
        if (mClickListener == null)
        {
            mClickListener = new OnCarClickListener();
        }
        return mClickListener;
    }

    private class OnCarClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Stays null unless set by the String overload when it creates the listener.
         */
        public String screenName = null;

        public OnCarClickListener()
        {
            super();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (redirectToLoginActivity)
            {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else
            {
                if (screenName != null)
                {
                    mActivity.sendGoogleAnalyticsCurrentScreen(screenName);
                }
                Intent intent = new Intent(mActivity, CarActivity.class);
                // The id comes from getItemId and is narrowed to int. The ad is also passed whole,
                // which needs CarAd to implement Parcelable, or the cast throws
                // ClassCastException.
                intent.putExtra("carId", (int) id);
                intent.putExtra("car", (Parcelable) mList.get(position));
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * screenName takes effect only when this call creates the listener; if one already exists, it
     * is returned with its name unchanged.
     */
    public OnCarClickListener getOnCarClickListener(String screenName)
    {
        if (mClickListener == null)
        {
            mClickListener = new OnCarClickListener();
            mClickListener.screenName = screenName;
        }
        return mClickListener;
    }

    private class SaveCarClickListener implements View.OnClickListener
    {

        ImageView toUpdate;
        CarAd ad;

        public SaveCarClickListener(ImageView toUpdate, CarAd ad)
        {
            this.toUpdate = toUpdate;
            this.ad = ad;
        }

        @Override
        public void onClick(View v)
        {
            if (redirectToLoginActivity)
            {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else
            {
                // Always passes NEXT_CAR with the ad id, so this call never reaches the task's
                // DREAM_CAR branch.
                new SaveDreamNextCarsTask().execute(SaveDreamNextCarsTask.NEXT_CAR, ad.getId());
            }

        }

        private class SaveDreamNextCarsTask extends AsyncTask<Integer, Integer, Integer>
        {
            private static final int SUCCESS = 1;
            private static final int NO_INTERNET = -2;
            private static final int FAIL = -1;

            public static final int DREAM_CAR = 0;
            public static final int NEXT_CAR = 1;

            // Whether a dream car or a next car has to be saved
            long mSelectedGarage;

            String mErrorMessage;

            @Override
            protected Integer doInBackground(Integer... params)
            {
                if (params.length != 2)
                {
                    Utils.handleError(mActivity, Utils.Errors.AT_WRONG_ARGS_NUMBER + getClass().toString());
                }

                // params[0] selects the garage, and params[1] is the ad id.
                mSelectedGarage = params[0];

                try
                {
                    CarAffinityNetHelper curHelper = CarAffinityNetHelper.getInstance(mActivity);
                    // A garage value other than DREAM_CAR or NEXT_CAR calls neither method and
                    // still returns SUCCESS.
                    if (mSelectedGarage == DREAM_CAR)
                    {
                        curHelper.saveDreamCar(params[1]);
                    } else
                    {
                        if (mSelectedGarage == NEXT_CAR)
                        {
                            curHelper.saveNextCar(params[1]);
                        }
                    }
                } catch (Exception e)
                {
                    // NoInternetException becomes NO_INTERNET, which onPostExecute matches in
                    // neither branch, so no toast appears. Every other exception becomes FAIL.
                    if (e instanceof CarAffinityNetHelper.NoInternetException)
                    {
                        return NO_INTERNET;
                    } else
                    {
                        return FAIL;
                    }
                }

                return SUCCESS;

            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // Picks the last word of both toast messages from the garage that was chosen.
                String action = (mSelectedGarage == DREAM_CAR) ? "sogno" : "cerco";
                // The success branch sets isSavedForNextCar whichever garage was saved.
                if (result == SUCCESS)
                {
                    // The tapped row may show another ad by now, so the rows are bound again.
                    ad.isSavedForNextCar = true;
                    notifyDataSetChanged();

                    Utils.showToast(mActivity, "Auto aggiunta alle auto che " + action);
                } else if (result == FAIL)
                {
                    Utils.showToast(mActivity, "Ops, qualcosa è andato storto. Non è stato possibile aggiungere quest'auto alle auto che " + action);
                }
            }
        }
    }
}
