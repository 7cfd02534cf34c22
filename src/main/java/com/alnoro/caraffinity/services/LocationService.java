/*
 * Listens for GPS fixes and sends each fix's latitude and longitude to the server through
 * CarAffinityNetHelper on a background task. onCreate registers the service as its own listener.
 * The service stops itself when GPS is off, when location permission is refused, when the provider
 * is disabled, or when a send task finishes, and onDestroy then unregisters it. Because the task
 * stops the service whatever its result, the service lives only until the first fix has been sent.
 */
package com.alnoro.caraffinity.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.alnoro.caraffinity.network.CarAffinityNetHelper;

public class LocationService extends Service implements LocationListener {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is still started.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // When GPS is off, no listener is registered and the service ends at once.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // Updates come at most every 5000 ms and only after 10 m of movement. A missing
                // location permission raises SecurityException; no updates can arrive, so the
                // service ends.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 5000, 10, this);
            } catch (SecurityException ignored) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service no longer listens once it has ended.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix starts a new task, and the coordinates are copied into it so that the network
        // call runs off the main thread.
        new SendLocationAsyncTask(location.getLatitude(), location.getLongitude()).execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        // Losing the GPS provider ends the service and, through onDestroy, the listener.
        stopSelf();
    }

    /**
     * Sends one coordinate pair. It computes a result code, but onPostExecute ignores that code.
     */
    class SendLocationAsyncTask extends AsyncTask<Void, Void, Integer> {
        private static final int FAIL = -1;
        private static final int SUCCESS = 1;
        private static final int NO_INTERNET = -2;
        double mLat;
        double mLon;

        public SendLocationAsyncTask(double lat, double lon) {
            super();
            mLat = lat;
            mLon = lon;
        }

        @Override
        protected Integer doInBackground(Void... inputs) {
            try {
                // The doubles are narrowed to float before sending, so they keep only about seven
                // significant digits.
                CarAffinityNetHelper.getInstance(getApplicationContext()).updateCap((float) mLat, (float) mLon);
            } catch (Exception ex) {
                // Lack of connectivity is reported apart from every other failure.
                if (ex instanceof CarAffinityNetHelper.NoInternetException) return NO_INTERNET;
                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Success and failure alike stop the service, so the service lives for exactly one
            // send.
            stopSelf();
        }
    }
}
