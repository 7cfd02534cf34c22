/*
 * Shows the user's saved searches with paging. mCurrentPage, mTotalPages and mLoading are shared
 * between the scroll listener and SavedSearchesTask, all on the UI thread. onResume asks for page
 * 1, which replaces the list. Scrolling to the last row asks for the next page, which is appended,
 * while pages remain and no load is in flight. The action-bar text toggles the adapter's isEdit
 * flag and redraws the rows.
 */
package com.alnoro.caraffinity.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.SavedSearchAdapter;
import com.alnoro.caraffinity.analytics.GoogleAnalyticsConfig;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's saved searches, loaded page by page as the list scrolls and again on every resume.
 * "Modifica" shows the rows' edit, delete and notification controls; "Fatto" hides them.
 */
public class SavedSearchesActivity extends BaseActivity {

    private final List<Map<String, Object>> mSearches = new ArrayList<>();
    private SavedSearchAdapter mAdapter;
    private int mCurrentPage;
    private int mTotalPages;
    /**
     * True from onPreExecute to onPostExecute, so that repeated scroll events do not start the
     * same page twice.
     */
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_ad);
        setUpActionBarAndDrawer();
        Utils.setUpActionBar(this, mDrawerLayout, getString(R.string.ricerche_salvate));

        mAdapter = new SavedSearchAdapter(this, mSearches);
        ListView list = (ListView) findViewById(R.id.list_car_ad_lv);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(mAdapter.getOnSearchClickListener());
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // With 20 rows, first visible row 15 and 5 visible, 15+5 >= 20 reaches the end. If
                // page 1 of 3 is loaded, page 2 is requested. total > 0 keeps an empty list from
                // firing before anything has loaded.
                if (!mLoading && total > 0 && first + visible >= total && mCurrentPage < mTotalPages) {
                    new SavedSearchesTask().execute(mCurrentPage + 1);
                }
            }
        });

        final TextView editToggle = (TextView) findViewById(R.id.action_bar_right_text);
        editToggle.setVisibility(View.VISIBLE);
        editToggle.setText(getString(R.string.modifica));
        editToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter reads isEdit when it binds rows, so the change shows only after
                // notifyDataSetChanged.
                mAdapter.isEdit = !mAdapter.isEdit;
                editToggle.setText(getString(mAdapter.isEdit ? R.string.fatto : R.string.modifica));
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page 1 is loaded on every resume, including the first one right after onCreate, so edits
        // made on other screens show up on return.
        new SavedSearchesTask().execute(1);
    }

    @Override
    String getScreenName() {
        return GoogleAnalyticsConfig.SCREEN_SAVED_SEARCHES;
    }

    private class SavedSearchesTask extends AsyncTask<Integer, Integer, CarAffinityNetHelper.ListResult<Map<String, Object>>> {

        private String mError;

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background call starts, so the scroll check sees it
            // at once.
            mLoading = true;
        }

        @Override
        protected CarAffinityNetHelper.ListResult<Map<String, Object>> doInBackground(Integer... pages) {
            try {
                return mNetHelper.getSavedSearches(pages[0]);
            } catch (CarAffinityNetHelper.NoInternetException e) {
                mError = "Connettività internet assente.";
            } catch (Exception e) {
                mError = Utils.Errors.GENERIC_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CarAffinityNetHelper.ListResult<Map<String, Object>> result) {
            mLoading = false;
            if (result == null) {
                Utils.showToast(SavedSearchesActivity.this, mError);
                return;
            }
            // Page 1 replaces the whole list; any later page is appended to what is already shown.
            if (result.getCurrentPage() == 1) {
                mSearches.clear();
            }
            if (result.getList() != null) {
                mSearches.addAll(result.getList());
            }
            // The page counters come from the server's answer, not from the page that was asked
            // for, and they drive the next scroll check.
            mCurrentPage = result.getCurrentPage();
            mTotalPages = result.getTotalPages();
            mAdapter.notifyDataSetChanged();
            // Shown after any successful load that leaves the list empty, so it appears again on
            // each resume while nothing is saved.
            if (mSearches.isEmpty()) {
                Utils.showToast(SavedSearchesActivity.this, getString(R.string.nessuna_ricerca_salvata));
            }
        }
    }
}
