/*
 * Signs the user in either with email and password or through Facebook, then saves the session and
 * opens the home screen. The password form starts LoginTask and the Facebook button callback
 * starts LoginWithFbTask. Both tasks call the shared mNetHelper off the main thread, write the
 * token, user id and confirmation code to the "carAffPrefs" preferences, and then go to
 * startHomeActivity. The Facebook path opens MissingEmailActivity instead when the app's login map
 * has no valid email. When that screen returns a result under its request code, onActivityResult
 * runs the Facebook login again with the email the user typed.
 */
package com.alnoro.caraffinity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.alnoro.caraffinity.CarAffinityApplication;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.services.LocationService;
import com.alnoro.caraffinity.ui.Utils;

import java.util.Map;

public class LoginActivity extends BaseActivity {

    /**
     * Request code for the registration screen; an OK result under this code sends the user
     * straight to the home screen.
     */
    public static final int REGISTER_REQ = 0;
    private static final String TAG = "LoginActivity";
    private CallbackManager mCallBackManager;
    private String mEditTextDefaultValue;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The missing-email result is handled here alone and is not passed to super or to the
        // Facebook callback manager. Every other result goes to both, which is how the
        // LoginButton's result reaches the callback registered in setUpLoginWithFb.
        if (requestCode == MissingEmailActivity.MISSING_EMAIL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String email = data.getStringExtra(MissingEmailActivity.EMAIL_RESULT);
                String facebookToken = data.getStringExtra(MissingEmailActivity.FACEBOOK_TOKEN);

                // Passing two arguments makes doInBackground call the token-plus-email overload of
                // loginWithFb.
                new LoginWithFbTask().execute(facebookToken, email);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            mCallBackManager.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REGISTER_REQ && resultCode == Activity.RESULT_OK) {
                startHomeActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before setContentView because the inflated layout contains the
        // Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);

        setUpActionBarAndDrawer();
        setUpListeners();
        setUpLoginWithFb();
    }

    @Override
    String getScreenName() {
        return "login";
    }

