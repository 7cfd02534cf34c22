/*
 * The home screen. It wires tiles that open search, the two saved-car lists, the blog, the
 * profile, the user's own cars and notifications, and each tile first sends unauthenticated users
 * to registration. onCreate starts a database task, restores the stored token into mNetHelper and
 * validates the profile, starts push registration when Play services are present, and may request
 * phone-state permission. onResume registers a local broadcast receiver, which onPause
 * unregisters, refreshes the cars-for-sale counter, and for authenticated users fetches the
 * unread-notification count for the badge. Preferences live in the "carAffPrefs" file.
 */
package com.alnoro.caraffinity.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.RegistrationIntentService;
import com.alnoro.caraffinity.services.UpdateDbAsyncTask;
import com.alnoro.caraffinity.ui.Utils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class HomeActivity extends BaseActivity
{
	
	private static final String TAG = "HomeActivity";
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private static final int PHONE_REQUEST_STATE = 1;
	
	/**
	 * Written by UpdateCounterTask on its background thread and read in its onPostExecute.
	 */
	private Integer mCarNumber;
	
	private View notificationBadge;
	private TextView notificationBadgeText;
	private ImageView notificationBadgeImage;
	
	/**
	 * Created in handleGCM during onCreate, so it already exists when onResume registers it.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home);
		
		notificationBadge = findViewById(R.id.notification_badge);
		notificationBadgeText = (TextView)  findViewById(R.id.notification_badge_text);
		notificationBadgeImage  = (ImageView) findViewById(R.id.home_notification);
		// Started on every creation, separately from isDatabaseUpdateRequired.
		new UpdateDbAsyncTask(this, false).execute();
		// Hidden until UpdateCounterTask succeeds and shows it again.
		findViewById(R.id.home_tv_counter).setVisibility(View.GONE);
		mDrawerLayout = Utils.setUpDrawer(this);
		setUpListeners();
		// Sets the token on mNetHelper before GetProfileTask uses it.
		checkForAuthenticatedUser();
		checkForDatabaseUpdate();
		handleGCM();
		
		// The request is made only when permission is missing and the system suggests no
		// rationale; otherwise nothing is asked here.
		if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, PHONE_REQUEST_STATE);
			}
		}
		
		// A count of 0 starts the badge hidden.
		setNotificationBadgeCount(0);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The filter action must match the one the registration broadcast uses, or onReceive never
		// runs.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));

		// Runs on every resume, so the counter refreshes each time the screen returns.
		new UpdateCounterTask().execute();

		if(isAuthenticated(this))
		{
			new GetNotificationsAsyncTask().execute();
		}
	}
	
	@Override
	protected void onPause()
	{
		// Unregistered before super.onPause, pairing with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	String getScreenName()
	{
		return "home";
	}
	
	private void setUpListeners()
	{
		findViewById(R.id.home_cerca_auto_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent searchCarActivityIntent = new Intent(HomeActivity.this, SearchCarActivity.class);
					HomeActivity.this.startActivity(searchCarActivityIntent);
				}
			}
		});
		
		findViewById(R.id.home_auto_che_cerco_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent nextCarsActivityIntent = new Intent(HomeActivity.this, GarageActivity.class);
					// The action selects both the list GarageActivity loads and its title.
					nextCarsActivityIntent.setAction(GarageActivity.ACTION_VIEW_NEXT_CARS);
					HomeActivity.this.startActivity(nextCarsActivityIntent);
				}
			}
		});
		
		findViewById(R.id.home_auto_dei_sogni_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent dreamCarsActivityIntent = new Intent(HomeActivity.this, GarageActivity.class);
					dreamCarsActivityIntent.setAction(GarageActivity.ACTION_VIEW_DREAM_CARS);
					HomeActivity.this.startActivity(dreamCarsActivityIntent);
				}
			}
		});
		
		findViewById(R.id.home_blog_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent blogActivityIntent = new Intent(HomeActivity.this, BlogActivity.class);
					HomeActivity.this.startActivity(blogActivityIntent);

				}
			}
		});

		findViewById(R.id.home_profilo_utente_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent bloggerActivityIntent = new Intent(HomeActivity.this, BloggerActivity.class);
					HomeActivity.this.startActivity(bloggerActivityIntent);
				}
			}
		});
		
		findViewById(R.id.home_mia_auto_rl).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!isAuthenticated(HomeActivity.this))
				{
					launchRegistrationActivity();
				}
				else
				{
					Intent myCarsActivity = new Intent(HomeActivity.this, MyCarsActivity.class);
					HomeActivity.this.startActivity(myCarsActivity);
				}
			}
		});
		
		findViewById(R.id.home_iv_menu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}
	
	private void checkForAuthenticatedUser()
	{
		SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
		
		if(isAuthenticated(this))
		{
			// A missing key yields null, which is passed to mNetHelper as is.
			String token = prefs.getString("token", null);
			mNetHelper.setCurrentToken(token);
			new GetProfileTask().execute();
		}
	}
	
	private void checkForDatabaseUpdate()
	{
		if(isDatabaseUpdateRequired())
		{
		}
	}
	
	/**
	 * Returns true when no time is stored (-1) or the stored time has passed, and in that case
	 * stores the next due time. That makes the check consume the update: two calls in a row in the
	 * same month return true, then false. The due time is the first day of next month at the
	 * current clock time, because only DAY_OF_MONTH is changed: a call at 10:30 mid-month stores
	 * 10:30 on the 1st of next month.
	 */
	public boolean isDatabaseUpdateRequired()
	{
		SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
		Timestamp currTimeStamp = new Timestamp(System.currentTimeMillis());
		long currTimeStampLong = currTimeStamp.getTime();
		/* The next update is scheduled for the first day of the next month */
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
		Date nextmonthFirstDay =  c.getTime();
		long nextupdateTimestampLong = nextmonthFirstDay.getTime();
		// -1 marks a value never stored and always counts as update required; otherwise an
		// update is due once the stored time has passed.
		long savedUpdateTimestampLong = prefs.getLong("databaseUpdate", -1);
		if(savedUpdateTimestampLong == -1 || savedUpdateTimestampLong <= currTimeStampLong)
		{
			// commit writes synchronously, so the new time is saved before true is returned.
			prefs.edit().putLong("databaseUpdate", nextupdateTimestampLong).commit();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void debugMode()
	{
		SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("userAuthenticated", true);
		prefsEditor.putString("token", "DEBUG_TOKEN_PLACEHOLDER");
		prefsEditor.commit();
	}
	
	/**
	 * Checks that the stored session still yields a valid profile email. On an invalid email it
	 * logs out of the Facebook SDK login, clears the preferences and returns FORCE_LOGIN, which
	 * opens LoginActivity.
	 */
	private class GetProfileTask extends AsyncTask<Integer, Integer, Integer>
	{
		
		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;
		private static final int INTERRUPTED = -3;
		private static final int FORCE_LOGIN = -4;
		private static final int UPDATE_CAR_INFO = 0;
		
		ProgressDialog mProgressDialog;
		String mErrorMessage;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling here only cancels the task; the home screen stays open.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					GetProfileTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				String userEmail = mNetHelper.getProfileEmail();
				if(Utils.isEmailValid(userEmail))
				{
					
				}
				else
				{
					/* Invalid profile: log out and force a new login */
					try
					{
						// A failure to log out is ignored, so the preferences are still cleared.
						LoginManager.getInstance().logOut();
					}
					catch(Exception e)
					{}
					
					sendGoogleAnalyticsCurrentScreen("profile_sheet_logout");
					SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// clear removes every key in carAffPrefs, including the token and the
					// databaseUpdate time.
					prefsEditor.clear();
					prefsEditor.apply();
					return FORCE_LOGIN;
				}
				
				// Cancellation is checked only after the network call has returned.
				if(isCancelled())
				{
					return INTERRUPTED;
				}
			}
			catch(Exception exc)
			{
				if(exc instanceof CarAffinityNetHelper.NoInternetException)
				{
					return NO_INTERNET;
				}
				else
				{
					return FAIL;
				}
			}
			
			return SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			mProgressDialog.dismiss();
			// Only FORCE_LOGIN changes anything on screen; every other result just dismisses the
			// spinner.
			if(result == SUCCESS)
			{
			}
			else if(result == NO_INTERNET)
			{
			}
			else if(result == FAIL)
			{
			}
			else if(result == INTERRUPTED)
			{
			}
			else if(result == FORCE_LOGIN)
			{
				Intent loginActivityIntent = new Intent(HomeActivity.this, LoginActivity.class);
				HomeActivity.this.startActivity(loginActivityIntent);
			}
		}
	}
	/**
	 * Fetches the total number of cars for sale and shows it in the counter only on success; a
	 * failure leaves the counter as it was.
	 */
	private class UpdateCounterTask extends AsyncTask<Long, Integer, Integer>
	{
		
		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		
		String mErrorMessage;
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Integer doInBackground(Long... params)
		{
			try
			{
				mCarNumber = mNetHelper.getTotalCarForSales();
			}
			catch (Exception e)
			{
				return FAIL;
			}
			
			return SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			
			if(result == SUCCESS)
			{
				((TextView) findViewById(R.id.home_tv_counter)).setText(Utils.getBulletedString(mCarNumber));
				findViewById(R.id.home_tv_counter).setVisibility(View.VISIBLE);
			}
			else if(result == FAIL)
			{
			}
		}
	}
	private void handleGCM()
	{
		// The receiver only logs whether the "sentTokenToServer" flag is set in carAffPrefs.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				SharedPreferences sharedPreferences = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
				boolean isTokenAccepted = sharedPreferences.getBoolean("sentTokenToServer", false);

				if (isTokenAccepted) 
				{
					Log.d(TAG, "GCM Token inviato");
				}
				else 
				{
					Log.d(TAG, "GCM Token non inviato");
				}
			}
		};

		// The registration service starts only when Play services are available.
		if (checkPlayServices()) 
		{
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}	
	}
	/**
	 * Three outcomes: available returns true; a user-resolvable error shows the Play services
	 * dialog and returns false; any other error logs, finishes this activity and returns false.
	 */
	private boolean checkPlayServices() 
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			if (apiAvailability.isUserResolvableError(resultCode)) 
			{
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} 
			else 
			{
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs RegistrationIntentService.configurePushServices with the application context off the UI
	 * thread.
	 */
	public final class PushConfigurationTask extends AsyncTask<Void,Void,Void> 
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			RegistrationIntentService.configurePushServices(getApplicationContext());
			return null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PHONE_REQUEST_STATE: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {
				}
				return;
			}
		}
	}

	/**
	 * A null count hides the badge and removes the image's click listener. Otherwise the badge
	 * shows only for counts above 0, and the text and click listener are set in every case. For
	 * example, 3 shows "3"; 0 hides the badge but leaves the image clickable.
	 */
	private void setNotificationBadgeCount(Integer pushCount){
		if(notificationBadge != null){

			if(pushCount != null){
				notificationBadge.setVisibility(pushCount > 0 ? View.VISIBLE : View.GONE);
				if(notificationBadgeText != null){
					notificationBadgeText.setText(String.format(Locale.getDefault(), "%d", pushCount));
				}
				if(notificationBadgeImage != null){
					notificationBadgeImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!isAuthenticated(HomeActivity.this))
							{
								launchRegistrationActivity();
							}
							else
							{
								Intent notificationsActivity = new Intent(HomeActivity.this, NotificationsActivity.class);
								HomeActivity.this.startActivity(notificationsActivity);
							}
						}
					});
				}
			}else{
				notificationBadge.setVisibility(View.GONE);
				if(notificationBadgeImage != null){
					notificationBadgeImage.setOnClickListener(null);
				}
			}
		}
	}

	/**
	 * Uses its own CarAffinityNetHelper instance from getInstance rather than the activity's
	 * mNetHelper.
	 */
	class GetNotificationsAsyncTask extends AsyncTask<Void,Void, Integer> {

		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;

		private Integer mCount;

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				CarAffinityNetHelper netHelper = CarAffinityNetHelper.getInstance(getApplicationContext());
				Map<String, ?> unreadNotifications = netHelper.getCountNotifications();

				// A missing key leaves mCount null, which hides the badge. A non-Integer value
				// throws and ends as FAIL.
				mCount = (Integer) unreadNotifications.get("TotNotifications");
			}catch (CarAffinityNetHelper.NoInternetException exc){
				return NO_INTERNET;
			}catch (Exception e) {
				return FAIL;
			}

			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			/* Views can only be updated on the UI thread */
			if(result == SUCCESS){
				setNotificationBadgeCount(mCount);
			}
		}
	}
}
