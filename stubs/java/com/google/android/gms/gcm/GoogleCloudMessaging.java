// Stand-in for the push-token service (GCM, not served): the scope constant the app passes.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
