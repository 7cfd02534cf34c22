/*
 * Handles sign-up with e-mail and name. The input is checked on the UI thread, then SignUpTask
 * calls signUp on mNetHelper in the background. On success the task reads the token that
 * mNetHelper then holds. With no token, the screen just closes. With a token, the same carAffPrefs
 * keys a login writes are stored. Then either RESULT_OK goes back to a caller, or Home opens as a
 * new task and LocationService starts.
 */
package com.alnoro.caraffinity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.analytics.GoogleAnalyticsConfig;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.LocationService;
import com.alnoro.caraffinity.ui.Utils;

/**
 * Sign up with e-mail and name. The session is stored as a login stores it, then Home opens; when
 * started for LoginActivity.REGISTER_REQ the result goes back instead. Users with an account go
 * on to LoginActivity.
 */
public class RegistrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Utils.setUpActionBarIcon(this, getResources().getDrawable(R.drawable.close_black), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Utils.setActionBarTitle(this, getString(R.string.registrati));
        findViewById(R.id.registration_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.registration_bt_fire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.registration_email)).getText().toString().trim();
                String name = ((EditText) findViewById(R.id.registration_name)).getText().toString().trim();
                // The checks run in order and only the first failure is shown, so an empty e-mail
                // is reported before an invalid one or a missing name.
                if (email.isEmpty()) {
                    Utils.showToast(RegistrationActivity.this, getString(R.string.inserisci_email));
                } else if (!Utils.isEmailValid(email)) {
                    Utils.showToast(RegistrationActivity.this, getString(R.string.inserisci_email_valida));
                } else if (name.isEmpty()) {
                    Utils.showToast(RegistrationActivity.this, getString(R.string.inserisci_nome));
                } else {
                    new SignUpTask().execute(email, name);
                }
            }
        });
    }

    @Override
    String getScreenName() {
        return GoogleAnalyticsConfig.SCREEN_REGISTRATION;
    }

    private class SignUpTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog mProgressDialog;
        private boolean mSuccess;

        @Override
        protected void onPreExecute() {
            // The progress dialog opens on the UI thread before the request and is dismissed in
            // onPostExecute, whatever the outcome.
            mProgressDialog = ProgressDialog.show(RegistrationActivity.this, null, getString(R.string.registrati) + "...");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                mNetHelper.signUp(params[0], params[1]);
                // mSuccess is true only when signUp returned without throwing. The returned string
                // carries the error text otherwise.
                mSuccess = true;
                return null;
            } catch (CarAffinityNetHelper.NoInternetException e) {
                return "Connettività internet assente.";
            } catch (Exception e) {
                // The server's or library's own exception message is shown to the user as is.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            mProgressDialog.dismiss();
            if (!mSuccess) {
                Utils.showToast(RegistrationActivity.this, error);
                return;
            }
            // The token is read from mNetHelper after signUp, so it reflects whatever state signUp
            // left there.
            if (mNetHelper.getToken() == null) {
                // The server took the request but opened no session: the user logs in later.
                Utils.showToast(RegistrationActivity.this, getString(R.string.registrazione_inviata));
                finish();
                return;
            }
            // The same four keys EditProfileActivity removes on logout, so a later logout undoes
            // this session.
            SharedPreferences.Editor prefsEditor = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("userAuthenticated", true);
            prefsEditor.putString("token", mNetHelper.getToken());
            prefsEditor.putInt("user_id", mNetHelper.getUserId());
            prefsEditor.putString("confirmation_code", mNetHelper.getConfirmationCode());
            prefsEditor.apply();
            // getCallingActivity is non-null only when this screen was started for a result. The
            // caller then gets RESULT_OK and decides what follows, instead of Home being opened
            // here.
            if (getCallingActivity() != null) {
                setResult(Activity.RESULT_OK);
            } else {
                Intent intent = new Intent(RegistrationActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Utils.showToast(RegistrationActivity.this, "Benvenuto in CarAffinity!");
                startActivity(intent);
                // LocationService starts only on the Home path. When a caller gets the result,
                // starting it is left to that caller.
                startService(new Intent(RegistrationActivity.this, LocationService.class));
            }
            finish();
        }
    }
}
