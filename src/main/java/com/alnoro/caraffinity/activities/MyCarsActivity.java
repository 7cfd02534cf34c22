/*
 * Builds a web address from the signed-in user's id, token and confirmation code, opens it in the
 * browser, and finishes the activity during onCreate. The address's redirect target is "sellcar"
 * when the launching intent's action equals ACTION_SELL, and "garage" otherwise. The other members
 * make up a three-page pager. A car list is padded with null slots, a page listener updates the
 * action-bar title and analytics screen name, and a background task fetches the garage and passes
 * it to updateUi. updateUi and onClick both use mPager, so setUpViews must have assigned it before
 * either runs.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.CarAdTechInfoAdapter;
import com.alnoro.caraffinity.adapters.MyCarPagerAdapter;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCarsActivity extends BaseActivity implements MyCarPagerAdapter.PositionOnClickListener {

    public static final int INSERT_AUTO = 0;
    private static final String TAG = "MyCarsActivity";
    /**
     * Cars shown by the pager; null entries mark empty slots that still get a page.
     */
    private List<CarAd> mMyCars = new ArrayList<CarAd>();
    private Map<Integer, HashMap<Integer, String>> mPhotosTaken =
            new HashMap<Integer, HashMap<Integer, String>>();
    public MyCarPagerAdapter mMyCarAdapter;
    private ViewPager mPager;
    private CarAdTechInfoAdapter mTechInfoAdapter;
    public static final String ACTION_SELL = "sell";

    /**
     * Literal tokens in the url template in onCreate, each swapped for a real value with
     * String.replace.
     */
    private static final String TOKEN_PLACEHOLDER = "[TOKEN]";
    private static final String ID_PLACEHOLDER = "[ID]";
    private static final String CONFIRMATION_PLACEHOLDER = "[CONFIRMATION]";
    private static final String REDIRECT_PLACEHOLDER = "[REDIRECT]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = null;

        // The action stays null when the intent has none, which makes the redirect fall back to
        // "garage".
        if (this.getIntent().getAction() != null) {
            action = this.getIntent().getAction();
        }

        // The garage is handled by the website: open it in the browser and close this screen
        String url = "https://www.autodealer.example/people/redirectfromapp/?id=[ID]&t=[TOKEN]&c=[CONFIRMATION]&tor=[REDIRECT]";
        // The token and the confirmation code pass through Utils.md5 before they are inserted, and
        // the user id goes in as a decimal string. For example, action "sell" gives tor=sellcar,
        // while a null or any other action gives tor=garage.
        url =
                url.replace(TOKEN_PLACEHOLDER, Utils.md5(mNetHelper.getToken()))
                        .replace(ID_PLACEHOLDER, String.valueOf(mNetHelper.getUserId()))
                        .replace(CONFIRMATION_PLACEHOLDER,
                                Utils.md5(mNetHelper.getConfirmationCode())).replace(REDIRECT_PLACEHOLDER,
                        (action != null && action.equals(MyCarsActivity.ACTION_SELL) ? "sellcar" : "garage"));

        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

        // The layout is set before finish, so the activity has content for the short time it is
        // still alive after the browser intent is sent.
        setContentView(R.layout.activity_my_cars);
        finish();
    }

    @Override
    String getScreenName() {
        return "garage_car";
    }

    @Override
    protected void setUpActionBarAndDrawer() {

        mDrawerLayout = Utils.setUpDrawer(this);
        // The title is mia_auto followed by uno_su_tre, the same text the page listener sets for
        // page 0.
        Utils.setUpActionBar(this, mDrawerLayout, this.getResources()
                .getString(R.string.mia_auto)
                + this.getResources().getString(R.string.uno_su_tre));

    }

    private void setUpAdapters() {

        this.setUpMyCarsEmptyAdapter();

    }

    private void setUpViews() {
        mPager = (ViewPager) this.findViewById(R.id.my_cars_vp);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Pages 0, 1 and 2 each send their own screen name and rewrite the title with the
                // matching page suffix; any other position changes nothing.
                if (position == 0) {
                    sendGoogleAnalyticsCurrentScreen("garage_1");
                    TextView title = (TextView) findViewById(R.id.action_bar_tv_title);
                    title.setText(getResources().getString(R.string.mia_auto)
                            + getResources().getString(R.string.uno_su_tre));

                }

                if (position == 1) {
                    sendGoogleAnalyticsCurrentScreen("garage_2");
                    TextView title = (TextView) findViewById(R.id.action_bar_tv_title);
                    title.setText(getResources().getString(R.string.mia_auto)
                            + getResources().getString(R.string.due_su_tre));
                }

                if (position == 2) {
                    sendGoogleAnalyticsCurrentScreen("garage_3");
                    TextView title = (TextView) findViewById(R.id.action_bar_tv_title);
                    title.setText(getResources().getString(R.string.mia_auto)
                            + getResources().getString(R.string.tre_su_tre));

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Three nulls give the pager three empty pages before any cars arrive.
     */
    private void setUpMyCarsEmptyAdapter() {

        mMyCars.add(null);
        mMyCars.add(null);
        mMyCars.add(null);

    }

    /**
     * A null result leaves both the list and the pager untouched. Otherwise the list is replaced
     * and padded to three, so one car gives [car, null, null] and four cars stay as four. Each
     * call builds a new adapter rather than refreshing the old one.
     */
    private void updateUi(List<CarAd> fetchedCars) {
        if (fetchedCars != null) {
            mMyCars.clear();
            mMyCars.addAll(fetchedCars);
            while (mMyCars.size() < 3) {
                mMyCars.add(null);
            }
            mMyCarAdapter =
                    new MyCarPagerAdapter(getSupportFragmentManager(), mMyCars, this);
            mPager.setAdapter(mMyCarAdapter);
        }
    }

    /**
     * Fetches the garage off the main thread behind a cancellable spinner, then either fills the
     * pager or closes the activity.
     */
    private class MyCarsTask extends AsyncTask<Long, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;

        ProgressDialog mProgressDialog;
        List<CarAd> mFetchedCars;

        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(MyCarsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Caricamento informazioni...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog also cancels the task, with interruption, and closes
                    // the activity.
                    cancel(true);
                    finish();
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Long... params) {

            try {
                mFetchedCars = mNetHelper.getGarage().getMyCars();
            } catch (Exception e) {

                // NoInternetException gets its own code; every other exception becomes FAIL.
                if (e instanceof CarAffinityNetHelper.NoInternetException) return NO_INTERNET;

                return FAIL;
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            // Only SUCCESS touches the pager. Both failure codes show a toast and close the
            // activity.
            if (result == SUCCESS) {
                updateUi(mFetchedCars);
            } else if (result == FAIL) {
                Utils.showToast(MyCarsActivity.this, Utils.Errors.GENERIC_ERROR);
                MyCarsActivity.this.finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(MyCarsActivity.this, "Connettività internet assente.");
                MyCarsActivity.this.finish();
            }
        }
    }

    @Override
    public void onClick(int position) {

        // Positions at or past the list size are ignored. With the list padded to three, positions
        // 0 to 2 always move the pager.
        if (mMyCars.size() > position) {
            mPager.setCurrentItem(position);
        }
    }

}
