/*
 * Asks for a text value and can fill it in with a cap looked up from the device position.
 * getInstance stores the default text, title and listener. The location icon either asks for
 * fine-location permission or calls updateLocation. updateLocation reads coordinates through
 * GPSTracker and starts SendLocationAsyncTask. That task asks CarAffinityNetHelper.updateCap and
 * writes the returned "Cap" into the field. OK or Cancel hands the dialog to the listener, which
 * reads the text through getEditTextText.
 */
package com.alnoro.caraffinity.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.GPSTracker;
import com.alnoro.caraffinity.ui.Utils;

import java.util.Map;

public class EditTextDialog extends DialogFragment {
    private EditText mEditText;
    private String mTitle;
    private String mDefaultText;
    private EditTextDialogListener mListener;
    public static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The request goes through the activity, so the grant result reaches the activity's callback
     * with this code, not this fragment.
     */
    public static final int REQUEST_PERMISSION = 1;
    /**
     * These start values are replaced by getLatLon before updateLocation reads them.
     */
    double lat = 45.116177, lon = 7.742615;


    public interface EditTextDialogListener {
        void onDialogPositiveClick(EditTextDialog dialog);

        void onDialogNegativeClick(EditTextDialog dialog);
    }

    public static EditTextDialog getInstance(String defaultText, String title, EditTextDialogListener listener) {
        EditTextDialog dialogFragment = new EditTextDialog();
        dialogFragment.mListener = listener;
        dialogFragment.mTitle = title;
        dialogFragment.mDefaultText = defaultText;

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_position, null);
        mEditText = (EditText) dialoglayout.findViewById(R.id.dialog_et);
        TextView textCap = (TextView)dialoglayout.findViewById(R.id.dialog_title);

        textCap.setText(mTitle);
        ImageView myLocation = (ImageView)dialoglayout.findViewById(R.id.myLocation);
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the grant, a tap only requests it; the position is read only on a later
                // tap once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), LOCATION_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), LOCATION_PERMISSION)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{LOCATION_PERMISSION}, REQUEST_PERMISSION);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{LOCATION_PERMISSION}, REQUEST_PERMISSION);
                    }
                } else {
                    updateLocation();
                }
            }
        });
        // A null default leaves the field empty.
        if (mDefaultText != null) {
            mEditText.setText(mDefaultText);
        }
        builder.setNegativeButton(R.string.cancella, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(EditTextDialog.this);
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(EditTextDialog.this);
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(dialoglayout, 0, 0, 0, 0);
        return alertDialog;
    }

    /**
     * Coordinates of exactly 0.0 and 0.0 count as no fix and show a toast. Any other pair, even
     * with one coordinate 0, is sent.
     */
    public void updateLocation() {
        getLatLon();

        if (lat == 0.0 && lon ==0.0) {
            Toast.makeText(getContext(), R.string.gps_notAvailable, Toast.LENGTH_LONG).show();
        } else {
            new SendLocationAsyncTask(lat, lon).execute();
        }
    }

    /**
     * mEditText is set in onCreateDialog, so calling this before the dialog exists throws
     * NullPointerException.
     */
    public String getEditTextText() {
        return mEditText.getText().toString();
    }

    private void getLatLon() {
        // A new tracker on each call; the coordinates are read once from it and stored in the
        // fields.
        GPSTracker gps = new GPSTracker(getActivity());
        lat = gps.getLatitude();
        lon = gps.getLongitude();
    }

    /**
     * An inner class, so it holds this dialog and writes to its mEditText when it finishes.
     */
    class SendLocationAsyncTask extends AsyncTask<Void, Void, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private String cap;
        double mLat;
        double mLon;

        public SendLocationAsyncTask(double lat, double lon) {
            mLat = lat;
            mLon = lon;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {

                // The coordinates are narrowed to float for updateCap, and the application context
                // is used.
                Map<String, Object> result = CarAffinityNetHelper.getInstance(getActivity().getApplicationContext()).updateCap((float) mLat, (float) mLon);
                // A null result or a non-String "Cap" throws here, and the catch reports it as
                // FAIL.
                cap = (String) result.get("Cap");
                Log.d("cap", "result: " + cap);
            } catch (Exception e) {
                // Only CarAffinityNetHelper.NoInternetException maps to NO_INTERNET; every other
                // exception becomes FAIL.
                return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET : FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Only a found cap replaces the text; a failure keeps what the user typed and says why.
            if (status == SUCCESS)
                mEditText.setText(cap);
            else
                Utils.showToast(mEditText.getContext(), status == NO_INTERNET ? "Connettività internet assente." : Utils.Errors.GENERIC_ERROR);
        }
    }
}