    @Override
    protected void setUpActionBarAndDrawer() {
        // The close icon opens the home screen and finishes this activity, so Back does not return
        // to the login form.
        Utils.setUpActionBarIcon(this, getResources().getDrawable(R.drawable.close_black), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setUpListeners() {

        TextView forgottenPassword = (TextView) findViewById(R.id.login_pwd_forgotten);
        forgottenPassword.setMovementMethod(LinkMovementMethod.getInstance());

        mEditTextDefaultValue = getResources().getString(R.string.obbligatorio);

        findViewById(R.id.login_bt_fire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.login_et_email)).getText().toString();
                String pwd = ((EditText) findViewById(R.id.login_et_password)).getText().toString();

                if (email != null && !email.trim().equals("")) {
                    if (!Utils.isEmailValid(email)) {
                        Utils.showToast(LoginActivity.this, getString(R.string.inserisci_email_valida));
                    } else if (pwd != null && !pwd.trim().equals("")) {
                        new LoginTask().execute(email, pwd);
                    } else {
                        Utils.showToast(LoginActivity.this, getString(R.string.inserisci_password));
                    }

                } else {
                    Utils.showToast(LoginActivity.this, getString(R.string.inserisci_email));
                }
            }
        });


    }

    private void startHomeActivity() {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // Clearing the task makes Home the only activity, so Back cannot reach the login screen
        // again. The location service is started after each successful login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.showToast(this, "Benvenuto in CarAffinity!");
        startActivity(intent);
        startService(new Intent(LoginActivity.this, LocationService.class));
    }

    private void setUpLoginWithFb() {
        // Create a callbackmanager to handle the login responses.
        mCallBackManager = CallbackManager.Factory.create();
        // Logging out first drops any earlier Facebook session, so the button always starts a
        // fresh login and the token read in onSuccess comes from it.
        LoginManager.getInstance().logOut();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

        loginButton.setReadPermissions("user_friends", "email", "user_birthday", "public_profile");

        loginButton.registerCallback(mCallBackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is read from the SDK's current session rather than from loginResult
                // and is passed alone, which selects the one-argument overload.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                new LoginWithFbTask().execute(accessToken.getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Crashlytics.getInstance().core.logException(e);
                Utils.showToast(LoginActivity.this, "Qualcosa è andato storto.");
            }
        });
    }

    /**
     * Runs the Facebook login against the app's backend and returns SUCCESS, FAIL or NO_INTERNET
     * to onPostExecute. mErrorMessage holds the exception text for the FAIL toast.
     */
    private class LoginWithFbTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;
        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Autenticazione con Facebook...");
            // Cancelling the spinner cancels the task and also logs out of Facebook, so an
            // abandoned attempt leaves no session behind.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    LoginManager.getInstance().logOut();
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            int userRegistered = -1;
            try {

                // One element is the token alone, from the button callback; two elements are the
                // token and an email, from the missing-email result.
                if (params.length > 1) {
                    userRegistered = mNetHelper.loginWithFb(params[0], params[1]);
                } else {
                    userRegistered = mNetHelper.loginWithFb(params[0]);
                }
                // The analytics screen name tells a first-time Facebook sign-up apart from a
                // returning user, based on the value loginWithFb returns.
                if (userRegistered == CarAffinityNetHelper.FB_NEW_USER) {
                    mTracker.setScreenName("registration_fb");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    mTracker.setScreenName("login_fb");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    mErrorMessage = e.getMessage();
                    return NO_INTERNET;
                }
                mErrorMessage = e.getMessage();
                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                // The session values are read back from mNetHelper, which the login call filled in
                // on the background thread.
                SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("userAuthenticated", true);
                prefsEditor.putString("token", mNetHelper.getToken());
                prefsEditor.putInt("user_id", mNetHelper.getUserId());
                prefsEditor.putString("confirmation_code", mNetHelper.getConfirmationCode());
                prefsEditor.apply();
                // A successful Facebook login still needs a valid email in the application's login
                // map. If the key is absent or the value is invalid, MissingEmailActivity opens in
                // error mode. If the map is null, the session is saved but no new screen opens.
                Map<String, Object> loginMap = CarAffinityApplication.getInstance().getLoginInfoMap();
                if (loginMap != null) {
                    if (loginMap.containsKey("Email")) {
                        if (!Utils.isEmailValid((String) loginMap.get("Email"))) {
                            Intent intent = MissingEmailActivity.newInstanceForEmailError(LoginActivity.this);
                            startActivity(intent);
                        } else {
                            // This second apply has no new edits to write, because the values were
                            // already applied above.
                            prefsEditor.apply();
                            startHomeActivity();
                        }
                    } else {
                        Intent intent = MissingEmailActivity.newInstanceForEmailError(LoginActivity.this);
                        startActivity(intent);
                    }
                }

            } else if (result == FAIL) {
                Utils.showToast(LoginActivity.this, mErrorMessage);
            } else if (result == NO_INTERNET) {
                Utils.showToast(LoginActivity.this, "Connettività internet assente.");
            }
        }
    }

    /**
     * Runs the email-and-password login in the background and returns SUCCESS, FAIL or
     * NO_INTERNET.
     */
    private class LoginTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;
        String mErrorMessage;
        String email;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Autenticazione...");
            mProgressDialog.setCancelable(true);
            // This listener also fires for the dismiss in onPostExecute, and cancel on an already
            // finished AsyncTask has no effect. A Back press during the request cancels the
            // dialog, which dismisses it and so cancels the task.
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                email = params[0];
                mNetHelper.login(params[0], params[1]);
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    // No message is stored here because onPostExecute shows a fixed no-connection
                    // text for this code.
                    return NO_INTERNET;
                }
                mErrorMessage = e.getMessage();
                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                SharedPreferences prefs = getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("userAuthenticated", true);
                prefsEditor.putString("token", mNetHelper.getToken());
                prefsEditor.putInt("user_id", mNetHelper.getUserId());
                prefsEditor.putString("confirmation_code", mNetHelper.getConfirmationCode());
                prefsEditor.apply();
                // Unlike the Facebook path, this goes home without checking the login map for an
                // email.
                startHomeActivity();
            } else if (result == FAIL) {
                Utils.showToast(LoginActivity.this, mErrorMessage);
            } else if (result == NO_INTERNET) {
                Utils.showToast(LoginActivity.this, "Connettività internet assente.");
            }
        }
    }
}
