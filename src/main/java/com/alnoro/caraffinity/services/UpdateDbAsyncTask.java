/*
 * Refreshes the local brands, families and versions tables from the server in the background,
 * optionally behind a modal progress dialog. In silent mode, onPreExecute cancels the task when
 * the last successful update is recent. That time is kept under "timestampLastUpdateDB" in the
 * "generalPreferences" file. Otherwise doInBackground waits ten seconds and then runs updateDB. A
 * successful run stores the current time as the new timestamp. In dialog mode, onPostExecute
 * dismisses the dialog and shows a toast for success, a generic error or missing connectivity.
 */
package com.alnoro.caraffinity.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;

public class UpdateDbAsyncTask extends AsyncTask<Void, Void, Integer> {
    private static final int FAIL = -1;
    private static final int SUCCESS = 1;
    private static final int NO_INTERNET = -2;
    Activity mActivity;
    /**
     * When true, the update always runs with a dialog; when false, it runs silently and only once
     * the interval has passed.
     */
    boolean mShowProgress = false;
    ProgressDialog mProgressDialog;

    public UpdateDbAsyncTask(Activity activity, boolean showProgress) {
        super();
        mActivity = activity;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (mShowProgress) {
                // The user cannot dismiss the dialog; onPostExecute closes it.
                mProgressDialog = ProgressDialog.show(mActivity, null,
                        "Aggiornamento Database in corso. Attendi circa 60 secondi, grazie...");
                mProgressDialog.setCancelable(false);
            } else {
                // check at startup if updating db is really needed
                // current update frequency: 10 days
                SharedPreferences generalPreferences = mActivity.getSharedPreferences(
                        "generalPreferences", Context.MODE_PRIVATE);
                long timestampLastUpdate = generalPreferences.getLong("timestampLastUpdateDB", 0);
                // The constant is 10 × 24 × 60 × 60 × 1000 ms. With no stored value the default is
                // 0, so the first silent run always updates. If the last update was 3 days ago,
                // now is below the limit, so the task is cancelled; a cancelled AsyncTask gets
                // onCancelled, not onPostExecute.
                if (System.currentTimeMillis() < timestampLastUpdate + 864000000L) {
                    cancel(true);
                }
            }
        } catch (Exception ignore) { }
    }

    @Override
    protected Integer doInBackground(Void... inputs) {
        try {
            // The whole update starts ten seconds after execute. An interrupt here ends the run as
            // FAIL.
            Thread.sleep(10000);
            updateDB();
        } catch (Exception ex) {
            // A missing connection gives NO_INTERNET; any other exception, from any step, gives
            // FAIL.
            if (ex instanceof CarAffinityNetHelper.NoInternetException) return NO_INTERNET;
            return FAIL;
        }
        return SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {

            // Only a full success moves the timestamp, so after a failure the next silent run
            // tries again.
            if (result == SUCCESS) {
                SharedPreferences generalPreferences = mActivity.getSharedPreferences(
                        "generalPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = generalPreferences.edit();
                editor.putLong("timestampLastUpdateDB", System.currentTimeMillis());
                editor.apply();
            }

            // In silent mode no dialog or toast is shown, whatever the result.
            if (mShowProgress) {
                mProgressDialog.dismiss();
                if (result == SUCCESS) {
                    Utils.showToast(mActivity, "Database aggiornato");
                } else if (result == FAIL) {
                    Utils.showToast(mActivity, Utils.Errors.GENERIC_ERROR);
                } else if (result == NO_INTERNET) {
                    Utils.showToast(mActivity, "Connettività internet assente.");
                }
            }
        } catch (Exception ignore) { }
    }

    /**
     * Refreshes brands, then families, then versions. Each table's mapping call runs before its
     * update call. An exception from any step propagates and skips the later steps, which leaves
     * those tables as they were.
     */
    void updateDB() throws Exception {
        // update brands
        CarAffinityNetHelper.getInstance(mActivity).callMappingsForTable(LocalDatabase.BRANDS_TABLE);
        // when callMappingsForTable is complete, updateBrandsTable
        CarAffinityNetHelper.getInstance(mActivity).updateBrandsTable();
        // update families
        CarAffinityNetHelper.getInstance(mActivity).callMappingsForTable(LocalDatabase.BRAND_FAMILIES_TABLE);
        // when callMappingsForTable is complete, updateFamiliesTable
        CarAffinityNetHelper.getInstance(mActivity).updateFamiliesTable();
        // update versions
        CarAffinityNetHelper.getInstance(mActivity).callMappingsForTable(LocalDatabase.CAR_VERSIONS_TABLE);
        // when callMappingsForTable is complete, updateVersionsTable
        CarAffinityNetHelper.getInstance(mActivity).updateVersionsTable();
    }
}
