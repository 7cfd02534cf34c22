/*
 * Common base for the app's screens. onCreate gets LocalDatabase and CarAffinityNetHelper through
 * their getInstance methods, sets up an analytics tracker, reports the screen named by the
 * subclass's getScreenName and installs a process-wide handler for uncaught exceptions. That
 * handler restarts HomeActivity in a new task with a flag and the stack trace, then ends the
 * process; any activity later started with that flag logs the trace and shows a generic error
 * toast. Sign-in state is a boolean in the carAffPrefs preferences: isAuthenticated reads it, and
 * setUpActionBarAndDrawer uses it to send guests to LoginActivity.
 */
package com.alnoro.caraffinity.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;

public abstract class BaseActivity extends FragmentActivity {

    CarAffinityNetHelper mNetHelper;
    LocalDatabase mLocalDatabase;
    GoogleAnalytics mAnalytics;
    DrawerLayout mDrawerLayout;
    Tracker mTracker;

    public static final String UNCAUGHT_EXCEPTION = "UNCAUGHT EXCEPTION";
    public static final String EX = "EXCEPTION";

    private static Thread.UncaughtExceptionHandler mDefaultUEH;

    /**
     * Subclasses call this first, since it sets mNetHelper and mTracker before they are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalDatabase = LocalDatabase.getInstance(getApplicationContext());
        mNetHelper = CarAffinityNetHelper.getInstance(getApplicationContext());
        initGoogleAnalytics();
        sendGoogleAnalyticsCurrentScreen(getScreenName());
        handleUncaughtExceptions();
    }

    private void initGoogleAnalytics() {
        mAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
        mTracker = mAnalytics.newTracker("UA-XXXXXXXX-X");
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * A null name sends nothing.
     */
    public void sendGoogleAnalyticsCurrentScreen(String screenName) {
        if (screenName != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Subclasses override this with their analytics screen name; the null default means no screen
     * view is sent.
     */
    String getScreenName() {
        return null;
    }
    /**
     * Returns false when the flag has never been stored.
     */
    public static boolean isAuthenticated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("userAuthenticated", false);
    }

    public void launchRegistrationActivity(){
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivity(intent);
    }

    private void handleUncaughtExceptions() {
        if (getIntent().getExtras() != null) {
            boolean uncaughtException = getIntent().getExtras().getBoolean(UNCAUGHT_EXCEPTION, false);
            if(uncaughtException) {
                String ex = getIntent().getExtras().getString(EX);
                Log.e(this.getClass().getName(), "UncaughtException" + (ex != null ? "\n" + ex : ""));
                Utils.showToast(this, Utils.Errors.GENERIC_ERROR);
            }
        }
        // Each onCreate replaces the default handler, so the handler of the most recently created
        // activity is the one in effect. NEW_TASK with CLEAR_TASK starts HomeActivity on a cleared
        // task, and killProcess then ends the crashed process; System.exit runs only if the
        // process is still alive after that.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Intent intent = new Intent(BaseActivity.this, HomeActivity.class);
                intent.putExtra(UNCAUGHT_EXCEPTION, true);
                intent.putExtra(EX, Log.getStackTraceString(ex));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    public LocalDatabase getLocalDatabase() {
        return mLocalDatabase;
    }

    /**
     * For guests, every drawer item opens LoginActivity; for signed-in users the list keeps
     * whatever click handling Utils.setUpDrawer set.
     */
    protected void setUpActionBarAndDrawer(){
        mDrawerLayout = Utils.setUpDrawer(this);

        if(!isAuthenticated(this)) {
            ((ListView) findViewById(R.id.drawer_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
