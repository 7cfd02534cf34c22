/*
 * Shows one slot of the garage pager: either an empty slot with a new-car button, or a card with a
 * car's photo, prices, mileage, power, year, photo count and for-sale badge, plus menus to edit,
 * sell, withdraw from sale or delete it. newInstance packs the car, its slot number and photo URL
 * into the arguments, and onCreateView reads them back. onCreateView then wires the tabs and
 * arrows to a position listener that is the hosting MyCarsActivity, and fills the car views only
 * when a car is present. The edit button opens a single-choice dialog built from one of two static
 * option lists, and the chosen key leads to an editing screen, a confirmation dialog or a
 * background task. The two AsyncTask subclasses call CarAffinityNetHelper off the main thread and
 * report SUCCESS, FAIL or NO_INTERNET to onPostExecute, which either updates this fragment or
 * restarts MyCarsActivity.
 */
package com.alnoro.caraffinity.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.BlogActivity;
import com.alnoro.caraffinity.activities.CarActivity;
import com.alnoro.caraffinity.activities.EditCarActivity;
import com.alnoro.caraffinity.activities.EditCarOnSaleActivity;
import com.alnoro.caraffinity.activities.MyCarsActivity;
import com.alnoro.caraffinity.adapters.MyCarPagerAdapter;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCarFragment extends Fragment {

    /**
     * The car shown here, or null for an empty slot; null skips setUpViewsForCar entirely.
     * newInstance sets it directly, and onCreateView restores it from the arguments only if it is
     * still null.
     */
    private CarAd mCarAd;

    /**
     * Slot index in the pager, 0 to 2 for the three tab icons; it picks the highlighted tab, hides
     * an arrow at either end, and forms the 1-based number in analytics screen names.
     */
    private int mCarNumber;

    /**
     * Medium photo URL copied from the car at creation, so it is absent for an empty slot.
     */
    private String mCarUrl;

    /**
     * Argument keys for the Bundle built in newInstance and read back in onCreateView.
     */
    private static final String CAR_AD = "car_ad";

    private static final String CAR_NUMBER = "car_number";

    private static final String CAR_URL = "car_url";

    /**
     * Receives the slot index when a tab or arrow is tapped; onCreateView and getPositionListener
     * replace it with the hosting activity cast to MyCarsActivity.
     */
    private MyCarPagerAdapter.PositionOnClickListener mPositionOnClickListener;

    public MyCarFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a fragment for one slot. The car is stored both in the field and as a Parcelable
     * argument, because the field does not survive the fragment being recreated while the argument
     * Bundle does. A null car still stores the slot number but no URL.
     */
    public static MyCarFragment newInstance(CarAd carAd, int currentPosition, MyCarPagerAdapter.PositionOnClickListener positionIconOnClickListener) {

        MyCarFragment f = new MyCarFragment();
        f.mCarAd = carAd;

        Bundle args = new Bundle();
        args.putParcelable(CAR_AD, carAd);
        args.putInt(CAR_NUMBER, currentPosition);
        if (carAd != null) {
            args.putString(CAR_URL, carAd.getPhotoMedium());
        }
        f.setArguments(args);
        // The listener is not put in the Bundle, so onCreateView overwrites it whenever an
        // activity is attached.
        f.mPositionOnClickListener = positionIconOnClickListener;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_car, container, false);
        if (getArguments() != null) {
            // The null check keeps a car set by newInstance and falls back to the Parcelable copy
            // only after recreation.
            if (mCarAd == null && getArguments().containsKey(CAR_AD)) {
                mCarAd = getArguments().getParcelable(CAR_AD);
            }
            if (getArguments().containsKey(CAR_NUMBER)) {
                mCarNumber = getArguments().getInt(CAR_NUMBER);
            }
            if (getArguments().containsKey(CAR_URL)) {
                mCarUrl = getArguments().getString(CAR_URL);
            }
        }

        if (getActivity() != null) {
            // The cast ties this fragment to MyCarsActivity as host; any other activity throws
            // ClassCastException here.
            mPositionOnClickListener = (MyCarsActivity) getActivity();
        }

        // Views are filled before listeners are attached; setUpViewsForCar also wires the edit,
        // preview and opinion buttons, while setUpListeners handles the tabs, arrows and new-car
        // button for every slot.
        setUpViews(contentView);
        setUpListeners(contentView);

        return contentView;
    }

    /**
     * Tabs and arrows are set for every slot, the car fields only when a car exists, so an empty
     * slot keeps the layout's default state.
     */
    private void setUpViews(View contentView) {
        setUpIcons(contentView);

        if (mCarAd != null) {
            // Car exists
            setUpViewsForCar(contentView);
        }
    }

    private void setUpListeners(View contentView) {
        setUpFirstCarIconListener(contentView);
        setUpSecondCarIconListener(contentView);
        setUpThirdCarIconListener(contentView);

        setUpNewCarListener(contentView);
        setUpNextIconListener(contentView);
        setUpPrevIconListener(contentView);
    }

    /**
     * The new-car button is wired for every slot, but setUpActionButtons hides it once a car is
     * shown, so it can only be reached on an empty slot. It starts EditCarActivity with no car
     * extra, for a result under the request code MyCarsActivity.INSERT_AUTO.
     */
    private void setUpNewCarListener(View contentView) {
        contentView.findViewById(R.id.my_car_l_new_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), EditCarActivity.class);
                startActivityForResult(intent, MyCarsActivity.INSERT_AUTO);
            }
        });
    }

    /**
     * The tabs send the fixed indexes 0, 1 and 2 to the position listener, whichever slot this
     * fragment shows.
     */
    private void setUpFirstCarIconListener(View contentView) {
        contentView.findViewById(R.id.my_car_iv_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPositionListener().onClick(0);
            }
        });
    }

    private void setUpSecondCarIconListener(View contentView) {
        contentView.findViewById(R.id.my_car_iv_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPositionListener().onClick(1);
            }
        });
    }

    private void setUpThirdCarIconListener(View contentView) {
        contentView.findViewById(R.id.my_car_iv_third).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPositionListener().onClick(2);
            }
        });
    }

    private void setUpNextIconListener(View contentView) {
        contentView.findViewById(R.id.slide_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Next asks for the following slot; from slot 0 it sends 1. The arrow is hidden at
                // slot 2, so it never sends 3 from there.
                getPositionListener().onClick(mCarNumber + 1);
            }
        });
    }

    private void setUpPrevIconListener(View contentView) {
        contentView.findViewById(R.id.slide_prev).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Previous sends mCarNumber - 1, for example 1 from slot 2; the arrow is hidden at
                // slot 0, so -1 is never sent from the UI.
                getPositionListener().onClick(mCarNumber - 1);
            }
        });
    }

    private void setUpIcons(View contentView) {
        // Exactly one tab gets its active drawable, the one matching mCarNumber; for a number
        // outside 0 to 2 no branch runs and the layout's icons stay as they are.
        if (mCarNumber == 0) {
            ((ImageView) contentView.findViewById(R.id.my_car_iv_first))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_active1, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_second))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_2, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_third))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_3, null));
        } else if (mCarNumber == 1) {
            ((ImageView) contentView.findViewById(R.id.my_car_iv_first))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_1, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_second))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_active_2, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_third))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_3, null));
        } else if (mCarNumber == 2) {
            ((ImageView) contentView.findViewById(R.id.my_car_iv_first))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_1, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_second))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_2, null));
            ((ImageView) contentView.findViewById(R.id.my_car_iv_third))
                    .setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_active_3, null));
        }

        // Hide some buttons

        if (mCarNumber == 0) {
            // Only the end slots lose an arrow; slot 1 keeps both.
            contentView.findViewById(R.id.slide_prev).setVisibility(View.GONE) ;
        } else if (mCarNumber == 2) {
            contentView.findViewById(R.id.slide_next).setVisibility(View.GONE);
        }
        
    }

    private void setUpViewsForCar(View contentView) {

        // Order matters: setUpInfo runs after setUpCarPrice and writes the used and new price
        // views again, so its formatting wins wherever both write.
        setUpCarPhoto(contentView);
        setUpCarName(contentView);
        setUpCarPrice(contentView);
        setUpCarMileage(contentView);
        setUpCarPower(contentView);
        setUpYear(contentView);
        setUpPhotosNumber(contentView);
        setUpForSale(contentView);
        setUpActionButtons(contentView);
        setUpInfo(contentView);
    }

    private void setUpCarPhoto(View contentView) {
        ImageView photoView = (ImageView)contentView.findViewById(R.id.my_car_photo);
        // NO_CACHE makes Picasso skip its memory cache for this request, so the image is loaded
        // again instead of reused from memory.
        Picasso.with(getActivity())
                .load(mCarUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(photoView);
    }

    private void setUpCarName(View contentView) {
        ((TextView) contentView.findViewById(R.id.my_car_tv_name)).setText(mCarAd.getCarName());
    }

    private void setUpInfo(View contentView) {
        // A new price of -1 stands for none, as in setUpCarPrice.
        if (mCarAd.getPriceNew() != null && mCarAd.getPriceNew() != -1) {
            // Shows the euro string followed by the bulleted form of the new price.
            String priceNew = getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getPriceNew());
            ((TextView) contentView.findViewById(R.id.my_car_tv_new_price)).setText(priceNew);
        }
        if (mCarAd.getPriceUsed() != null) {
            // The used price view is filled even for zero or negative values, using the empty
            // string resource; -1 shows that empty text, while 12000 shows the euro string and the
            // bulleted 12000. This replaces what setUpCarPrice wrote there.
            String s = mCarAd.getPriceUsed() > 0 ? getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getPriceUsed().intValue()) : getString(R.string.empty);
            ((TextView) contentView.findViewById(R.id.my_car_tv_used_price)).setText(s);
        }

        // The stamp cost and review expiration are shown only when present; otherwise the layout's
        // default text stays.
        if (mCarAd.getStampCost() != null) {
            String stampCost = getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getStampCost());
            ((TextView) contentView.findViewById(R.id.my_car_tv_car_tax)).setText(stampCost);
        }

        if (mCarAd.getReviewExpiration() != null) {
            String reviewExpiration = mCarAd.getReviewExpiration();
            ((TextView) contentView.findViewById(R.id.my_car_tv_revision_date)).setText(reviewExpiration);
        }


    }

    private void setUpCarPrice(View contentView) {
        // Each field here is written only when non-null, so a missing value leaves the layout's
        // default text.
        if (mCarAd.getPrice() != null) {
            String priceStr = getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getPrice());
            ((TextView) contentView.findViewById(R.id.my_car_tv_price)).setText(priceStr);
        }

        // Used and new prices are filled here only when the car is not marked for sale (null
        // counts as not for sale), and a value of -1 is skipped.
        if (mCarAd.getForSale() == null || !mCarAd.getForSale()) {
            if (mCarAd.getPriceUsed() != null && mCarAd.getPriceUsed() != -1) {
                String priceStr = getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getPriceUsed());
                ((TextView) contentView.findViewById(R.id.my_car_tv_used_price)).setText(priceStr);
            }

            if (mCarAd.getPriceNew() != null && mCarAd.getPriceNew() != -1) {
                String priceStr = getResources().getString(R.string.euro) + Utils.getBulletedString(mCarAd.getPriceNew());
                ((TextView) contentView.findViewById(R.id.my_car_tv_new_price)).setText(priceStr);
            }
        }
    }

    private void setUpCarMileage(View contentView) {
        // Mileage is followed by the km string and power by the cv string, both using the same
        // bulleted formatting as the prices.
        if (mCarAd.getMileage() != null) {
            String mileageStr = Utils.getBulletedString(mCarAd.getMileage()) + getResources().getString(R.string.km);
            ((TextView) contentView.findViewById(R.id.my_car_tv_mileage)).setText(mileageStr);
        }
    }

    private void setUpCarPower(View contentView) {
        if (mCarAd.getPowerCV() != null) {
            String powerStr = Utils.getBulletedString(mCarAd.getPowerCV()) + getResources().getString(R.string.cv);
            ((TextView) contentView.findViewById(R.id.my_car_tv_power)).setText(powerStr);
        }
    }

    private void setUpYear(View contentView) {
        if (mCarAd.getRegistrationYear() != null) {
            ((TextView) contentView.findViewById(R.id.my_car_tv_year)).setText(mCarAd.getRegistrationYear().toString());
        }
    }

    /**
     * The photo count is written unconditionally, directly followed by the foto string.
     */
    private void setUpPhotosNumber(View contentView) {
        ((TextView) contentView.findViewById(R.id.my_car_tv_photos_number)).setText(mCarAd.getPhotosNumber() + getString(R.string.foto));
    }

    private void setUpForSale(View contentView) {
        // A null for-sale flag counts as not for sale. When the car is for sale the badge is shown
        // and its drawable chosen by the private premium flag; otherwise the badge is hidden,
        // which is how RemoveCarFromSaleTask clears it after a successful call.
        if (mCarAd.getForSale() != null && mCarAd.getForSale()) {
            ImageView forSaleBadge = ((ImageView) contentView.findViewById(R.id.my_car_iv_for_sale));
            forSaleBadge.setVisibility(View.VISIBLE);
            if (mCarAd.getIsPrivatePremium()) {
                forSaleBadge.setImageResource(R.drawable.invenditapremium_badge);
            } else {
                forSaleBadge.setImageResource(R.drawable.invendita_badge);
            }

        } else {
            contentView.findViewById(R.id.my_car_iv_for_sale).setVisibility(View.GONE);
        }
    }

    private void setUpActionButtons(View contentView) {

        // Showing a car swaps the new-car layout for the action row. RemoveCarFromSaleTask runs
        // this method again, so each step here sets state rather than adding to it.
        contentView.findViewById(R.id.my_car_l_new_car).setVisibility(View.GONE);
        contentView.findViewById(R.id.my_car_l_actions).setVisibility(View.VISIBLE);


        // The edit menu follows the sale flag as read now: a car on sale gets the menu with
        // remove-from-sale, any other car the menu with sell.
        contentView.findViewById(R.id.my_car_l_edit_car)
                .setOnClickListener(mCarAd.getForSale() != null && mCarAd.getForSale() ?
                        new EditCarOnSaleOnClickListener() : new EditCarOnClickListener());

        // Preview is hidden only when isForSale reports an explicit false, and a null keeps it
        // visible; this method never makes it visible again.
        if (mCarAd.isForSale() != null && !mCarAd.isForSale()) {
            contentView.findViewById(R.id.preview).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CarActivity.class);
                // CarActivity gets the car under the key car plus the isMyCar flag; the editing
                // screens use the key Car instead.
                intent.putExtra("car", mCarAd);
                intent.putExtra("isMyCar", true);
                startActivity(intent);
            }
        });
        contentView.findViewById(R.id.my_car_l_opinion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                // The 1-based slot goes into the analytics name; slot index 1 gives
                // garage_2_article_list.
                String screenName = "garage_" + (mCarNumber + 1) + "_article_list";
                activity.sendGoogleAnalyticsCurrentScreen(screenName);
                viewCarOpinions();
            }
        });
    }

    /**
     * Static, so every instance shares these lists; each entry pairs an Integer key with a label.
     * The dialogs dispatch on the key, not the list position, and key 1 means sell in this list
     * but remove from sale in the other, so each listener reads key 1 its own way.
     */
    private static final List<SimpleEntry<Object, String>> editCarOptions = new ArrayList<>();

    private static final List<SimpleEntry<Object, String>> editCarOnSaleOptions = new ArrayList<>();

    static { // static initializer code
        // Both lists reuse the same edit and delete entries; only the entry with key 1 differs.
        SimpleEntry<Object, String> editData = new SimpleEntry<Object, String>(0, "Modifica Dati");
        SimpleEntry<Object, String> removeCar = new SimpleEntry<Object, String>(2, "Elimina Auto");
        SimpleEntry<Object, String> putOnSale = new SimpleEntry<Object, String>(1, "Vendi");
        SimpleEntry<Object, String> removeFromSale = new SimpleEntry<Object, String>(1, "Togli dalla vendita");

        editCarOptions.add(editData);
        editCarOptions.add(putOnSale);
        editCarOptions.add(removeCar);

        editCarOnSaleOptions.add(editData);
        editCarOnSaleOptions.add(removeFromSale);
        editCarOnSaleOptions.add(removeCar);
    }

    private class EditCarOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SingleChoiceListDialog.Options dialogOptions = new SingleChoiceListDialog.Options(null, null);
            dialogOptions.keyValueList = editCarOptions;
            SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(dialogOptions,
                    new SingleChoiceListDialog.ListDialogListener() {
                        @Override
                        public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {
                            // Each branch unboxes the entry key as Integer: 0 edits, 1 puts on
                            // sale, 2 deletes. The first two log a screen name first, such as
                            // garage_1_edit_car_click for slot 0. Keys other than 0 to 2 do
                            // nothing.
                            if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 0) {
                                BaseActivity activity = (BaseActivity) getActivity();
                                String screenName = "garage_" + (mCarNumber + 1)
                                        + "_edit_car_click";
                                activity.sendGoogleAnalyticsCurrentScreen(screenName);

                                startEditCarActivity();
                            } else if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 1) {
                                BaseActivity activity = (BaseActivity) getActivity();
                                String screenName = "garage_" + (mCarNumber + 1)
                                        + "_edit_car_click_sell";
                                activity.sendGoogleAnalyticsCurrentScreen(screenName);

                                startEditCarOnSaleActivity();
                            } else if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 2) {
                                deleteCar();
                            }
                        }
                    });
            // Shown through the child fragment manager, so the dialog belongs to this fragment
            // rather than directly to the activity.
            dialog.show(getChildFragmentManager(), "EditCarDialog");
        }
    }

    private class EditCarOnSaleOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SingleChoiceListDialog.Options dialogOptions = new SingleChoiceListDialog.Options(null, null);
            dialogOptions.keyValueList = editCarOnSaleOptions;
            SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(dialogOptions,
                    new SingleChoiceListDialog.ListDialogListener() {
                        @Override
                        public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {
                            // For a car on sale, key 0 opens EditCarOnSaleActivity rather than
                            // EditCarActivity, and no choice here sends an analytics screen.
                            if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 0) {
                                startEditCarOnSaleActivity();
                            } else if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 1) {
                                removeFromSale();
                            } else if ((Integer) dialog.getKeyValueList().get(itemPos).getKey() == 2) {
                                deleteCar();
                            }
                        }
                    });
            dialog.show(getChildFragmentManager(), "EditCarDialog");
        }
    }

    private void startEditCarActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditCarActivity.class);
        intent.putExtra("Car", mCarAd);

        startActivity(intent);
    }

    private void startEditCarOnSaleActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditCarOnSaleActivity.class);
        intent.putExtra("Car", mCarAd);
        // The fetchonlinephotos extra is set only for the on-sale editor; the plain editor gets
        // just the car.
        intent.putExtra("fetchonlinephotos", true);
        startActivity(intent);
    }

    private void removeFromSale() {
        // The Holo Light wrapper gives the confirmation dialog that theme whatever the activity's
        // theme is.
        final ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.togli_vendita));
        builder.setMessage(getString(R.string.sei_sicuro));

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The task starts only after confirmation. The edit button is switched to the
                // non-sale menu at once, without waiting for the task's result, and the photo's
                // click listener is cleared. Both views are looked up through the activity rather
                // than this fragment's view.
                new RemoveCarFromSaleTask().execute();
                getActivity().findViewById(R.id.my_car_l_edit_car)
                        .setOnClickListener(new EditCarOnClickListener());
                getActivity().findViewById(R.id.my_car_photo).setOnClickListener(null);

            }
        });

        // Choosing no only closes the dialog; nothing is sent.
        builder.setNegativeButton(R.string.no, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteCar() {
        // The delete screen name is logged as soon as delete is chosen, before the user confirms.
        BaseActivity activity = (BaseActivity) getActivity();
        String screenName = "garage_" + (mCarNumber + 1) + "_delete";
        activity.sendGoogleAnalyticsCurrentScreen(screenName);

        final ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.cancella_auto));
        builder.setMessage(getString(R.string.sei_sicuro));

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new MyCarFragment.DeleteCarTask().execute();

            }
        });

        builder.setNegativeButton(R.string.no, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes this car on the server. It is started with no arguments, so the String params go
     * unused.
     */
    private class DeleteCarTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;

        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            // Showing progress dialog before sending http request
            mProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Any exception becomes a result code, NO_INTERNET for NoInternetException and FAIL
            // for anything else; SUCCESS only if deleteMyCar returns normally.
            try {
                CarAffinityNetHelper.getInstance(getActivity()).deleteMyCar(mCarAd.getId());

            } catch (Exception e) {
                return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET : FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // closing progress dialog
            mProgressDialog.dismiss();

            //To Process the result
            if (result == SUCCESS) {
                // On success a new MyCarsActivity is started and the current activity finished,
                // replacing the whole screen instead of updating this fragment.
                Utils.showToast(getActivity(), "Auto eliminata");
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyCarsActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else if (result == FAIL) {
                Utils.showToast(getActivity(), Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(getActivity(), "Connettività internet assente.");
            }
        }
    }

    private void viewCarOpinions() {

        // The map goes to BlogActivity as a Serializable extra; Page is the string 1, while the
        // brand and family ids keep whatever type the car returns.
        HashMap<String, Object> inputMap = new HashMap<String, Object>();

        inputMap.put("Page", "1");

        inputMap.put("CodMar", mCarAd.getBrandId());
        inputMap.put("IdFamily", mCarAd.getFamilyId());

        Intent intent = new Intent();
        intent.setClass(getActivity(), BlogActivity.class);
        intent.putExtra("searchMap", inputMap);
        // retryOnlyBrand is passed to BlogActivity as true together with the map.
        intent.putExtra("retryOnlyBrand", true);

        startActivity(intent);
    }

    /**
     * If no listener is set yet, it lazily falls back to the host cast to MyCarsActivity, the same
     * cast as in onCreateView.
     */
    private MyCarPagerAdapter.PositionOnClickListener getPositionListener() {
        if (mPositionOnClickListener == null) {
            mPositionOnClickListener = (MyCarsActivity) getActivity();
        }
        return mPositionOnClickListener;
    }

    /**
     * Withdraws this car from sale on the server, with the same progress dialog and result codes
     * as DeleteCarTask.
     */
    private class RemoveCarFromSaleTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;

        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            // Showing progress dialog before sending http request
            mProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                CarAffinityNetHelper.getInstance(getActivity()).removeMyCarFromSale(mCarAd.getId());
            } catch (Exception e) {
                // Same mapping as in DeleteCarTask: NoInternetException gives NO_INTERNET, any
                // other exception FAIL.
                return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET : FAIL;
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // closing progress dialog
            mProgressDialog.dismiss();

            //To Process the result
            if (result == SUCCESS) {
                Utils.showToast(getActivity(), "Auto rimossa dalla vendita");
                // The local copy is updated first so the two setup methods below read the new
                // flag: the badge is hidden and the edit button gets the sell menu. Unlike
                // deletion, the fragment stays in place.
                mCarAd.setForSale(false);
                setUpForSale(getView());
                setUpActionButtons(getView());
            } else if (result == FAIL) {
                Utils.showToast(getActivity(), Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(getActivity(), "Connettività internet assente.");
            }
        }
    }
}
