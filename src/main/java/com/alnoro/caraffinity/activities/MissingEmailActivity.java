/*
 * Asks the user for an email address that the Facebook login did not provide, in one of two modes
 * set by the intent extras. In result mode, the checked email and any Facebook token are handed
 * back with setResult, and LoginActivity then runs the Facebook login again. In error mode, set by
 * EMAIL_ERROR, ChangeEmailTask sends the email to the backend through mNetHelper and, on success,
 * writes it into the application's login map and opens the home screen. Back is disabled, so the
 * screen closes only through one of these two flows or after a failed update.
 */
package com.alnoro.caraffinity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.alnoro.caraffinity.CarAffinityApplication;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.LocationService;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityButton;

import java.util.HashMap;
import java.util.Map;

public class MissingEmailActivity extends BaseActivity {

    /**
     * Request code that LoginActivity.onActivityResult matches to read EMAIL_RESULT and
     * FACEBOOK_TOKEN from the returned intent.
     */
    public static final int MISSING_EMAIL_REQUEST_CODE = 991;
    public static final String FACEBOOK_TOKEN = "FacebookToken";
    public static final String EMAIL_RESULT = "Email_result";
    /**
     * Extra that switches the screen into error mode, set only by newInstanceForEmailError.
     */
    private static final String EMAIL_ERROR = "email_error";
    private static final String TAG = "MissingEmailActivity";
    private CallbackManager mCallBackManager;
    private String mFacebookToken;
    private String mEditTextDefaultValue;

    private boolean mEmailError = false;
    /**
     * Request body for changeEmail, filled with "Email" and "ConfirmEmail" just before the task
     * starts.
     */
    private Map<String, Object> mUserMap = new HashMap<>();
    private String mEmail;

    public static Intent newInstance(Context context, String facebookToken) {
        Intent missingEmailIntent = new Intent(context, MissingEmailActivity.class);
        missingEmailIntent.putExtra(FACEBOOK_TOKEN, facebookToken);
        return missingEmailIntent;
    }

    public static Intent newInstance(Context context) {
        return new Intent(context, MissingEmailActivity.class);
    }

    public static Intent newInstanceForEmailError(Context context) {
        Intent missingEmailIntent = new Intent(context, MissingEmailActivity.class);
        missingEmailIntent.putExtra(EMAIL_ERROR, true);
        return missingEmailIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_email);

        if (getIntent().hasExtra(FACEBOOK_TOKEN)) {
            mFacebookToken = getIntent().getStringExtra(FACEBOOK_TOKEN);
        }
        // In error mode the submit button takes the accedi label, and its click goes to the server
        // update instead of returning a result.
        if (getIntent().hasExtra(EMAIL_ERROR)) {
            mEmailError = getIntent().getBooleanExtra(EMAIL_ERROR, false);
            ((CarAffinityButton) findViewById(R.id.registration_bt_fire)).setText(R.string.accedi);
        }

        setUpListeners();
    }

    private void setUpListeners() {

        mEditTextDefaultValue = getResources().getString(R.string.obbligatorio);

        findViewById(R.id.registration_bt_fire).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.registration_email)).getText().toString();
                String confirmEmail = ((EditText) findViewById(R.id.registration_confirm_email)).getText().toString();

                // Compares against the "obbligatorio" placeholder text, not against an empty
                // string. An empty field passes this check and is stopped only if isEmailValid
                // rejects it.
                if (email.compareTo(mEditTextDefaultValue) == 0) {
                    Utils.showToast(MissingEmailActivity.this, getString(R.string.inserisci_email));
                } else if (!Utils.isEmailValid(email)) {
                    Utils.showToast(MissingEmailActivity.this, getString(R.string.inserisci_email_valida));
                } else if (!email.equals(confirmEmail)) {
                    Utils.showToast(MissingEmailActivity.this, getString(R.string.inserisci_email_uguali));
                } else if (mEmailError) {

                    mUserMap.put("Email", email);
                    mUserMap.put("ConfirmEmail", email);

                    new ChangeEmailTask().execute();

                } else {

                    Intent intent = new Intent();
                    // The token is copied back only when one was received, so a caller that
                    // started the screen without it gets only the email.
                    if (!TextUtils.isEmpty(mFacebookToken)) {
                        intent.putExtra(FACEBOOK_TOKEN, mFacebookToken);
                    }
                    intent.putExtra(EMAIL_RESULT, email);
                    MissingEmailActivity.this.setResult(Activity.RESULT_OK, intent);
                    MissingEmailActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        //in questa schermata è obbligatorio inserire la mail, non torniamo indietro!
    }

    private class ChangeEmailTask extends AsyncTask<Integer, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int INTERRUPTED = -3;
        private static final int UPDATE_CAR_INFO = 0;
        ProgressDialog mProgressDialog;
        String mErrorMessage;


        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(MissingEmailActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {

                mNetHelper.changeEmail(mUserMap);

                // The request has already run by this point, so a cancel only changes the code
                // returned; AsyncTask then calls onCancelled instead of onPostExecute.
                if (isCancelled()) return INTERRUPTED;


            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) return NO_INTERNET;

                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {

                // Writing the new email into the login map means a later check of that map in
                // LoginActivity sees a valid address.
                CarAffinityApplication.getInstance().getLoginInfoMap().put("Email", mUserMap.get("Email"));

                Utils.showToast(MissingEmailActivity.this, "Profilo aggiornato");

                // Same navigation as LoginActivity.startHomeActivity: clear the task, open Home,
                // then start the location service.
                Intent intent = new Intent(MissingEmailActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Utils.showToast(MissingEmailActivity.this, "Benvenuto in CarAffinity!");
                startActivity(intent);
                startService(new Intent(MissingEmailActivity.this, LocationService.class));

            } else if (result == FAIL) {


                Utils.showToast(MissingEmailActivity.this, Utils.Errors.GENERIC_ERROR);

                // finish still closes the screen after a failure, even though Back is disabled.
                finish();

            } else if (result == NO_INTERNET) {

                Utils.showToast(MissingEmailActivity.this, "Connettività internet assente.");

                finish();
            }
        }
    }
}
