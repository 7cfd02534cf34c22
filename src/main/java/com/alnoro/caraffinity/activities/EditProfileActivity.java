/*
 * Shows and edits the signed-in user's profile. On create, ProfileTask runs with a null map to
 * load the profile. Save runs it with a map of the seven trimmed form values, built from the
 * parallel FIELD_IDS and FIELD_KEYS arrays. Either way, the User the server returns is written
 * back into the fields. Logout clears the Facebook session, the helper's token and the stored
 * login keys, then starts Home as a fresh task.
 */
package com.alnoro.caraffinity.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.analytics.GoogleAnalyticsConfig;
import com.alnoro.caraffinity.entities.User;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.facebook.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's profile: shown from the server, edited and saved back; and the logout.
 */
public class EditProfileActivity extends BaseActivity {

    /** Form fields and the profile keys they stand for. */
    private static final int[] FIELD_IDS = {R.id.profile_et_name, R.id.profile_et_surname, R.id.profile_et_cap,
            R.id.profile_et_city, R.id.profile_et_province, R.id.profile_et_profession, R.id.profile_et_claim};
    /**
     * Paired with FIELD_IDS by index, so both arrays must keep the same order and length. For
     * example, index 0 puts the profile_et_name text under "Name".
     */
    private static final String[] FIELD_KEYS = {"Name", "Surname", "Cap", "City", "Province", "Profession", "Claim"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Utils.setUpActionBarBack(this, null, getString(R.string.modifica_profilo));
        findViewById(R.id.profile_bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is sent, even an empty one, which goes as "" rather than being left
                // out.
                Map<String, Object> map = new HashMap<>();
                for (int i = 0; i < FIELD_IDS.length; i++) {
                    map.put(FIELD_KEYS[i], ((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim());
                }
                new ProfileTask().execute(map);
            }
        });
        findViewById(R.id.profile_bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        // The cast makes execute pass a one-element array holding null. Without it, params would
        // itself be null and params[0] would throw in doInBackground.
        new ProfileTask().execute((Map<String, Object>) null);
    }

    @Override
    String getScreenName() {
        return GoogleAnalyticsConfig.SCREEN_EDIT_PROFILE;
    }

    private void logout() {
        sendGoogleAnalyticsCurrentScreen(GoogleAnalyticsConfig.SCREEN_PROFILE_LOGOUT);
        LoginManager.getInstance().logOut();
        mNetHelper.invalidateToken();
        // These are the same four keys that RegistrationActivity writes when a session opens.
        getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE).edit().remove("userAuthenticated")
                .remove("token").remove("user_id").remove("confirmation_code").apply();
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task leaves no profile screen behind Home for Back to return to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showProfile(User user) {
        // Values follow the FIELD_IDS order. A null value is shown as an empty field.
        String[] values = {user.getName(), user.getSurname(), user.getCap(), user.getCity(), user.getProvince(),
                user.getProfession(), user.getClaim()};
        for (int i = 0; i < FIELD_IDS.length; i++) {
            ((EditText) findViewById(FIELD_IDS[i])).setText(values[i] == null ? "" : values[i]);
        }
    }

    /** Loads the profile (no argument) or saves the given edits, then shows what the server has. */
    private class ProfileTask extends AsyncTask<Map<String, Object>, Integer, User> {

        private boolean mSaving;
        private String mError;

        @Override
        protected User doInBackground(Map<String, Object>... params) {
            // Set on the background thread and read in onPostExecute; AsyncTask runs that callback
            // after doInBackground returns.
            mSaving = params[0] != null;
            try {
                return mSaving ? mNetHelper.editProfile(params[0]) : mNetHelper.getProfile();
            } catch (CarAffinityNetHelper.NoInternetException e) {
                mError = "Connettività internet assente.";
            } catch (Exception e) {
                mError = Utils.Errors.GENERIC_ERROR;
            }
            // null tells onPostExecute that the call failed and that mError holds the message.
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            if (user == null) {
                Utils.showToast(EditProfileActivity.this, mError);
                return;
            }
            showProfile(user);
            if (mSaving) {
                Utils.showToast(EditProfileActivity.this, "Profilo aggiornato");
            }
        }
    }
}
