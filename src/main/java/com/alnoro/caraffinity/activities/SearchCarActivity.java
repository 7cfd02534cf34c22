/*
 * Runs a car-ad search and shows its results page by page, starting from whichever case the intent
 * action selects: an empty form, a saved search run at once, a saved search loaded into the form
 * for editing, or one dealer's ads. The criteria live in mSearchInputMap, which the form fragment
 * reads through getMap and the background tasks send to the network helper. Results pile up in
 * adList, which a CarListFragment displays. SearchCarTask fetches one page per run and onScroll
 * asks for the next page near the end of the list. SavedSearchPreCondTask, SaveSearchTask and
 * DeleteSearchTask load, store and remove a saved search and keep mSavedSearchId in step, where -1
 * means no saved search.
 */
package com.alnoro.caraffinity.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.CarAdAdapter;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.dialogs.MultipleChoiceListDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.fragments.CarListFragment;
import com.alnoro.caraffinity.fragments.SearchFormFragment;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityFormItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the callback target for the search form (launch, save, reset), the result list
 * (reorder, save, delete, edit) and list scrolling. Through FormProxy it hands out its criteria
 * map and local database.
 */
public class SearchCarActivity extends BaseActivity implements Utils.FormProxy, SearchFormFragment.OnSearchLaunchListener, AbsListView.OnScrollListener, CarListFragment.OnReorderListener, CarListFragment.SaveSearchListener {

    private static final String TAG = SearchCarActivity.class.getSimpleName();
    private static final String ONLINE_FROM_DIALOG = "OnlineFromDialog";

    /**
     * Back-stack name used when the result list replaces the form, so Back brings the form back.
     */
    private static final String SEARCH_FORM_STATE = "SearchForm";
    private static final String OPTIONALS_DIALOG = "OptionalsDialog";
    private static final String FUEL_DIALOG = "FuelDialog";
    private static final String GEAR_DIALOG = "GearDialog";
    private static final String TRACTION_DIALOG = "TractionDialog";
    private static final String YEAR_DIALOG = "YearDialog";
    private static final String PRICE_DIALOG = "PriceDialog";
    private static final String CAP_DIALOG = "CapDialog";
    private static final String DISTANCE_DIALOG = "DistanceDialog";
    private static final String MILEAGE_DIALOG = "MileageDialog";
    private static final String COLOR_DIALOG = "ColorDialog";
    private static final String POWER_DIALOG = "PowerDialog";
    private static final String POLLUTION_DIALOG = "PollutionDialog";
    private static final String DOORS_DIALOG = "DoorsDialog";

    /**
     * Keys in mSearchInputMap. Most of them are sent as criteria, while Page and OrderBy control
     * paging and sorting.
     */
    private static final String SEARCH_WILDCARD = "Everything";
    private static final String SEARCH_BRAND_ID = "CodMar";
    private static final String SEARCH_FAMILY_ID = "IdFamily";
    private static final String SEARCH_GEAR = "Gear";
    private static final String SEARCH_TRACTION = "Traction";
    private static final String SEARCH_FUEL = "Fuel";
    private static final String SEARCH_OPTIONAL = "Optional";
    private static final String SEARCH_COLOR = "Color";
    public static final String SEARCH_DEALER_ID = "IdDealer";
    private static final String SEARCH_ONLINE_FROM = "OnlineFrom";
    /**
     * Holds the same key as SEARCH_BRAND_ID. The brand form item is keyed with this constant.
     */
    private static final String SEARCH_ID = "CodMar";
    private static final String SEARCH_PRICE_START = "PriceStart";
    private static final String SEARCH_PRICE_END = "PriceEnd";
    private static final String SEARCH_YEAR_START = "RegistrationYearStart";
    private static final String SEARCH_YEAR_END = "RegistrationYearEnd";
    private static final String SEARCH_CAP = "Cap";
    private static final String SEARCH_DISTANCE = "Distance";
    private static final String SEARCH_MILEAGE_START = "MileageStart";
    private static final String SEARCH_MILEAGE_END = "MileageEnd";
    private static final String SEARCH_POWER_START = "PowerKwStart";
    private static final String SEARCH_POWER_END = "PowerKwEnd";
    private static final String SEARCH_POLLUTION = "";
    private static final String SEARCH_PAGE = "Page";
    private static final String SEARCH_ORDER_BY = "OrderBy";
    public static final int REQ_BRAND_SELECTION = 0;
    public static final int REQ_FAMILY_SELECTION = 1;

