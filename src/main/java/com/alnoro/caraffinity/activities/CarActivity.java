/*
 * Shows one car listing: its photos, price, figures, technical data, seller block, optional extras
 * and related articles, with buttons to save, call, email or open a map. The activity is opened
 * either with a car already in the intent extras, or from a notification or view link that carries
 * only a car id. In the first case the screen is built at once and a background task refreshes it;
 * in the second a spinner is shown and the screen is built only once the fetch returns. The photo
 * pager auto-advances on a repeating timer, and every action button sends the user to login when
 * the activity was opened from a notification by an unauthenticated user.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.CarAdTechInfoAdapter;
import com.alnoro.caraffinity.adapters.ImagePagerAdapter;
import com.alnoro.caraffinity.analytics.GoogleAnalyticsConfig;
import com.alnoro.caraffinity.entities.BlogArticle;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.ImageSource;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.ExpandableTextView;
import com.alnoro.caraffinity.views.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds its UI in two stages: the setUp* methods draw from whatever car is in mCarAd, and
 * updateUi/updateTechInfos later overlay the freshly fetched car. Re-entry through onNewIntent
 * repeats the whole sequence, so header and footer views are removed before being inflated again.
 */
public class CarActivity extends BaseActivity {

    private static final String TAG = "CarActivity";

    /**
     * Intent extra key under which a parcelable car is passed when the caller already has the
     * listing.
     */
    public static final String CAR = "car";
    /**
     * Intent extra key; when true, the screen hides the buyer buttons, shows the sale statistics
     * panel and labels the seller as private.
     */
    public static final String IS_MY_CAR = "isMyCar";
    /**
     * Intent extra key for the numeric car id; the task reads it for every fetch and the save
     * buttons send it to the server.
     */
    public static final String CAR_ID = "carId";

    private List<BlogArticle> mCarReviews;
    /**
     * Query used to load the related articles, kept so the 'all reviews' button can pass the same
     * search to the blog list; it stays null until CarAdTask has built it.
     */
    private HashMap<String, Object> mCarReviewsRequestMap;
    private ImagePagerAdapter mImageAdapter;
    private CarAdTechInfoAdapter mTechInfoAdapter;
    private ViewPager mPager;
    private View headerView;
    private View footerView;
    private CarAd mCarAd;
    /**
     * Pager contents: the car's main picture first, then one entry per photo URL, so the count
     * shown is always one more than the URL list.
     */
    private ArrayList<ImageSource> mCarPhotos = new ArrayList<>();
    /**
     * Rows of label/value pairs behind the tech-info list; updateTechInfos rewrites the values in
     * place, so the adapter must keep holding this same list.
     */
    private List<AbstractMap.SimpleEntry<String, String>> mCarTechInfos = new ArrayList<>();
    private ListView mTechInfoListView;

    /**
     * True when the car has to be fetched by id instead of read from the extras; CarAdTask uses it
     * to choose its path and whether to show a spinner.
     */
    boolean fromNotification = false;
    /**
     * Set only when the activity is opened from a notification while the user is not
     * authenticated; every action listener checks it and opens LoginActivity instead.
     */
    boolean redirectToLoginActivity = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from the
     * timer thread run on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Replaced on each restart, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer swipeTimer = new Timer();
    /**
     * Kept so onDestroy can cancel the fetch.
     */
    AsyncTask<Integer, Integer, Integer> mCarAdTask;

