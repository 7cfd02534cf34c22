/*
 * Lists the user's friends in a ListView backed by FriendsAdapter over mFriends. FriendsTask
 * fetches the list once, in onCreate, then unpacks the server's flattened map into mFriends and
 * refreshes the adapter. openDialogInvite sends an invitation text through the system share
 * chooser.
 */
package com.alnoro.caraffinity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.FriendsAdapter;
import com.alnoro.caraffinity.analytics.GoogleAnalyticsConfig;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's friends; a tap opens a friend's blogger profile, the first row invites friends.
 */
public class FriendsActivity extends BaseActivity {

    /**
     * The adapter holds this very list, so it is cleared and filled in place and never replaced.
     */
    private final List<Map<String, Object>> mFriends = new ArrayList<>();
    private FriendsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_ad);
        setUpActionBarAndDrawer();
        Utils.setUpActionBar(this, mDrawerLayout, getString(R.string.amici));
        mAdapter = new FriendsAdapter(this, mFriends);
        ListView list = (ListView) findViewById(R.id.list_car_ad_lv);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(mAdapter.getOnFriendClickListener());
        new FriendsTask().execute();
    }

    @Override
    String getScreenName() {
        return GoogleAnalyticsConfig.SCREEN_FRIENDS;
    }

    /** Invites friends by sharing a text with the app's name through any app that sends text. */
    public void openDialogInvite(Activity activity) {
        sendGoogleAnalyticsCurrentScreen(GoogleAnalyticsConfig.SCREEN_FRIENDS_INVITE);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invita_testo));
        // Wrapping the intent in a chooser makes the app picker appear every time, even when the
        // user has a default app for sending text.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invita_amici)));
    }

    private class FriendsTask extends AsyncTask<Void, Integer, Map<String, Object>> {

        private String mError;

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            try {
                return mNetHelper.getFriends();
            } catch (CarAffinityNetHelper.NoInternetException e) {
                mError = "Connettività internet assente.";
            } catch (Exception e) {
                mError = Utils.Errors.GENERIC_ERROR;
            }
            // A null result means failure; mError holds what onPostExecute shows.
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (result == null) {
                Utils.showToast(FriendsActivity.this, mError);
                return;
            }
            // A list answer comes as "0".."n-1" plus "listSize".
            Integer size = Utils.handleJSONNumber(result.get("listSize"));
            mFriends.clear();
            // With listSize 2, the entries under "0" and "1" are added in that order. When
            // listSize is missing or not an integer, size is null and the list is left empty.
            for (int i = 0; size != null && i < size; i++) {
                mFriends.add((Map<String, Object>) result.get(String.valueOf(i)));
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
