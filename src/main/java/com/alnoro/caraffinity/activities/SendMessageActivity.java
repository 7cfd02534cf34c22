/*
 * Lets the user write and send a message about one car ad, identified by the int id in the
 * starting intent. onCreate reads the id and starts SendMessageInfoTask, which fetches a
 * MessageInfo and, on success, fills in the ad title, the recipient labels and the message text.
 * The send button checks the text and hands it to SendMessageTask, which posts it and then closes
 * the activity with a result code. Both tasks use mCarId and the inherited mNetHelper, and each
 * shows a spinner that the user cannot dismiss while it runs.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.entities.MessageInfo;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityTextView;
import com.alnoro.caraffinity.views.FlowLayout;

public class SendMessageActivity extends BaseActivity {
	/**
	 * Extras key for the car id; a missing key makes Bundle.getInt return 0.
	 */
	public static final String CAR_ID = "carId";
	private int mCarId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		
		setUpActionBarAndDrawer();
		// Read once here; both tasks use this value as the car id for their network calls.
		mCarId = getIntent().getExtras().getInt(CAR_ID);
		
		findViewById(R.id.send_message_bt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = ((EditText)findViewById(R.id.message_et)).getText().toString();
				// Only a trimmed length of 20 or more passes. The untrimmed text is what gets sent.
				if(message.trim().equals("") || message.trim().length()<20){
					Utils.showToast(SendMessageActivity.this, "Devi inserire un messaggio di almeno 20 caratteri");
					return;
				}
				// The message travels as the task's only parameter and is read back as params[0].
				new SendMessageTask().execute(message);
			}
		});
		
		// The fetch starts on creation, before any click; when it succeeds, populateInterface
		// overwrites whatever is in message_et with the fetched text.
		new SendMessageInfoTask().execute();
	}
	
	@Override
	protected void setUpActionBarAndDrawer() {
		// mDrawerLayout must be assigned first because setUpActionBar receives it.
		mDrawerLayout = Utils.setUpDrawer(this);
		Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.contatta_venditore));
	}
	
	/**
	 * Runs the fetch off the UI thread and reports one of three codes, which onPostExecute turns
	 * into a UI update or a toast.
	 */
	private class SendMessageInfoTask extends AsyncTask<String, Integer, Integer>{

		private final static int SUCCESS = 1;
		private final static int FAIL = -1;
		private final static int NO_INTERNET = -2;
		
		ProgressDialog mProgressDialog;
		MessageInfo mMessageInfo;
		String mErrorMessage;
		@Override
		protected void onPreExecute() {
			// The dialog is dismissed at the start of onPostExecute, before the result is checked,
			// so it closes for every result code.
			mProgressDialog = new ProgressDialog(SendMessageActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Caricamento...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Reset before the call so that a failed call leaves it null; only the SUCCESS branch
			// reads it.
			mMessageInfo = null;
			try {
				mMessageInfo = mNetHelper.sendMessageInfo(mCarId);
			}catch(Exception e){
				// Only NoInternetException gets its own code; every other exception, runtime ones
				// included, becomes FAIL.
				if(e instanceof CarAffinityNetHelper.NoInternetException){
					return NO_INTERNET;
				}
				return FAIL;
			}
			return SUCCESS;
		}
		
		 @Override
		protected void onPostExecute(Integer result) {
			 mProgressDialog.dismiss();
			 if(result == SUCCESS){
				 populateInterface(mMessageInfo);
			 } else if(result==FAIL){
				 Utils.showToast(SendMessageActivity.this, Utils.Errors.GENERIC_ERROR);
			 } else if(result==NO_INTERNET){
				 Utils.showToast(SendMessageActivity.this, "Connettività internet assente.");
			 }
		}
	}
	
	/**
	 * Rebuilds the recipient row as two labels: the messageTo string, then the dealer name in
	 * upper case followed by a colon, so name "A" and surname "B" show "A B:".
	 */
	public void populateInterface(MessageInfo messageInfo){
		((TextView)findViewById(R.id.announce_title)).setText(messageInfo.getCarAd().getCarName());
		
		FlowLayout container = (FlowLayout) findViewById(R.id.destination_container);
		// Clears earlier labels so that a second call does not add the pair again.
		container.removeAllViewsInLayout();
		
		int verticalPadding = this.getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_vert);
		int horizontalPadding = this.getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_vert);
		int horizontalSpacing = this.getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_vert);
		int verticalSpacing = this.getResources().getDimensionPixelSize(R.dimen.optional_text_view_padding_vert);
		
		CarAffinityTextView tv = new CarAffinityTextView(this);
		tv.setText(getResources().getString(R.string.messageTo));
		tv.setTextColor(getResources().getColor(R.color.light_blue));
		tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		tv.setLayoutParams(new FlowLayout.LayoutParams(horizontalSpacing, verticalSpacing));
		tv.setTextSize(16);
		tv.setCarAffinityFont(this, "fonts/TitilliumWeb-Regular.ttf");
		container.addView(tv);
		
		tv = new CarAffinityTextView(this);
		tv.setText(getDealerNameToShow(messageInfo.getCarAd()).toUpperCase()+":");
		tv.setTextColor(getResources().getColor(R.color.light_blue));
		tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		tv.setLayoutParams(new FlowLayout.LayoutParams(horizontalSpacing, verticalSpacing));
		// Bold is set only on the dealer label, which sets it apart from the plain messageTo
		// label.
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(16);
		tv.setCarAffinityFont(this, "fonts/TitilliumWeb-Regular.ttf");
		container.addView(tv);
		
		((EditText)findViewById(R.id.message_et)).setText(messageInfo.getMessageContent().getMessage());
		findViewById(R.id.announce_icon).setVisibility(View.GONE);
	}
	
	/**
	 * Joins the non-empty parts with one space: name only gives the name, surname only gives the
	 * surname with no leading space, and neither gives "", which then shows as ":" alone.
	 */
	private String getDealerNameToShow(CarAd carAd){
		String toReturn = "";
		if(!TextUtils.isEmpty(carAd.getDealerName())){
			toReturn = carAd.getDealerName();
		}
		if(!TextUtils.isEmpty(carAd.getDealerSurname())){
			if(!TextUtils.isEmpty(toReturn)){
				toReturn+=" ";
			}
			toReturn+=carAd.getDealerSurname();
		}
		return toReturn;
	}
	
	/**
	 * Posts the typed message for mCarId and closes the activity whatever the outcome.
	 */
	private class SendMessageTask extends AsyncTask<String, Integer, Integer>{
		private final static int SUCCESS = 1;
		private final static int FAIL = -1;
		private final static int NO_INTERNET = -2;
		
		ProgressDialog mProgressDialog;
		String mErrorMessage;
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(SendMessageActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Invio messaggio...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try{
				// params[0] is the untrimmed text that passed the length check in onClick.
				mNetHelper.sendMessage(mCarId, params[0]);
			}catch(Exception e){
				if(e instanceof CarAffinityNetHelper.NoInternetException){
					return NO_INTERNET;
				}
				return FAIL;
			}
			return  SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// The caller sees RESULT_OK only after a successful send.
			int resultCode = RESULT_CANCELED;
			if(result == SUCCESS){
				resultCode = RESULT_OK;
				Utils.showToast(SendMessageActivity.this, "Messaggio inviato correttamente");
			} else if(result == FAIL){
				Utils.showToast(SendMessageActivity.this, Utils.Errors.GENERIC_ERROR);
			} else if(result == NO_INTERNET){
				Utils.showToast(SendMessageActivity.this, "Connettivit\u00e0 internet assente.");
			}
			
			// setResult and finish run after every branch, so the activity also closes after a
			// failed send.
			setResult(resultCode);
			finish();
		}
	}
}
