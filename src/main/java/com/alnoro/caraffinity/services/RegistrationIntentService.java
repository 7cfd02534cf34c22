/*
 * Fetches the device's push token from InstanceID and sends it to the server with
 * CarAffinityNetHelper. configurePushServices records whether that worked in the
 * "sentTokenToServer" flag and then always broadcasts "registrationComplete".
 */
package com.alnoro.caraffinity.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the device's push token and sends it to the server; whether that worked is kept as
 * "sentTokenToServer" in carAffPrefs, and "registrationComplete" is broadcast locally.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context is passed so that nothing holds on to the service after it
        // stops.
        configurePushServices(getApplicationContext());
    }

    /**
     * The call blocks on the network, so it must run off the UI thread, as onHandleIntent's worker
     * thread does. Any exception, whether from getting the token or from sending it, leaves the
     * flag false.
     */
    public static void configurePushServices(Context context) {
        boolean sent;
        try {
            String token = InstanceID.getInstance(context)
                    .getToken(context.getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            CarAffinityNetHelper.getInstance(context).sendGcmToken(token);
            sent = true;
        } catch (Exception e) {
            Log.e(TAG, "push token not sent", e);
            sent = false;
        }
        context.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("sentTokenToServer", sent).apply();
        // The broadcast goes out on success and failure alike; receivers tell the two apart by
        // reading sentTokenToServer.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("registrationComplete"));
    }
}
