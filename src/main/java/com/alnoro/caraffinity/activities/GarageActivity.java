/*
 * Lists the user's saved cars of one of two kinds, chosen by the intent action ("D" or "N").
 * SavedCarsTask loads them through mNetHelper, inherited from BaseActivity, and appends them to
 * mCarList, the same list the adapter shows. RemoveCarTask deletes a car by id when the adapter
 * reports a delete. The action-bar text toggles edit mode, opening or closing all adapter items.
 * The intent must carry an action, because the title is chosen with equals on it.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.RemovableCarAdAdapter;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityTextView;

import java.util.ArrayList;
import java.util.List;

public class GarageActivity extends BaseActivity
{
	
	/**
	 * Intent action values. Any other action gets the second title, and SavedCarsTask ends it as
	 * NO_CARS because neither branch loads a list.
	 */
	public static final String ACTION_VIEW_DREAM_CARS = "D";
	public static final String ACTION_VIEW_NEXT_CARS = "N";
	
	private RemovableCarAdAdapter mAdapter;
	private List<CarAd> mCarList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_ad);
		
		/* Set up the action bar and load the list of saved cars */
		setUpActionBarAndDrawer();
		// Must run before the task starts, since onPostExecute adds to mCarList and notifies
		// mAdapter.
		setUpLists();
		new SavedCarsTask().execute(getIntent().getAction());
	}
	
	@Override
	protected void setUpActionBarAndDrawer()
	{
		/* Set up the drawer toggle and the action bar */
		mDrawerLayout = Utils.setUpDrawer(this);
		int actionBarTitleResource = getIntent().getAction().equals(ACTION_VIEW_DREAM_CARS) ? R.string.auto_che_sogno : R.string.auto_che_cerco;
		Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(actionBarTitleResource));
		
		/* Set up the action bar right text */
		findViewById(R.id.action_bar_right_text).setVisibility(View.VISIBLE);
		((CarAffinityTextView) findViewById(R.id.action_bar_right_text)).setText(getString(R.string.modifica));
		findViewById(R.id.action_bar_right_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try
				{
					// isEdit holds the current mode, and the label shows the next action:
					// "modifica" while items are closed, "fatto" while they are open.
					if(mAdapter.isEdit)
					{
						((CarAffinityTextView)findViewById(R.id.action_bar_right_text)).setText(getString(R.string.modifica));
						mAdapter.closeAllItems();
						mAdapter.isEdit = false;
					}
					else
					{
						((CarAffinityTextView)findViewById(R.id.action_bar_right_text)).setText(getString(R.string.fatto));
						mAdapter.openAllItems();
						mAdapter.isEdit = true;
						
					}
				}
				catch (Exception e){}
			}
		});
		

	}
	
	private void setUpLists()
	{
		/* Set up the RemovableCarAdAdapter to allow the user to easily delete cars from the list */
		mCarList = new ArrayList<CarAd>();
		// The adapter receives this same list instance, so the addAll in SavedCarsTask becomes
		// visible after notifyDataSetChanged.
		mAdapter = new RemovableCarAdAdapter(this, mCarList, new RemovableCarAdAdapter.OnDeleteListener()
		{
			@Override
			public void onDelete(int position)
			{
				// The position is resolved to the car's id before the task starts; only that id is
				// passed on, and mCarList is not changed here.
				new RemoveCarTask().execute(mCarList.get(position).getId());
			}
		});
		ListView adList = (ListView) findViewById(R.id.list_car_ad_lv);
		adList.setAdapter(mAdapter);
	}
	
	/**
	 * Loads the list named by the single action argument and reports one of four result codes to
	 * onPostExecute on the UI thread.
	 */
	private class SavedCarsTask extends AsyncTask<String, Integer, Integer>
	{
		
		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;
		private static final int NO_CARS = 2;
		
		ProgressDialog mProgressDialog;
		List<CarAd> mList;
		String mErrorMessage;
		String mNoCarsMessage;
		private int noCarsImgRes;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(GarageActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Caricamento informazioni...");
			// Cancelling the spinner cancels the task and closes the activity.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					SavedCarsTask.this.cancel(true);
					finish();
				}
			});
			mProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			if(params.length != 1)
			{
				Utils.handleError(GarageActivity.this, Utils.Errors.AT_WRONG_ARGS_NUMBER + this.getClass().toString());
			}
			
			try
			{
				// compareTo equal to 0 means the strings are equal. Each branch also sets the
				// message and image used later if the list comes back null.
				if(params[0].compareTo(ACTION_VIEW_DREAM_CARS) == 0)
				{
					sendGoogleAnalyticsCurrentScreen("car_dream_list_sheet");
					mNoCarsMessage = "La tua lista auto che sogno e' vuota";
					noCarsImgRes = R.drawable.auto_che_sogno;
					mList = mNetHelper.getDreamCars();
				}
				else if(params[0].compareTo(ACTION_VIEW_NEXT_CARS) == 0)
				{
					sendGoogleAnalyticsCurrentScreen("car_next_list");
					mNoCarsMessage = "La tua lista auto che cerco e' vuota";
					noCarsImgRes = R.drawable.auto_che_cerco;
					mList = mNetHelper.getNextCars();
				}
				// Only a null list counts as NO_CARS; an empty, non-null list returns SUCCESS and
				// shows an empty list.
				if(mList == null)
				{
					return NO_CARS;
				}
			}
			catch (Exception e)
			{
				// A NoInternetException gets its own code; any other exception maps to FAIL.
				if(e instanceof CarAffinityNetHelper.NoInternetException)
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
			// The Integer result is unboxed for these comparisons against the int constants.
			if(result == SUCCESS)
			{
				mCarList.addAll(mList);
				mAdapter.notifyDataSetChanged();
			}
			else if(result == NO_CARS)
			{
				// The dialog's click, cancel and dismiss paths all finish the activity, so it
				// closes however the dialog is left.
				ImageDialog imageDialog = ImageDialog.getInstance(noCarsImgRes, true, new ImageDialog.ImageDialogListener ()
				{
					@Override
					public void onClick()
					{
						finish();
					}
				});
				imageDialog.show(getSupportFragmentManager(), "nocarsDialog");
				
				imageDialog.setCancelTarget(new DialogInterface(){

					@Override
					public void cancel() 
					{
						
						finish();
					}
					@Override
					public void dismiss() 
					{
						finish();
					}
					
				});
				
				Utils.showToast(GarageActivity.this, mNoCarsMessage);
			}
			else if(result == FAIL)
			{
				Utils.showToast(GarageActivity.this, Utils.Errors.GENERIC_ERROR);
				finish();
			}
			else if(result == NO_INTERNET)
			{
				// Both error outcomes show a toast and then close the activity.
				Utils.showToast(GarageActivity.this, "Connettivit\u00e0 internet assente.");
				finish();
			}
		}
	}
	
	/**
	 * Deletes one saved car, by id, on the server. It shows no spinner and returns SUCCESS or
	 * FAIL.
	 */
	private class RemoveCarTask extends AsyncTask<Integer, Integer, Integer>
	{
		
		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_CARS = 2;
		
		ProgressDialog mProgressDialog;
		String mErrorMessage;
		String mNoCarsMessage;
		private int noCarsImgRes;
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			if(params.length != 1)
			{
				Utils.handleError(GarageActivity.this, Utils.Errors.AT_WRONG_ARGS_NUMBER + this.getClass().toString());
			}
			
			try
			{
				// Any exception from the delete becomes FAIL.
				mNetHelper.deleteSavedCar(params[0]);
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
			
			// Success only shows a toast; failure also finishes the activity.
			if(result == SUCCESS)
			{
				Utils.showToast(GarageActivity.this, "Auto rimossa");
			}
			else if(result == FAIL)
			{
				Utils.showToast(GarageActivity.this, Utils.Errors.GENERIC_ERROR);
				finish();
			}
		}
	}
}
