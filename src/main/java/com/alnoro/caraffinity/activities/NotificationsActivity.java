/*
 * Shows the user's notifications in a list, loading them with a background task on creation, and
 * lets the user mark one or all of them as read on the server. Tapping a row opens the car screen
 * for price_changes_next or the saved-search screen for saved_searches, then starts a task that
 * marks that notification read. The action-bar text starts a mark-all task. All three tasks share
 * notificationList, the same list object the adapter displays. They change it in place and then
 * call notifyDataSetChanged. Each task maps success, NoInternetException and other exceptions to
 * its own integer codes, which onPostExecute turns into screen changes or toasts.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.NotificationAdapter;
import com.alnoro.caraffinity.entities.Notification;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityTextView;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends BaseActivity {

    private ListView listView;
    private NotificationAdapter adapter;
    private List<Notification> notificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_ad);

        setUpActionBarAndDrawer();

        setUpViews();

        // The fetch starts after setUpViews, because its onPostExecute appends to notificationList
        // and refreshes the adapter, and both must already exist.
        new FetchNotificationsTask().execute();
    }

    @Override
    protected void setUpActionBarAndDrawer() {
        super.setUpActionBarAndDrawer();

        Utils.setUpActionBar(this, mDrawerLayout, getString(R.string.title_activity_notifications));

        // The same right-hand text view is looked up by id each time. It is made visible, labelled
        // mark_all_as_read at size 16, and wired to the mark-all task.
        findViewById(R.id.action_bar_right_text).setVisibility(View.VISIBLE);
        ((CarAffinityTextView) findViewById(R.id.action_bar_right_text)).setText(getString(R.string.mark_all_as_read));
        ((CarAffinityTextView) findViewById(R.id.action_bar_right_text)).setTextSize(16);
        findViewById(R.id.action_bar_right_text)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new MarkAllAsReadNotificationsTask().execute();
                    }
                });
    }

    private void setUpViews() {

        // This list is created once and handed to the adapter. The tasks must mutate it rather
        // than reassign it, or the adapter would keep showing the old list.
        notificationList = new ArrayList<>();

        adapter = new NotificationAdapter(this, notificationList);

        listView = (ListView) findViewById(R.id.list_car_ad_lv);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    Notification notification = adapter.getItem(position);
                    if (notification != null) {
                        // price_changes_next sends the subject id as "carId" with a "notification"
                        // flag. saved_searches sends it as "savedSearchId" under the action
                        // "getSavedSearch". Any other type opens nothing.
                        switch (notification.getNotificationType()) {
                            case price_changes_next: {

                                Intent carIntent = new Intent(NotificationsActivity.this, CarActivity.class);
                                carIntent.putExtra("carId", notification.getSubjectId());
                                carIntent.putExtra("notification", true);
                                NotificationsActivity.this.startActivity(carIntent);
                            }
                            break;
                            case saved_searches: {
                                Intent carSearchIntent = new Intent(NotificationsActivity.this, SearchCarActivity.class);
                                carSearchIntent.setAction("getSavedSearch");
                                carSearchIntent.putExtra("savedSearchId", notification.getSubjectId());

                                NotificationsActivity.this.startActivity(carSearchIntent);
                            }
                        }

                        // Runs for every tapped non-null notification, whatever its type, after
                        // the new screen has been requested. The screen therefore opens without
                        // waiting for the server.
                        new MarkAsReadNotificationTask(notification).execute();
                    }
                }

            }
        });
    }

    /**
     * Loads all notifications behind a cancellable spinner. A null list from the helper becomes
     * NO_CARS, which shows a toast and keeps the empty screen open. FAIL and NO_INTERNET close the
     * activity.
     */
    private class FetchNotificationsTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL    = -1;
        private static final int NO_CARS = 2;
        private static final int NO_INTERNET = -2;

        ProgressDialog mProgressDialog;
        List<Notification> mList;

        String mErrorMessage;
        String mNoNotificationMessage = "Non ci sono notifiche.";

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(NotificationsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Caricamento informazioni...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner cancels the task and closes the activity.
                    cancel(true);
                    finish();
                }
            });
            mProgressDialog.show();
        }


        @Override
        protected Integer doInBackground(String... params) {

            try {
                mList = CarAffinityNetHelper.getInstance(getApplicationContext()).getNotifications();
                // Only null counts as "no notifications". An empty non-null list is SUCCESS and
                // shows an empty list with no toast.
                if (mList == null) return NO_CARS;
            }
            catch (CarAffinityNetHelper.NoInternetException e) {
                return NO_INTERNET;

            }
            catch (Exception e) {
                return FAIL;
            }

            return SUCCESS;
        }


        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                // The results are appended, not swapped in. This works because the task runs once
                // per onCreate on a freshly created, empty list.
                notificationList.addAll(mList);
                adapter.notifyDataSetChanged();
            } else if (result == NO_CARS) {
                Utils.showToast(NotificationsActivity.this, mNoNotificationMessage);
            } else if(result == FAIL){
                Utils.showToast(NotificationsActivity.this, Utils.Errors.GENERIC_ERROR);
                NotificationsActivity.this.finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(NotificationsActivity.this, "Connettività internet assente.");
                NotificationsActivity.this.finish();
            }
        }
    }

    /**
     * Marks every notification read on the server behind its own spinner. Unlike the fetch,
     * failures here only show a toast and leave the screen open, but cancelling the spinner still
     * closes the activity.
     */
    private class MarkAllAsReadNotificationsTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL    = -1;
        private static final int NO_INTERNET = -2;

        ProgressDialog mProgressDialog;
        List<Notification> mList;

        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(NotificationsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Caricamento informazioni...");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    finish();
                }
            });
            mProgressDialog.show();
        }


        @Override
        protected Integer doInBackground(String... params) {

            int result;
            try {
                // A false return from the helper is treated as FAIL, the same as an unexpected
                // exception.
                result = CarAffinityNetHelper.getInstance(getApplicationContext()).markAllAsReadNotification() ? SUCCESS : FAIL;

            }
            catch (CarAffinityNetHelper.NoInternetException e) {
                result = NO_INTERNET;

            }
            catch (Exception e) {
                result = FAIL;
            }

            return result;
        }


        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                {
                    // The local read flags change only after the server confirms. Every
                    // notification in the shared list is flipped, and then the list is redrawn
                    // once.
                    if (notificationList != null) {
                        for(Notification notification : notificationList){
                            notification.markAsRead();
                        }
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if(result == FAIL){
                Utils.showToast(NotificationsActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(NotificationsActivity.this, "Connettività internet assente.");
            }
        }
    }

    /**
     * Marks one notification read with no spinner and no toast. On FAIL or NO_INTERNET, nothing
     * changes on screen.
     */
    private class MarkAsReadNotificationTask extends AsyncTask<String, Integer, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL    = -1;
        private static final int NO_INTERNET = -2;

        Notification notification;

        public MarkAsReadNotificationTask(Notification notification) {
            this.notification = notification;
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                CarAffinityNetHelper.getInstance(getApplicationContext()).markAsReadNotification(notification);

            }
            catch (CarAffinityNetHelper.NoInternetException e) {
                return NO_INTERNET;

            }
            catch (Exception e) {
                return FAIL;
            }

            return SUCCESS;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // The local read flag is set only on SUCCESS and only while the adapter exists, so the
            // row's appearance follows the server's answer.
            if(adapter != null) {
                if (result == SUCCESS) {
                    notification.markAsRead();
                   adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
