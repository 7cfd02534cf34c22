package com.alnoro.caraffinity;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's side: Play services are installed and up to date. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return 0; // ConnectionResult.SUCCESS
    }
}