    /**
     * Screen label this activity supplies to the base class.
     */
    @Override
    String getScreenName() {
        return "car_search_sheet";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ad);
        initInterface();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initInterface();
    }

    /**
     * Decides how the car is obtained and starts CarAdTask. A view link is converted into the
     * notification path by writing the parsed id and a notification marker into the intent, so
     * both entry points share one code path below.
     */
    private void initInterface() {
        resetData();
        if(getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            Integer elementId = Utils.getElementIdFromUrl(getIntent().getDataString());
            // When no id can be parsed from the link, no marker is added and the intent falls to
            // the branch that expects a parcelable car.
            if(elementId != null) {
                getIntent().putExtra("notification", true);
                getIntent().putExtra(CAR_ID, elementId);
            }
        }

        // Without the marker the car object is already in the extras, so the whole screen can be
        // built before any network call.
        if(getIntent().getExtras().get("notification") == null){
            mCarAd = getIntent().getExtras().getParcelable(CAR);
            setUpActionBarAndDrawer();
            setUpViews();
            setUpAdapters();
            setUpListeners();
        }
        else{
            fromNotification = true;
            // An authenticated user's stored token is handed to the network helper; otherwise a
            // fixed anonymous token is used and the action buttons are switched to redirect to
            // login.
            if(isAuthenticated()){
                SharedPreferences sharedPref = this.getSharedPreferences(
                        "carAffPrefs", Context.MODE_PRIVATE);
                String token = sharedPref.getString("token", null);
                mNetHelper.setCurrentToken(token);
            }
            else{
                mNetHelper.setCurrentToken("ANONYMOUS_API_TOKEN");
                redirectToLoginActivity = true;
            }
        }
        // In both paths the car id comes from the CAR_ID extra; the task returns immediately to
        // the UI thread and finishes the work asynchronously.
        mCarAdTask = new CarAdTask().execute(getIntent().getExtras().getInt(CAR_ID));
    }

    /**
     * Drops the previous car's photos, tech rows and article data so a reused activity does not
     * mix two listings.
     */
    private void resetData() {
        mCarPhotos = new ArrayList<>();
        mCarTechInfos = new ArrayList<>();
        mCarReviews = null;
        mCarReviewsRequestMap = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-advance while the screen is not visible; onRestart schedules it again.
        swipeTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch that ends after this would redraw the closed screen and start a timer that
        // nothing cancels.
        mCarAdTask.cancel(false);
        swipeTimer.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A single photo has nothing to rotate to, so the timer is only restarted when there are
        // at least two.
        if(mCarPhotos.size()>1) {
            restartViewPagerTimer(5000);
        }
    }

    /**
     * Reads the login flag from the app's private preferences; a missing flag counts as not
     * authenticated.
     */
    public boolean isAuthenticated() {
        SharedPreferences sharedPref = this.getSharedPreferences(
                "carAffPrefs", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("userAuthenticated", false);
    }

    private void setUpListeners() {
        setUpDreamCarListener();
        setUpNextCarListener();
        setUpCallSellerListener();
        setUpEmailSellerListener();
    }

    /**
     * The dream-car button lives in the list header, so it is looked up through the list view,
     * which means setUpViews must have added the header first.
     */
    private void setUpDreamCarListener(){
        mTechInfoListView.findViewById(R.id.car_ad_iv_dream_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    sendGoogleAnalyticsCurrentScreen("car_search_sheet_save_dream");
                    // Arguments are the garage selector and the car id, in the order
                    // SaveDreamNextCarsTask expects.
                    new SaveDreamNextCarsTask().execute(SaveDreamNextCarsTask.DREAM_CAR, getIntent().getExtras().getInt(CAR_ID));
                }
            }
        });
    }

    private void setUpNextCarListener(){
        findViewById(R.id.car_ad_iv_next_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    sendGoogleAnalyticsCurrentScreen("car_search_sheet_save_next");
                    new SaveDreamNextCarsTask().execute(SaveDreamNextCarsTask.NEXT_CAR, getIntent().getExtras().getInt(CAR_ID));
                }
            }
        });
    }

    private void setUpCallSellerListener() {
        findViewById(R.id.car_ad_iv_contact_seller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    // The dialer is opened only when a phone number exists; ACTION_DIAL fills in
                    // the number but leaves placing the call to the user. The call is logged to
                    // the server in the background before the dialer starts.
                    if(mCarAd.getDealerTelephone()!=null) {
                        new LogPhoneCallTask().execute();
                        sendGoogleAnalyticsCurrentScreen("car_search_sheet_call");
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + mCarAd.getDealerTelephone()));
                        startActivity(intent);
                    }
                    else{
                        Utils.showToast(CarActivity.this, "Nessun numero di telefono disponibile");
                    }
                }
            }
        });
    }

    private void setUpEmailSellerListener(){
        findViewById(R.id.car_ad_iv_send_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    sendGoogleAnalyticsCurrentScreen("car_search_sheet_mail");
                    Intent intent = new Intent(CarActivity.this, SendMessageActivity.class);
                    // Passes the car id under the literal key carId, the same string as CAR_ID.
                    intent.putExtra("carId", mCarAd.getId());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void setUpActionBarAndDrawer() {
        super.setUpActionBarAndDrawer();
        String title = mCarAd.getBrand() + " " + mCarAd.getFamily();
        Utils.setUpActionBar(this, mDrawerLayout, title.toUpperCase());
        Utils.setUpActionBarIcon(this, getResources().getDrawable(R.drawable.close_black), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Adds the photo header to the tech-info list and fills the quick figures. The previous header
     * is removed first, because onNewIntent runs this again and ListView would otherwise stack two
     * headers.
     */
    private void setUpViews() {
        mTechInfoListView = (ListView) findViewById(R.id.car_ad_lv_tech_info);
        if(headerView!=null)
            mTechInfoListView.removeHeaderView(headerView);
        headerView = ((LayoutInflater)getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.header_list_tech_info, null, false);


        mTechInfoListView.addHeaderView(headerView);
        // The pager sits inside the header, so it can only be found after addHeaderView.
        mPager = (ViewPager) mTechInfoListView.findViewById(R.id.car_ad_vp_photos);
        // The owner of the car sees statistics instead of the contact and save buttons.
        if(getIntent().getExtras().getBoolean(IS_MY_CAR, false)){
            findViewById(R.id.car_buttons).setVisibility(View.GONE);
            findViewById(R.id.car_ad_l_stats).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }

        setUpName();
        setUpPrice();
        setUpMileage();
        setUpPower();
        setUpYear();
        setUpDistance();

        // Initial photo list from the car as currently known; updateUi rebuilds it after the
        // refresh.
        mCarPhotos.add(new ImageSource(Utils.getCarPhotoForCurrentScreen(this, mCarAd), 0));
        mCarPhotos.addAll(ImageSource.getImageSourceList(mCarAd.getPhotoUrls(), 0));
    }

    private void setUpAdapters(){
        setUpTechInfoAdapter();
        setUpImageAdapter();
        setUpPhotosNumber();
    }

    /**
     * Binds the adapter to the car's own tech-info list, which becomes mCarTechInfos; later
     * updates edit these entries rather than replacing the list.
     */
    private void setUpTechInfoAdapter(){
        mCarTechInfos = mCarAd.getTechInfo();
        mTechInfoAdapter = new CarAdTechInfoAdapter(this, mCarTechInfos);
        mTechInfoListView.setAdapter(mTechInfoAdapter);
    }

    private void setUpImageAdapter(){
        mImageAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mCarPhotos);
        mPager.setAdapter(mImageAdapter);
    }

    /**
     * Builds the footer with description, dealer block, seller type, map and offers buttons and
     * the optional extras. It needs the fetched car, so it is called from updateUi, and it removes
     * any previous footer first for the same reason as the header.
     */
    private void setUpTechInfoFooter(){
        if(footerView!=null)
            mTechInfoListView.removeFooterView(footerView);
        footerView = ((LayoutInflater)getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.footer_list_tech_info, null, false);
        ExpandableTextView expandableTextView = ((ExpandableTextView)footerView.findViewById(R.id.car_ad_tv_description));
        expandableTextView.setText(mCarAd.getDescription());

        // The dealer block is hidden only when both name and address are missing; either one alone
        // keeps it visible.
        if(mCarAd.getDealerName() == null && mCarAd.getDealerAddress() == null){
            footerView.findViewById(R.id.car_ad_l_dealer).setVisibility(View.GONE);
        }

        // A missing surname becomes an empty string, leaving the name followed by a space.
        String name = mCarAd.getDealerName() + " " + (mCarAd.getDealerSurname() == null ? "" : mCarAd.getDealerSurname());
        ((TextView)footerView.findViewById(R.id.car_ad_tv_dealer_name)).setText(name);

        // The address part and its comma are skipped when the address is null; postal code and
        // city are always appended, so the shape is 'address, cap, city' or 'cap, city'.
        final String address= (mCarAd.getDealerAddress()==null?"": mCarAd.getDealerAddress()+ ", ")+
                            mCarAd.getCap()+", "+
                            mCarAd.getDealerCity();
        ((TextView)footerView.findViewById(R.id.car_ad_dealer_address)).setText(address);

        // Own cars are always labelled private, even when the flag marks a dealer.
        if(!mCarAd.getIsDealer() || getIntent().getExtras().getBoolean(IS_MY_CAR, false)) {
            ((TextView) footerView.findViewById(R.id.car_ad_tv_seller_type)).setText(R.string.privato);
        }
        else {
            ((TextView) footerView.findViewById(R.id.car_ad_tv_seller_type)).setText(R.string.venditore);
        }

        footerView.findViewById(R.id.car_ad_dealer_button_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else {

                    // The footer address becomes the search query of a geo URI, and the intent is
                    // pinned to the Google Maps app package.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + address);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                    sendGoogleAnalyticsCurrentScreen(GoogleAnalyticsConfig.getScreenCarMap(mCarAd));
                    new LogGMapsTask().execute();
                }
            }
        });

        // The dealer's other offers are shown only for a dealer's ad that is not the user's own
        // car.
        if(mCarAd.getIsDealer() && !getIntent().getExtras().getBoolean(IS_MY_CAR, false)){
            footerView.findViewById(R.id.car_ad_dealer_button_offerte).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.car_ad_dealer_button_offerte).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(redirectToLoginActivity){
                        Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                        CarActivity.this.startActivity(intent);
                    }
                    else{
                        // Opens the search screen in its dealer mode, passing the dealer id under
                        // IdDealer and the custom action dealerCars.
                        int idDealer = mCarAd.getDealerId();
                        Intent intent = new Intent();
                        intent.setAction("dealerCars");
                        intent.putExtra("IdDealer", idDealer);
                        intent.setClass(CarActivity.this, SearchCarActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        else {
            footerView.findViewById(R.id.car_ad_dealer_button_offerte).setVisibility(View.GONE);
        }




        // Each optional extra becomes a grey tag; padding is applied inside the text and margins
        // through FlowLayout's own layout params so the tags wrap with spacing.
        FlowLayout flowLayout = (FlowLayout) footerView.findViewById(R.id.car_ad_l_optionals);
        for (String optional: mCarAd.getOptionals()) {
            TextView optTextView = new TextView(this);
            optTextView.setText(optional);
            optTextView.setBackgroundColor(getResources().getColor(R.color.very_light_grey));
            optTextView.setTextColor(getResources().getColor(R.color.dark_grey));

            int paddingVert = getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_vert);
            int paddingHor = getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_hor);
            int marginHor = getResources().getDimensionPixelSize(R.dimen.optional_text_view_margin_horizontal);
            int marginVert = getResources().getDimensionPixelSize(R.dimen.optional_text_view_margin_vertical);

            optTextView.setPadding(paddingHor, paddingVert, paddingHor, paddingVert);
            optTextView.setLayoutParams(new FlowLayout.LayoutParams(marginHor, marginVert));

            flowLayout.addView(optTextView);
        }

        // Added last, after the footer is fully filled, so the list shows it complete.
        mTechInfoListView.addFooterView(footerView);

    }

    /**
     * Applies a freshly fetched car: rebuilds the footer and photo list, hooks the tap and page
     * listeners, starts auto-advance and refreshes the count, badges and tech rows. It relies on
     * setUpViews and setUpAdapters having run, since it uses mPager, mImageAdapter, headerView and
     * mTechInfoAdapter.
     */
    private void updateUi(){
        setUpTechInfoFooter();
        // A new list is built and passed to the adapter through updateData instead of clearing the
        // old one.
        mCarPhotos = new ArrayList<>();
        mCarPhotos.add(new ImageSource(Utils.getCarPhotoForCurrentScreen(this, mCarAd), 0));
        mCarPhotos.addAll(ImageSource.getImageSourceList(mCarAd.getPhotoUrls(), 0));
        mImageAdapter.updateData(mCarPhotos);
        final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new TapGestureListener());
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pass activity on touch event to the gesture detector.
                tapGestureDetector.onTouchEvent(event);
                // Return false so that our main touch event handler will receive subsequent events too.
                return false;
            }
        });
        // Starts rotation five seconds from now; unlike onRestart this runs whatever the photo
        // count.
        restartViewPagerTimer(5000);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            // Each page change, whether from the user or the timer, pushes the next automatic
            // swipe a full five seconds away.
            @Override
            public void onPageSelected(int position) {
                // Reset the timer
                restartViewPagerTimer(5000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        setUpPhotosNumber();
        setUpVerified();
        updateTechInfos();
    }

    /**
     * Matches rows by their exact label text, so a label that differs even in the trailing colon
     * is not updated. Non-null fields replace the value and gain a unit, for example a
     * displacement of 1598 becomes '1598 cc' and an emission class of 6 becomes 'Euro 6'; null
     * fields leave the existing value.
     */
    private void updateTechInfos() {
        for (AbstractMap.SimpleEntry<String, String> techInfo: mCarTechInfos) {
            String techInfoKey = techInfo.getKey();
            switch (techInfoKey){
                case "Tipo Auto:":
                    if(mCarAd.getTypeOfCar()!=null)
                        techInfo.setValue(mCarAd.getTypeOfCar());
                    break;
                case "Precedenti proprietari:":
                    if(mCarAd.getPreviousOwners()!=null)
                        techInfo.setValue(mCarAd.getPreviousOwners().toString());
                    break;
                case "Carrozzeria:":
                    if(mCarAd.getBodywork()!=null)
                        techInfo.setValue(mCarAd.getBodywork());
                    break;
                case "Cilindrata:":
                    if(mCarAd.getCilind()!=null)
                        techInfo.setValue(mCarAd.getCilind().toString() + " cc");
                    break;
                case "Carburante:":
                    if(mCarAd.getFuel()!=null)
                        techInfo.setValue(mCarAd.getFuel());
                    break;
                case "Colore esterno:":
                    if(mCarAd.getExtColor()!=null)
                        techInfo.setValue(mCarAd.getExtColor());
                    break;
                case "Tipo cambio:":
                    if(mCarAd.getGearType()!=null)
                        techInfo.setValue(mCarAd.getGearType());
                    break;
                case "Classe emissioni:":
                    if(mCarAd.getPollutantCategory()!=null)
                        techInfo.setValue("Euro " + mCarAd.getPollutantCategory().toString());
                    break;
                case "Consumo ciclo urbano:":
                    if(mCarAd.getConsumptionUrbanCycle()!=null)
                        techInfo.setValue(String.format(Locale.getDefault(), "%s lt/100km",
                                mCarAd.getConsumptionUrbanCycle().toString()));
                    break;
                case "Consumo ciclo misto:":
                    if(mCarAd.getConsumptionMixCycle()!=null)
                        techInfo.setValue(String.format(Locale.getDefault(), "%s lt/100km",
                                mCarAd.getConsumptionMixCycle().toString()));
                    break;
                case "Consumo ciclo extraurbano:":
                    if(mCarAd.getConsumptionExtraUrbanCycle()!=null)
                        techInfo.setValue(String.format(Locale.getDefault(), "%s lt/100km",
                                mCarAd.getConsumptionExtraUrbanCycle().toString()));
                    break;
            }
        }
        // Values were changed inside the same objects the adapter holds, so a notify is enough to
        // redraw them.
        mTechInfoAdapter.notifyDataSetChanged();
    }

    private void setUpName() {
        ((TextView)findViewById(R.id.car_ad_tv_name))
                .setText(mCarAd.getCarName());
    }

    /**
     * Price is passed as an int to Utils.getBulletedString and prefixed with the euro sign.
     */
    private void setUpPrice(){
        ((TextView)findViewById(R.id.car_ad_tv_price))
                .setText("\u20ac " + Utils.getBulletedString(mCarAd.getPrice().intValue()));
    }

    /**
     * Label uses the size of mCarPhotos, which includes the main picture; with two URLs it shows
     * 3.
     */
    private void setUpPhotosNumber(){

        ((TextView)findViewById(R.id.car_ad_tv_photos_number))
                .setText(mCarPhotos.size() + getString(R.string.foto));
    }

    /**
     * The verified badge appears twice, in header and footer, and both follow the same flag;
     * footerView must already exist, which updateUi ensures by building it first.
     */
    private void setUpVerified(){
        headerView.findViewById(R.id.verified_badge)
                .setVisibility(mCarAd.getIsVerified() ? View.VISIBLE : View.GONE);
        footerView.findViewById(R.id.verified_badge)
                .setVisibility(mCarAd.getIsVerified() ? View.VISIBLE : View.GONE);
    }

    private void setUpMileage(){
        // Without a mileage the text view keeps whatever it held from the layout or a previous
        // car.
        if(mCarAd.getMileage()!=null)
            ((TextView)findViewById(R.id.car_ad_tv_mileage))
                    .setText(Utils.getBulletedString(mCarAd.getMileage().intValue()) + getString(R.string.km));
    }

    private void setUpYear(){
        if(mCarAd.getRegistrationYear()!=null)
            ((TextView)findViewById(R.id.car_ad_tv_year))
                    .setText(mCarAd.getRegistrationYear().toString());
    }

    private void setUpDistance(){
        // Visibility is set in both branches because the same container is reused when a new
        // intent arrives.
        if(mCarAd.getDistance()==null) {
            findViewById(R.id.car_ad_distance_container).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.car_ad_distance_container).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.row_car_ad_tv_distance))
                    .setText(String.format(Locale.getDefault(), "%s Km",
                            Utils.getBulletedString(mCarAd.getDistance().intValue())));
        }
    }

    private void setUpPower() {
        ((TextView) findViewById(R.id.car_ad_tv_power))
                .setText(String.format(Locale.getDefault(), "%s CV",
                        Utils.getBulletedString(mCarAd.getPowerCV().intValue())));
    }

    /**
     * The task runs on the Timer's background thread, so the page change is posted to mHandler to
     * run on the UI thread.
     */
    private TimerTask getTimerTaskForViewPager() {
        return new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentPage = mPager.getCurrentItem();
                        // Wraps at the end: with three photos, page 2 becomes -1 and the next page
                        // is 0.
                        if (currentPage == mCarPhotos.size() - 1) {
                            currentPage = -1;
                        }
                        mPager.setCurrentItem(currentPage + 1, true);
                    }
                });
            }
        };
    }

    /**
     * Cancels and replaces the timer, then schedules the swipe after delay and every 5000 ms after
     * that; calling it again resets the countdown.
     */
    private void restartViewPagerTimer(int delay) {
        swipeTimer.cancel();
        swipeTimer = new Timer();
        swipeTimer.schedule(getTimerTaskForViewPager(),
                delay,
                5000L);

    }

    /**
     * Adds the car to one of the user's two garages. Arguments are the garage selector (DREAM_CAR
     * or NEXT_CAR) and the car id; the result code drives the toast in onPostExecute.
     */
    private class SaveDreamNextCarsTask extends AsyncTask<Integer, Integer, Integer> {

        public static final int DREAM_CAR = 0;
        public static final int NEXT_CAR = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int SUCCESS = 1;

        String mErrorMessage;
        long mSelectedGarage;

        @Override
        protected Integer doInBackground(Integer... params) {
            // A wrong argument count is reported through Utils.handleError, but the method still
            // goes on to read params[0] and params[1].
            if(params.length != 2)
                Utils.handleError(CarActivity.this, Utils.Errors.AT_WRONG_ARGS_NUMBER + this.getClass().toString());
            mSelectedGarage = params[0];
            try {
                // A selector that is neither constant performs no call and still returns SUCCESS.
                if(mSelectedGarage == DREAM_CAR)
                    mNetHelper.saveDreamCar(params[1]);
                else if(mSelectedGarage == NEXT_CAR)
                    mNetHelper.saveNextCar(params[1]);
            } catch (Exception e) {
                // A connectivity failure is told apart from any other error so the two can be
                // reported differently.
                return e instanceof CarAffinityNetHelper.NoInternetException? NO_INTERNET: FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            String garage;
            // Any selector other than DREAM_CAR is named as the 'cerco' garage in the message.
            if(mSelectedGarage == DREAM_CAR)
                garage = "sogno";
            else
                garage = "cerco";
            // Only SUCCESS and FAIL produce a message; a NO_INTERNET result shows nothing.
            if (result == SUCCESS)
                Utils.showToast(CarActivity.this, "Auto aggiunta alle auto che " + garage);
            else if (result == FAIL)
                Utils.showToast(CarActivity.this, "Ops, qualcosa è andato storto. " +
                                "Non è stato possibile aggiungere quest'auto alle auto che " + garage);
        }
    }

    /**
     * Loads the car by id and its related articles. On the normal path it also refreshes the shown
     * car mid-way through publishProgress, and for the owner's car it fetches sale statistics
     * first, so the statistics panel fills before the car details.
     */
    private class CarAdTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int SUCCESS = 1;
        /**
         * Progress codes sent from doInBackground and handled in onProgressUpdate on the UI
         * thread.
         */
        private static final int UPDATE_CAR_INFO = 0;
        private static final int UPDATE_CAR_SALE_STATS = 1;

        String mErrorMessage;
        Map<String, Object> mStatMap;
        ProgressDialog mProgressDialog;
        boolean isCurrentlyFetching = false;

        @Override
        protected void onPreExecute() {
            // Only the notification path shows a spinner, because there the screen has nothing to
            // display until the fetch returns. The dialog can be dismissed by back, but the fetch
            // continues.
            if(fromNotification) {
                isCurrentlyFetching = true;
                mProgressDialog = new ProgressDialog(CarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if(params.length != 1)
                Utils.handleError(CarActivity.this, Utils.Errors.AT_WRONG_ARGS_NUMBER + this.getClass().toString());
            try {
                // Notification path: nothing to refresh yet, so the car and articles are only
                // stored and the UI is built in onPostExecute.
                if(fromNotification) {
                    mCarAd = mNetHelper.getCarInfo(getIntent().getExtras().getInt("carId"));
                    mCarReviews = getCarReviews();
                }
                else {
                    // Owner path: statistics are requested with the id of the car from the extras,
                    // before that car is replaced by the fetched one.
                    if(getIntent().getExtras().getBoolean(IS_MY_CAR, false)){
                        mStatMap = mNetHelper.getSaleStats(mCarAd.getId());
                        publishProgress(UPDATE_CAR_SALE_STATS);
                    }
                    // Re-fetching by the current car's id replaces the parcelled copy; updateUi
                    // then runs on the UI thread while the articles load.
                    mCarAd = mNetHelper.getCarInfo(mCarAd.getId());
                    publishProgress(UPDATE_CAR_INFO);
                    mCarReviews = getCarReviews();
                }

            }
            catch (Exception e) {
                // Any exception ends the whole fetch; work already published, such as statistics,
                // stays on screen.
                return e instanceof CarAffinityNetHelper.NoInternetException? NO_INTERNET: FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(fromNotification){
                mProgressDialog.dismiss();
            }
            if(result == SUCCESS) {
                if(fromNotification) {
                    // A null for-sale flag is treated as still for sale, so only an explicit false
                    // leads to the 'no longer on sale' message; either rejection sends the user to
                    // search and closes this screen.
                    if (mCarAd.isForSale() != null && !mCarAd.isForSale()) {
                        Utils.showToast(CarActivity.this, "L'auto è uscita dalla vendita");
                        startActivity(new Intent(CarActivity.this, SearchCarActivity.class));
                        finish();
                    } else if (!mCarAd.isOnline()) {
                        Utils.showToast(CarActivity.this, "L'annuncio è scaduto");
                        startActivity(new Intent(CarActivity.this, SearchCarActivity.class));
                        finish();
                    } else {
                        // The full setup runs here in the same order as the direct path in
                        // initInterface, followed by updateUi because the car is already the
                        // fetched one.
                        setUpActionBarAndDrawer();
                        setUpViews();
                        setUpAdapters();
                        setUpListeners();
                        updateUi();
                        updateUserReviews();
                    }
                }
                else{
                    // The direct path already applied the car through onProgressUpdate, so only
                    // the articles are left to show.
                    updateUserReviews();
                }
            }
            else if(result == FAIL) {
                Utils.showToast(CarActivity.this, Utils.Errors.GENERIC_ERROR);
                finish();
            }
            else if(result == NO_INTERNET) {
                Utils.showToast(CarActivity.this, "Connettività internet assente.");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            if(values[0] == UPDATE_CAR_INFO){
                updateUi();
            }
            if(values[0] == UPDATE_CAR_SALE_STATS){
                updateSaleStats(mStatMap);
            }

        }

        /**
         * Asks for the first page of at most three articles matching brand and family. If none
         * come back, the family filter is dropped and the search is repeated for the brand only.
         * The map is then kept without its Take entry for the full article list, and includes
         * IdFamily only when the family search found results.
         */
        private List<BlogArticle> getCarReviews() throws Exception {
            HashMap<String, Object> inputMap = new HashMap<>();
            inputMap.put("CodMar", mCarAd.getBrandId());
            inputMap.put("IdFamily", mCarAd.getFamilyId());
            inputMap.put("Page", 1);
            inputMap.put("Take", 3);
            Log.d(TAG, "MAPPA:" + inputMap.toString());
            CarAffinityNetHelper.ListResult<BlogArticle> list = mNetHelper.searchArticle(inputMap);
            if(list == null || list.getList().size() == 0) {
                Log.d(TAG, "solobrand");
                inputMap.remove("IdFamily");
                list = mNetHelper.searchArticle(inputMap);
            }
            inputMap.remove("Take");
            mCarReviewsRequestMap = inputMap;
            return list == null ? null : list.getList();
        }
    }

    /**
     * A confirmed single tap on the pager opens the full-screen gallery with every photo source
     * and the page currently shown.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Intent intent = new Intent();
            intent.setClass(CarActivity.this, GalleryActivity.class);
            String[] urls = new String[mCarPhotos.size()];
            for (int i = 0; i < mCarPhotos.size(); i++){
                urls[i] = mCarPhotos.get(i).getSourceString();
            }
            int curPos = mPager.getCurrentItem();
            intent.putExtra("photos", urls);
            intent.putExtra("curPos", curPos);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Fills each statistic only when its key is present, so absent values keep their layout text,
     * except the suggested price, which falls back to a 'not available' label.
     */
    private void updateSaleStats(Map<String, Object> map){
        if(map.get("EmailReceived")!=null)
            ((TextView)findViewById(R.id.car_ad_tv_stats_email_received))
                    .setText(map.get("EmailReceived").toString());
        if(map.get("CallsReceivedInLast60Days")!=null)
            ((TextView)findViewById(R.id.car_ad_tv_stats_calls_received))
                    .setText(map.get("CallsReceivedInLast60Days").toString());
        if(map.get("SavedInDream")!=null)
            ((TextView)findViewById(R.id.car_ad_tv_stats_interested_users))
                    .setText(map.get("SavedInDream").toString());
        if(map.get("Views")!=null)
            ((TextView)findViewById(R.id.car_ad_tv_stats_view_count))
                    .setText(map.get("Views").toString());
        if(map.get("InfoCarQuote")!=null)
            ((TextView)findViewById(R.id.car_ad_tv_stats_suggested_price))
                    .setText("\u20ac " + map.get("InfoCarQuote").toString());
        else
            ((TextView)findViewById(R.id.car_ad_tv_stats_suggested_price))
                    .setText(R.string.non_disponibile);
        String dateStr = (String) map.get("ForSaleFromUTC");
        if(dateStr!=null) {
            // Keeps the characters between the first six and the last two and reads them as
            // milliseconds; for "/Date(123)/" the substring from 6 to 9 is "123". The result is
            // then formatted as day/month/year.
            dateStr = dateStr.substring(6, dateStr.length() - 2);
            dateStr = new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(dateStr)));
            ((TextView)findViewById(R.id.car_ad_tv_stats_for_sale_from))
                    .setText(dateStr);
        }
    }

    /**
     * Adds one inflated row per article into the header's review container and enables the button
     * that opens the complete list. With no articles the section heading is made invisible, which
     * keeps its space in the layout, and the button is left in its layout state.
     */
    private void updateUserReviews() {
        if(mCarReviews == null || mCarReviews.size() == 0) {
            findViewById(R.id.car_ad_tv_user_reviews_header).setVisibility(View.INVISIBLE);
            return;
        }
        LinearLayout userReviewsContainer = (LinearLayout) mTechInfoListView.findViewById(R.id.car_ad_l_user_reviews);
        for (BlogArticle review: mCarReviews) {
            RelativeLayout reviewRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_row_article, null);
            Utils.fillArticleRow(this, review, reviewRow);
            setUpReviewListener(review, reviewRow);
            userReviewsContainer.addView(reviewRow);
        }
        mTechInfoListView.findViewById(R.id.car_ad_iv_all_reviews).setVisibility(View.VISIBLE);
        mTechInfoListView.findViewById(R.id.car_ad_iv_all_reviews).setClickable(true);
        mTechInfoListView.findViewById(R.id.car_ad_iv_all_reviews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    sendGoogleAnalyticsCurrentScreen("car_search_sheet_article_list");
                    Intent intent = new Intent(CarActivity.this, BlogActivity.class);
                    // Hands over the stored query, which no longer limits the results to three.
                    intent.putExtra("searchMap", mCarReviewsRequestMap);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Each row captures its own article, so a tap opens that article's detail screen.
     */
    private void setUpReviewListener(final BlogArticle review, RelativeLayout reviewRow) {
        reviewRow.setClickable(true);
        reviewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redirectToLoginActivity){
                    Intent intent = new Intent(CarActivity.this, LoginActivity.class);
                    CarActivity.this.startActivity(intent);
                }
                else{
                    sendGoogleAnalyticsCurrentScreen("car_search_sheet_article");
                    Intent intent = new Intent(CarActivity.this, ArticleActivity.class);
                    intent.putExtra("article", review);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Records the call request on the server off the UI thread; the result is not used.
     */
    private class LogPhoneCallTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            mNetHelper.logPhoneCall(mCarAd.getId());
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    /**
     * Records the map request on the server off the UI thread; failures are only logged, and
     * String.valueOf keeps a null message from breaking the log call.
     */
    private class LogGMapsTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            try{
                mNetHelper.logMapRequest(getApplicationContext(), mCarAd.getId());
            } catch (Exception e) {
                Log.e("GMAPLog", String.valueOf(e.getMessage()));
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

}