    /**
     * Loads a saved search and launches it
     */
    public static final String RETRIEVE_SAVED_SEARCH = "getSavedSearch";
    /**
     * Loads a saved search into the form for editing
     */
    public static final String EDIT_SAVED_SEARCH = "editSavedSearch";
    /**
     * Gets car ads from specific dealer
     */
    public static final String DEALER_CARS = "dealerCars";

    /**
     * Intent extra to pass id search
     */
    public static final String SAVED_SEARCH_ID = "savedSearchId";
    /**
     * Intent extra to pass last run timestamp
     */
    public static final String SAVED_SEARCH_LAST_RUN = "savedSearchLastRun";

    /**
     * Holds the ads of every page fetched so far. It is cleared on a new search or a reorder and
     * grows only when a page succeeds. It is handed to CarListFragment.newInstance on the first
     * page, and later pages are appended here before the fragment is notified.
     */
    private ArrayList<CarAd> adList = new ArrayList<CarAd>();
    /**
     * Criteria and paging keys for the next request. OnSearchLaunch and OnSearchSave replace the
     * whole map, and the saved-search loader merges into it.
     */
    private Map<String, Object> mSearchInputMap = new HashMap<String, Object>();
    /**
     * Page count from the latest response. onScroll fetches another page only while currentPage is
     * lower than this.
     */
    private Integer totalPages = 1;
    /**
     * One-based page that SearchCarTask requests. It is written into the map as Page each time the
     * task runs.
     */
    private Integer currentPage = 1;
    /**
     * Id of the saved search being shown or edited, or -1 for none. It comes from the intent or a
     * save response, and delete or reset set it back to -1.
     */
    private Integer mSavedSearchId = -1;
    /**
     * Last-run time in epoch milliseconds, passed to the saved-search result list. Long.MAX_VALUE
     * stands for an unknown time.
     */
    private Long mSavedSearchLastRunTimeStamp = -1L;
    /**
     * Set while a load task runs. onScroll skips paging while it is set.
     */
    private boolean isCurrentlyFetching = false;
    /**
     * Makes the offline toast show once per run of failed scroll fetches. A fetch that does start
     * clears it again.
     */
    private boolean noInternetAlreadyDisplayed = false;
    private boolean editingSavedSearch = false;
    /**
     * Tells SearchCarTask to reload the existing list fragment instead of building a new one.
     */
    private boolean reorderingLaunched = false;
    /**
     * Set after a new search is first saved. The saved-search result branch then no longer applies
     * and results follow the form branch.
     */
    private boolean justSavedSearch = false;
    private boolean fromNotification = false;
    /**
     * Set when a notification opens a saved search without a signed-in user. Form buttons and
     * drawer clicks then open LoginActivity.
     */
    private boolean redirectToLoginActivity = false;

    /**
     * Last values from onScroll and onScrollStateChanged.
     */
    int currentFirstVisibleItem;
    int currentVisibleItemCount;
    int currentScrollState;
    CarListFragment currentListFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_car);
        setUpActionBarAndDrawer();
        /**
         * Handles saved search
         */
        if (getIntent().getAction() != null && getIntent().getAction().compareTo(SearchCarActivity.RETRIEVE_SAVED_SEARCH) == 0) {
            handleSavedSearch();
        } else if (getIntent().getAction() != null && getIntent().getAction().compareTo(SearchCarActivity.EDIT_SAVED_SEARCH) == 0) {
            handleEditingSaveSearch();
        } else if (getIntent().getAction() != null && getIntent().getAction().compareTo(SearchCarActivity.DEALER_CARS) == 0) {
            handleDealerCars();

        } else {
            /**
             * Handles default behavior: shows an empty search form
             */
            handleNewSearch();
        }
    }
    private void setUpForm() {
        setUpFormKeys();
        setUpFormListeners();
    }

    /**
     * Gives each form item its field key, one of the SEARCH_* constants.
     */
    private void setUpFormKeys() {
        ((CarAffinityFormItem) findViewById(R.id.form_brand)).setFieldKey(SEARCH_ID);
        ((CarAffinityFormItem) findViewById(R.id.form_family)).setFieldKey(SEARCH_FAMILY_ID);
        ((CarAffinityFormItem) findViewById(R.id.form_gear)).setFieldKey(SEARCH_GEAR);
        ((CarAffinityFormItem) findViewById(R.id.form_traction)).setFieldKey(SEARCH_TRACTION);
        ((CarAffinityFormItem) findViewById(R.id.form_fuel)).setFieldKey(SEARCH_FUEL);
        ((CarAffinityFormItem) findViewById(R.id.form_equipment)).setFieldKey(SEARCH_OPTIONAL);
        ((CarAffinityFormItem) findViewById(R.id.form_color)).setFieldKey(SEARCH_COLOR);
        ((CarAffinityFormItem) findViewById(R.id.form_online_from)).setFieldKey(SEARCH_ONLINE_FROM);
    }

    private void setUpFormListeners() {
        Utils.Form.setUpBrandFormItemListener(this);
        Utils.Form.setUpFamilyFormItemListener(this, true);
        SingleChoiceListDialog.Options singleChoiceOptions = new SingleChoiceListDialog.Options(null, getString(R.string.cambio));
        Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this, R.id.form_gear, "gearType", singleChoiceOptions);
        MultipleChoiceListDialog.Options multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.carburante));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_fuel, "fuel", multipleChoiceOptions);
        multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.trazione));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_traction, "traction", multipleChoiceOptions);
        multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.equipaggiamento));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_equipment, "___OPTIONALSGLO___", multipleChoiceOptions);
        multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.cambio));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_gear, "gearType", multipleChoiceOptions);
        multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.online_da));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_online_from, "onlineFrom", multipleChoiceOptions);
        multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.colore_esterno));
        Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_color, "___COLORS___", multipleChoiceOptions);

    }

    /**
     * Reads the sign-in flag from the "carAffPrefs" preferences. It is false when the flag was
     * never stored.
     */
    public boolean isAuthenticated() {
        SharedPreferences sharedPrefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("userAuthenticated", false);
    }

    private void handleNewSearch() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // With null map and null id the form starts empty.
        fragmentTransaction.add(R.id.content_view, SearchFormFragment.newInstance(null, null));
        fragmentTransaction.commit();
    }

    private void handleSavedSearch() {
        mSavedSearchId = getIntent().getIntExtra(SAVED_SEARCH_ID, -1);
        // A missing id is only logged. The loader below still runs with -1.
        if (mSavedSearchId == -1) {
            Log.e(TAG, "Non è stato passato l'id della ricerca salvata");
        }
        mSavedSearchLastRunTimeStamp = getIntent().getLongExtra(SAVED_SEARCH_LAST_RUN, -1L);
        // With no last-run extra the time counts as unknown. A successful load overwrites it with
        // the server value.
        if (mSavedSearchLastRunTimeStamp == -1L) {
            mSavedSearchLastRunTimeStamp = Long.MAX_VALUE;
        }

        // Only the presence of the "notification" extra matters here. Its value is not read.
        if (getIntent().getExtras().get("notification") != null) {
            fromNotification = true;
            if(isAuthenticated()) {
                // A signed-in user goes on with the stored token.
                String token = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE).getString("token", null);
                mNetHelper.setCurrentToken(token);
            } else {
                // Anonymous token; the user is sent to login on any further action
                mNetHelper.setCurrentToken("ANONYMOUS_TOKEN_PLACEHOLDER");
                redirectToLoginActivity = true;
                ((ListView) findViewById(R.id.drawer_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(SearchCarActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        // true makes the loader run the search as soon as the criteria arrive.
        new SavedSearchPreCondTask(true).execute(mSavedSearchId);

    }

    /**
     * Loads the saved criteria into the form without running them. With editingSavedSearch set,
     * later results take the form branch of SearchCarTask.
     */
    private void handleEditingSaveSearch() {
        mSavedSearchId = getIntent().getIntExtra(SAVED_SEARCH_ID, -1);
        editingSavedSearch = true;
        new SavedSearchPreCondTask(false).execute(mSavedSearchId);
    }

    private void handleDealerCars() {
        int dealerId = getIntent().getIntExtra(SEARCH_DEALER_ID, -1);

        // Without a dealer id there is nothing to list, so the activity closes.
        if(dealerId != -1) {
            // SEARCH_DEALER_ID serves both as the intent extra name and as the criteria key.
            mSearchInputMap.put(SEARCH_DEALER_ID, dealerId);
            new SearchCarTask().execute();
        } else {
            Log.e(TAG, "Id dealer necessario");
            finish();
        }
    }


    private void setUpViews() {
    }

    private void setUpListeners() {
        setUpFireSearchListener();
        setUpMoreOptionsListener();
    }

    private void showSearchResults() {
        // Set custom adapter
        CarAdAdapter adapter = new CarAdAdapter(SearchCarActivity.this, adList);
        ListView listView = ((ListView) findViewById(R.id.list_car_ad_lv));
        listView.setAdapter(adapter);
        // Attach item click listener provided by the adapter
        listView.setOnItemClickListener(adapter.getOnCarClickListener());

        // Notify changes to dataset
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setUpActionBarAndDrawer() {
        super.setUpActionBarAndDrawer();
        // Sets the drawer-aware action bar with the search title.
        Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.cerca_auto));

    }

    private void setUpLocalStorage() {
        mLocalDatabase = LocalDatabase.getInstance(this);
    }

    private void setUpFireSearchListener() {
        findViewById(R.id.search_car_bt_fire).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In anonymous notification mode the search button leads to login instead of
                // searching.
                if ( redirectToLoginActivity ) {
                    Intent intent = new Intent(SearchCarActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                new SearchCarTask().execute();
            }
        });
    }

    private void setUpMoreOptionsListener() {
        findViewById(R.id.form_more_options).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( redirectToLoginActivity ) {
                    Intent intent = new Intent(SearchCarActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // Toggles the extra options. Expanding them also scrolls the form to its bottom.
                if (findViewById(R.id.more_options_layout).getVisibility() == View.GONE) {
                    findViewById(R.id.more_options_layout).setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
                    // The scroll is posted from a layout listener so that it runs after the
                    // expanded options have been measured. The listener removes itself, so later
                    // layout passes leave the scroll where the user puts it.
                    sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    });
                } else {
                    findViewById(R.id.more_options_layout).setVisibility(View.GONE);
                }

            }
        });
    }

    /** Called when scroll occurs on list view */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // firstVisibleItem and visibleItemCount are stored even when no fetch follows.
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;

        if (!isCurrentlyFetching) {
            if (currentPage < totalPages) {
                // Fires when the first visible row is within three rows of the last full screen.
                // For example, with 20 items and 5 visible the threshold is 12, so a first visible
                // row of 12 or more starts the next page.
                if (firstVisibleItem >= (totalItemCount - visibleItemCount) - 3) {
                    // The flag and the page count go up before the network check, so the scroll
                    // events that follow skip until this attempt ends.
                    isCurrentlyFetching = true;
                    currentPage++;
                    if (!mNetHelper.isInternetAvailable()) {
                        if (!noInternetAlreadyDisplayed) {
                            Utils.showLongToast(this, "Connettività internet assente.");
                            noInternetAlreadyDisplayed = true;
                        }
                        // Page was not fetched, try it again on next scroll
                        currentPage--;
                        isCurrentlyFetching = false;
                    } else {
                        // The next offline stretch shows its toast again.
                        noInternetAlreadyDisplayed = false;
                        new SearchCarTask().execute();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    /**
     * Hook for a completed scroll on the list view; currently does nothing
     */
    private void isScrollCompleted() {
        if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {
        }
    }

    /**
     * Leaves a results screen by popping the top back-stack entry. With an empty stack it does
     * nothing.
     */
    public void handleDrawerClick() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.popBackStack();
        }

    }

    @Override
    public FragmentActivity getActivity() {
        return SearchCarActivity.this;
    }

    /**
     * Loads a saved search by id and merges its criteria into mSearchInputMap. It then either runs
     * the search or opens the form filled with those criteria.
     */
    private class SavedSearchPreCondTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int NO_RESULTS = 2;
        private static final int NO_INTERNET = -2;
        private static final int FAIL = -1;
        private static final int INTERRUPTED = -3;
        ProgressDialog mProgressDialog;
        List<CarAd> mList;
        String mErrorMessage;

        /**
         * true runs the search at once, false opens the form for editing.
         */
        boolean mLaunchSearch = false;

        SavedSearchPreCondTask(boolean launchSearch) {
            mLaunchSearch = launchSearch;
        }

        @Override
        protected void onPreExecute() {

            // Blocks scroll paging while the criteria load.
            isCurrentlyFetching = true;
            mProgressDialog = new ProgressDialog(SearchCarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Page is written before the merge, so a Page key in the saved criteria would replace
            // it.
            mSearchInputMap.put(SEARCH_PAGE, currentPage);
            try {
                Map<String, Object> outputMap = mNetHelper.savedSearchPreCond(params[0]);
                // The server's last-run date, parsed to epoch milliseconds, replaces whatever the
                // intent supplied.
                mSavedSearchLastRunTimeStamp = Utils.getDateFromSerializedDate(
                        (String) outputMap.get("LastRunDateUTC")).getTime();
                // Saved criteria overwrite any matching keys already in the map.
                mSearchInputMap.putAll((Map<String, Object>) outputMap.get("SearchEngineSerialized"));
                // Set after the merge, so results always come newest first whatever order was
                // saved. The literal equals SEARCH_ORDER_BY.
                mSearchInputMap.put("OrderBy", "morerecent");
            } catch (Exception e) {
                // Only the helper's NoInternetException gets its own code. Any other exception,
                // for example a cast failing on the response, becomes FAIL.
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            isCurrentlyFetching = false;
            if (result == SUCCESS) {
                if (mLaunchSearch) {
                    new SearchCarTask().execute();
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The cast holds while mSearchInputMap is still the HashMap created with the
                    // activity.
                    fragmentTransaction.add(R.id.content_view, SearchFormFragment.newInstance((HashMap<String, Object>) mSearchInputMap, mSavedSearchId));
                    fragmentTransaction.commit();
                }
            } else if (result == FAIL) {
                Utils.showToast(SearchCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(SearchCarActivity.this, "Connettività internet assente.");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ((TextView) findViewById(R.id.action_bar_tv_title)).setText(Utils
                    .getBulletedString(values[0]) + " Risultati");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            isCurrentlyFetching = false;
            // When a saved search was the reason for opening, cancelling closes the activity.
            if (mSavedSearchId != -1) {
                finish();
            }
        }

    }

    /**
     * Fetches page currentPage with the current criteria and prefetches the row photos in the
     * background. On the UI thread it then appends the page to adList and creates, updates or
     * reloads the list fragment.
     */
    private class SearchCarTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int NO_RESULTS = 2;
        private static final int NO_INTERNET = -2;
        private static final int FAIL = -1;
        private static final int INTERRUPTED = -3;
        ProgressDialog mProgressDialog;
        List<CarAd> mList;
        String mErrorMessage;

        @Override
        protected void onPreExecute() {

            isCurrentlyFetching = true;
            mProgressDialog = new ProgressDialog(SearchCarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            // Cancelling the spinner cancels the task with interruption. onCancelled then runs
            // instead of onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    SearchCarTask.this.cancel(true);

                }
            });
            mProgressDialog.setMessage("Ricerca in corso...");
            mProgressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ((TextView) findViewById(R.id.action_bar_tv_title)).setText(Utils
                    .getBulletedString(values[0]) + " Risultati");
            
            
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Page is taken at execution time, so a currentPage already raised by onScroll or
            // reset by a reorder is the one sent.
            mSearchInputMap.put(SEARCH_PAGE, currentPage);
            try {
                CarAffinityNetHelper.ListResult<CarAd> results = mNetHelper.searchCar(mSearchInputMap);
                // Updated on every response so that onScroll knows when the last page has been
                // reached.
                totalPages = results.getTotalPages();
                // An empty page, including one past page 1, shows the no-results dialog and leaves
                // adList unchanged.
                if (results.getList().size() == 0) {
                    return NO_RESULTS;
                } else {
                    // The total count is published only for the first page. onProgressUpdate shows
                    // it in the action bar title.
                    if (currentPage == 1) {
                        publishProgress(results.getTotalElements());
                    }
                }
                // Keep local reference
                mList = results.getList();
                if (isCancelled()) {

                    return INTERRUPTED;

                }
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }
            // Prefetch list row photos
            for (CarAd carAd : mList) {
                if (isCancelled()) {
                    return INTERRUPTED;

                }

                Picasso.with(SearchCarActivity.this).load(carAd.getPhotoAndroidListRow())
                        .fetch();
            }
            if (isCancelled()) {

                return INTERRUPTED;

            } else {
                return SUCCESS;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            isCurrentlyFetching = false;
            if (result == SUCCESS) {
                // Appending happens only on success, so a failed or cancelled page adds nothing.
                adList.addAll(mList);
                // Three branches, one each for dealer listings, a saved search run as-is, and
                // searches from the form. Each one reloads the fragment after a reorder, builds it
                // on page 1 and otherwise only notifies it of the appended rows.
                if (getIntent().getAction() != null && getIntent().getAction().compareTo(SearchCarActivity.DEALER_CARS) == 0) {
                    if(reorderingLaunched) {
                        reorderingLaunched = false;
                        currentListFragment.reloadDataSet();
                    } else {

                        if (currentPage == 1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // Dealer lists have no saved-search mode and no last-run time.
                            currentListFragment = CarListFragment.newInstance(adList, false, -1L, redirectToLoginActivity);
                            fragmentTransaction.add(R.id.content_view, currentListFragment);
                            fragmentTransaction.commit();
                        } else {
                            currentListFragment.notifyDataSetChanged();
                            sendGoogleAnalyticsCurrentScreen("car_search_result_next");
                        }

                    }
                } else if (mSavedSearchId != -1 && !editingSavedSearch && !justSavedSearch) {
                    if(reorderingLaunched) {
                        reorderingLaunched = false;
                        currentListFragment.reloadDataSet();
                    } else {

                        if (currentPage == 1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // true with the last-run time lets the list work with that time.
                            currentListFragment = CarListFragment.newInstance(adList, true, mSavedSearchLastRunTimeStamp, redirectToLoginActivity);
                            fragmentTransaction.add(R.id.content_view, currentListFragment);
                            fragmentTransaction.commit();
                        } else {
                            currentListFragment.notifyDataSetChanged();
                            sendGoogleAnalyticsCurrentScreen("car_search_result_next");
                        }

                    }
                } else {
                    if(reorderingLaunched) {
                        reorderingLaunched = false;
                        currentListFragment.reloadDataSet();
                    } else {

                        if (currentPage == 1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // Pushing the form onto the back stack before replacing it lets Back
                            // return to the filled form.
                            fragmentTransaction.addToBackStack(SEARCH_FORM_STATE);
                            currentListFragment = CarListFragment.newInstance(adList, null, null, redirectToLoginActivity);
                            fragmentTransaction.replace(R.id.content_view, currentListFragment);
                           
                            fragmentTransaction.commit();
                        } else {
                            currentListFragment.notifyDataSetChanged();
                            sendGoogleAnalyticsCurrentScreen("car_search_result_next");
                        }
                    }
                }
            } else if (result == NO_RESULTS) {
                // The image dialog's click handler does nothing.
                ImageDialog imageDialog = ImageDialog.getInstance(R.drawable.nessun_risultato, false, new ImageDialog.ImageDialogListener() {
                    
                    @Override
                    public void onClick() {
                        
                    }
                });
                imageDialog.show(getSupportFragmentManager(), "nocarsDialog");
            } else if (result == FAIL) {
                Utils.showToast(SearchCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(SearchCarActivity.this, "Connettività internet assente.");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Clears the flag so that scrolling can fetch again. Note that mSavedSearchId is also
            // set after a save from the form, so cancelling a later search then closes the
            // activity too.
            isCurrentlyFetching = false;
            if (mSavedSearchId != -1) {
                finish();
            }
        }

    }

    /**
     * Stores the current criteria on the server. With no saved id it creates a new saved search,
     * otherwise it updates the existing one. No spinner is shown.
     */
    private class SaveSearchTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int NO_RESULTS = 2;
        private static final int NO_INTERNET = -2;
        private static final int FAIL = -1;
        private static final int INTERRUPTED = -3;
        ProgressDialog mProgressDialog;
        List<CarAd> mList;
        String mErrorMessage;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                if(mSavedSearchId == -1) {
                    Map<String, Object> output = mNetHelper.saveSearch(mSearchInputMap);
                    // Keeps the new id so the next save becomes an update rather than a second
                    // search.
                    mSavedSearchId = Utils.handleJSONNumber(output.get("IdSavedSearch"));
                    // Routes later results to the form branch of SearchCarTask.
                    justSavedSearch = true;
                } else {
                    mNetHelper.updateSearch(mSearchInputMap, mSavedSearchId);

                }

            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == SUCCESS) {

                ((ImageView) findViewById(R.id.action_bar_iv_first_right_action))
                        .setImageDrawable(getResources().getDrawable(R.drawable.savesearch_active));
                Utils.showToast(SearchCarActivity.this, getString(R.string.ricerca_salvata));

            } else if (result == FAIL) {
                Utils.showToast(SearchCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(SearchCarActivity.this, "Connettività internet assente.");
            }
        }

    }

    /**
     * Deletes the saved search with id mSavedSearchId on the server.
     */
    private class DeleteSearchTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int NO_RESULTS = 2;
        private static final int NO_INTERNET = -2;
        private static final int FAIL = -1;
        private static final int INTERRUPTED = -3;
        ProgressDialog mProgressDialog;
        String mErrorMessage;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... params) {

            try {

                mNetHelper.deleteSearch(mSavedSearchId);


            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == SUCCESS) {
                // Once deleted, the next save creates a new search and the last-run time counts as
                // unknown.
                mSavedSearchId = -1;
                mSavedSearchLastRunTimeStamp = Long.MAX_VALUE;
                Utils.showToast(SearchCarActivity.this, "Ricerca Eliminata");

            } else if (result == FAIL) {
                Utils.showToast(SearchCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(SearchCarActivity.this, "Connettività internet assente.");
            }
        }

    }

    @Override
    public Map<String, Object> getMap() {
        // Returns the same map object held in mSearchInputMap, so changes made by the form go
        // straight into the next request.
        return mSearchInputMap;
    }

    @Override
    public LocalDatabase getDb() {
        return mLocalDatabase;
    }

    @Override
    public void OnSearchLaunch(Map<String, Object> inputMap) {
        // A new search resets paging, drops the old fragment and clears adList. With currentPage
        // at 1, SearchCarTask then builds a fresh list fragment, also after a failed reorder.
        mSearchInputMap = inputMap;
        totalPages = 1;
        currentPage = 1;
        reorderingLaunched = false;
        currentListFragment = null;
        adList.clear();
        new SearchCarTask().execute();
    }

    @Override
    public void OnSearchSave(Map<String, Object> inputMap) {
        mSearchInputMap = inputMap;
        new SaveSearchTask().execute();

    }

    @Override
    public void OnSearchReset() {
        // Forgets the saved id so the next save creates a new search.
        mSavedSearchId = -1;
        justSavedSearch = false;
    }

    @Override
    public void onReorder(Object orderByKey) {
        // An Integer -1 removes OrderBy so the server's default order applies. Any other value,
        // for example "morerecent", is stored as it is.
        if(orderByKey instanceof Integer && ((Integer) orderByKey) == -1) {
            mSearchInputMap.remove(SEARCH_ORDER_BY);
        } else {
            mSearchInputMap.put(SEARCH_ORDER_BY, orderByKey);
        }
        // Paging restarts at 1 in both the map and the counter. totalPages is left as it is until
        // the response replaces it.
        mSearchInputMap.put(SEARCH_PAGE, 1);
        currentPage = 1;
        // Makes SearchCarTask reload the current fragment instead of adding another one.
        reorderingLaunched = true;
        // Cleared before the fetch, so the reloaded list holds only the newly ordered first page.
        adList.clear();
        new SearchCarTask().execute();

    }

    @Override
    public void onSaveSearch() {
        // Gives the dialog the light Holo theme whatever theme the activity uses.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Salva ricerca");
        builder.setMessage(getString(R.string.sei_sicuro));
        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
    
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SaveSearchTask().execute();
                
            }
        });
        // A null listener just closes the dialog.
        builder.setNegativeButton(R.string.no, null);
        
        AlertDialog dialog = builder.create();
        dialog.show();

        
    }

    @Override
    public void onDeleteSearch() {
        new DeleteSearchTask().execute();
    }

    @Override
    public void onEditSearch() {
        // Marks the search as being edited, so its next results follow the form branch of
        // SearchCarTask.
        editingSavedSearch = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces the list with the filled form without a back-stack entry.
        fragmentTransaction.replace(R.id.content_view, SearchFormFragment.newInstance((HashMap<String, Object>) mSearchInputMap, mSavedSearchId));
        fragmentTransaction.commit();
    }
}
