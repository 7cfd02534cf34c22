/*
 * Displays saved car searches in a list, one row per search, and wires each row's controls to
 * server actions. Each list entry is a map of per-search data (creation date, photo, car count,
 * notification flags) with a nested "SearchEngineSerialized" map holding the criteria. getView
 * binds recycled rows through a cached ViewHolder and resolves brand, family and version codes
 * through the local database. Row listeners capture the row's position: item click and modify open
 * SearchCarActivity, delete confirms and then runs DeleteAsyncTask, and the two switches store the
 * new flag in the entry before UpdateSavedSearchNotifications sends it. Background results come
 * back on the UI thread as toasts, and a successful delete also removes the entry and refreshes
 * the list.
 */
package com.alnoro.caraffinity.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.SearchCarActivity;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SavedSearchAdapter extends ArrayAdapter<Map<String, Object>> {
    /**
     * Used to inflate rows, reach the local database, start SearchCarActivity and show toasts.
     */
    BaseActivity mActivity;
    /**
     * Backing list read by getView and by every listener through a captured position;
     * DeleteAsyncTask removes entries from it and then calls notifyDataSetChanged.
     */
    List<Map<String, Object>> mList;
    /**
     * Picks which of the two row overlays is visible; rows show a change only after they are
     * rebound, for example after notifyDataSetChanged.
     */
    public boolean isEdit;

    /**
     * Created on first request by getOnSearchClickListener and reused afterwards.
     */
    private OnSearchClickListener mOnItemClickListener;

    /**
     * data becomes both the adapter's items and mList, so both see the same entries.
     */
    public SavedSearchAdapter(BaseActivity activity,
                              final List<Map<String, Object>> data) {
        super(activity, R.layout.list_row_saved_search, data);

        this.mList = data;
        this.mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            // Inflated without a parent, so the row root's layout attributes are not resolved
            // against the list at this point.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.list_row_saved_search, null);

            holder = new ViewHolder();

            holder.photo = (ImageView) convertView.findViewById(R.id.row_ss_photo);
            holder.date = (TextView) convertView.findViewById(R.id.row_ss_date);
            holder.brand = (TextView) convertView.findViewById(R.id.row_ss_brand);
            holder.family = (TextView) convertView.findViewById(R.id.row_ss_model);
            holder.isNew = (TextView) convertView.findViewById(R.id.row_ss_new);
            holder.priceFromLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_price_from_layout);
            holder.priceFrom = (TextView) convertView.findViewById(R.id.row_ss_price_from);
            holder.priceToLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_price_to_layout);
            holder.priceTo = (TextView) convertView.findViewById(R.id.row_ss_price_to);
            holder.kmFromLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_from_km_layout);
            holder.kmToLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_to_km_layout);
            holder.kmTo = (TextView) convertView.findViewById(R.id.row_ss_to_km);
            holder.kmFrom = (TextView) convertView.findViewById(R.id.row_ss_from_km);
            holder.yearFromLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_from_year_layout);
            holder.yearToLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_to_year_layout);
            holder.yearFrom = (TextView) convertView.findViewById(R.id.row_ss_from_year);
            holder.yearTo = (TextView) convertView.findViewById(R.id.row_ss_to_year);
            holder.capLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_cap_layout);
            holder.cap = (TextView) convertView.findViewById(R.id.row_ss_cap);
            holder.distanceLayout = (LinearLayout) convertView.findViewById(R.id.row_ss_distance_layout);
            holder.distance = (TextView) convertView.findViewById(R.id.row_ss_distance);

            holder.news = (ImageView) convertView.findViewById(R.id.row_news_image);

            holder.autoTrovate = (TextView) convertView.findViewById(R.id.row_ss_auto_trovate);

            holder.darkLayout1 = (RelativeLayout) convertView.findViewById(R.id.row_layout_dark1);
            holder.darkLayout2 = (LinearLayout) convertView.findViewById(R.id.row_layout_dark2);

            holder.modifyButton = (ImageButton) convertView.findViewById(R.id.row_ss_modify);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.row_ss_delete);
            holder.mailButton = (SwitchCompat) convertView.findViewById(R.id.row_ss_toggle_email);
            holder.pushButton = (SwitchCompat) convertView.findViewById(R.id.row_ss_toggle_push);
            holder.version = (TextView) convertView.findViewById(R.id.row_ss_version);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> baseElement = mList.get(position);
        // The criteria map must be present, because most of the fields below are read from it.
        Map<String, Object> element = (Map<String, Object>) baseElement.get("SearchEngineSerialized");

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // CreationDateUTC must be present; it is parsed by Utils and shown as day/month/year
        // followed by 24-hour time.
        String dataPubblicazione = sdf.format(Utils.getDateFromSerializedDate(baseElement.get("CreationDateUTC").toString()));
        holder.date.setText(dataPubblicazione);

        if(element.get("IdModel") != null){
            // IdModel holds numeric version ids; each id is normalised by handleJSONNumber and
            // then looked up. For ids 12 and 40 resolving to "A" and "B", the loop builds "A, B".
            // An empty list leaves result null, so the text view ends up with no text.
            List<Object> vars = (List<Object>)element.get("IdModel");

            // Comma-separated list of the selected versions
            String result = null;
            for(Object obj: vars){
                String text = LocalDatabase.getInstance(mActivity).getVersion(Utils.handleJSONNumber(obj).toString());
                if(result==null)
                    result = text;
                else
                    result += ", "+text;
            }

            holder.version.setText(result);
            holder.version.setVisibility(View.VISIBLE);
        }else{
            holder.version.setVisibility(View.GONE);
        }

        // Every branch sets the row, because rows are recycled.
        if (baseElement.get("PhotoArticle") != null) {
            // The placeholder is shown while the image loads and also replaces it if loading
            // fails.
            Picasso.with(getContext())
                    .load(baseElement.get("PhotoArticle").toString())
                    .placeholder(R.drawable.placeholder_photo)
                    .error(R.drawable.placeholder_photo)
                    .into(holder.photo);
        } else {
            // A recycled row may still have a pending load for its previous item, which would
            // otherwise overwrite the placeholder when it finishes.
            Picasso.with(getContext()).cancelRequest(holder.photo);
            holder.photo.setImageResource(R.drawable.placeholder_photo);
        }

        if (element.get("CodMar") != null) {
            String marca = mActivity.getLocalDatabase().getBrand(element.get("CodMar").toString());
            holder.brand.setText(marca);
        } else {
            // Cleared rather than left alone so a recycled row does not keep the previous search's
            // brand.
            holder.brand.setText("");
        }

        if(element.get("IdFamily") != null){
            String family = mActivity.getLocalDatabase().getFamily(element.get("IdFamily").toString());
            holder.family.setText(family);
        } else {
            holder.family.setText("");
        }

        // IsUsed is unboxed directly, so it must hold a Boolean.
        holder.isNew.setText((boolean) element.get("IsUsed") ? "Auto usata" : "Auto nuova");

        // Each optional range bound hides its whole label layout when absent, and the value is
        // shown through toString.
        if (element.get("PriceStart") != null) {
            holder.priceFromLayout.setVisibility(View.VISIBLE);
            holder.priceFrom.setText(element.get("PriceStart").toString());
        } else {
            holder.priceFromLayout.setVisibility(View.GONE);
        }

        if (element.get("PriceEnd") != null) {
            holder.priceToLayout.setVisibility(View.VISIBLE);
            holder.priceTo.setText(element.get("PriceEnd").toString());
        } else {
            holder.priceToLayout.setVisibility(View.GONE);
        }

        if (element.get("MileageStart") != null) {
            holder.kmFromLayout.setVisibility(View.VISIBLE);
            holder.kmFrom.setText(element.get("MileageStart").toString());
        } else {
            holder.kmFromLayout.setVisibility(View.GONE);
        }

        if (element.get("MileageEnd") != null) {
            holder.kmToLayout.setVisibility(View.VISIBLE);
            holder.kmTo.setText(element.get("MileageEnd").toString());
        } else {
            holder.kmToLayout.setVisibility(View.GONE);
        }

        if (element.get("RegistrationYearStart") != null) {
            holder.yearFromLayout.setVisibility(View.VISIBLE);
            holder.yearFrom.setText(element.get("RegistrationYearStart").toString());
        } else {
            holder.yearFromLayout.setVisibility(View.GONE);
        }

        if (element.get("RegistrationYearEnd") != null) {
            holder.yearToLayout.setVisibility(View.VISIBLE);
            holder.yearTo.setText(element.get("RegistrationYearEnd").toString());
        } else {
            holder.yearToLayout.setVisibility(View.GONE);
        }

        if (element.get("Cap") != null) {
            holder.capLayout.setVisibility(View.VISIBLE);
            holder.cap.setText(element.get("Cap").toString());
        } else {
            holder.capLayout.setVisibility(View.GONE);
        }

        if (element.get("Distance") != null) {
            holder.distanceLayout.setVisibility(View.VISIBLE);
            holder.distance.setText(element.get("Distance").toString());
        } else {
            holder.distanceLayout.setVisibility(View.GONE);
        }

        // A missing flag counts as off.
        if (element.get("IsNotificationEmailActive") != null && (boolean) element.get("IsNotificationEmailActive")) {
            holder.mailButton.setChecked(true);
        } else {
            holder.mailButton.setChecked(false);
        }

        if (element.get("IsNotificationPushActive") != null && (boolean) element.get("IsNotificationPushActive")) {
            holder.pushButton.setChecked(true);
        } else {
            holder.pushButton.setChecked(false);
        }

        // NumberOfCars must be present; the count is followed by a space and the auto_trovate
        // string.
        holder.autoTrovate.setText(baseElement.get("NumberOfCars").toString() + " " + getContext().getString(R.string.auto_trovate));

        // Edit mode shows darkLayout2 and hides darkLayout1; normal mode does the reverse.
        if (isEdit) {
            holder.darkLayout1.setVisibility(View.GONE);
            holder.darkLayout2.setVisibility(View.VISIBLE);
        } else {
            holder.darkLayout1.setVisibility(View.VISIBLE);
            holder.darkLayout2.setVisibility(View.GONE);
        }

        // A new listener is set on every bind so that the captured position always matches the
        // item now shown in this recycled row.
        holder.modifyButton.setOnClickListener(new ModifyClickListener(position));

        holder.deleteButton.setOnClickListener(new DeleteClickListener(position));

        // Overrides the switch states set above with the top-level flags, which are the ones the
        // switch listeners update; both flags must hold Booleans.
        holder.mailButton.setChecked((boolean) baseElement.get("IsNotificationEmailActive"));
        // A click listener rather than a checked-change listener, so the setChecked calls made
        // while binding do not send a server update.
        holder.mailButton.setOnClickListener(new MailChangeListener(position));

        holder.pushButton.setChecked((boolean) baseElement.get("IsNotificationPushActive"));
        holder.pushButton.setOnClickListener(new PushChangeListener(position));

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between searches with and without new cars.
        if(baseElement.get("NewCarsFromLastRun") != null
                && Utils.handleJSONNumber(baseElement.get("NewCarsFromLastRun")) > 0){
            holder.news.setVisibility(View.VISIBLE);
        }else{
            holder.news.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        ImageView photo;
        TextView date;
        TextView brand;
        TextView family;
        TextView isNew;
        LinearLayout priceFromLayout;
        TextView priceFrom;
        LinearLayout priceToLayout;
        TextView priceTo;
        LinearLayout kmFromLayout;
        LinearLayout kmToLayout;
        TextView kmTo;
        TextView kmFrom;
        LinearLayout yearFromLayout;
        LinearLayout yearToLayout;
        TextView yearFrom;
        TextView yearTo;
        LinearLayout capLayout;
        TextView cap;
        LinearLayout distanceLayout;
        TextView distance;
        RelativeLayout darkLayout1;
        LinearLayout darkLayout2;
        ImageButton modifyButton;
        ImageButton deleteButton;
        SwitchCompat mailButton;
        SwitchCompat pushButton;
        TextView autoTrovate;
        ImageView news;
        TextView version;
    }

    /**
     * Opens SearchCarActivity with the "editSavedSearch" action, the search id and the last-run
     * time in epoch milliseconds; LastRunDateUTC must be present because getTime is called on the
     * parsed date.
     */
    private class ModifyClickListener implements View.OnClickListener {

        private int position;

        ModifyClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Integer idSearch = Utils.handleJSONNumber(mList.get(position).get("Id"));
            Date lastRun = Utils.getDateFromSerializedDate((String)mList.get(position).get("LastRunDateUTC"));

            Intent intent = new Intent();
            intent.setAction("editSavedSearch");
            intent.putExtra("savedSearchId", idSearch);
            intent.putExtra("savedSearchLastRun",lastRun.getTime());
            intent.setClass(mActivity, SearchCarActivity.class);
            mActivity.startActivity(intent);
        }
    }

    private class DeleteClickListener implements View.OnClickListener {

        private int position;

        DeleteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The wrapper gives the dialog the Holo Light theme whatever the activity's own theme
            // is.
            ContextThemeWrapper ctw = new ContextThemeWrapper( mActivity, android.R.style.Theme_Holo_Light );
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle("Elimina ricerca");
            builder.setMessage(mActivity.getString(R.string.sei_sicuro));
            builder.setPositiveButton(mActivity.getString(R.string.si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion starts only after confirmation; the negative button has no listener
                    // and just closes the dialog.
                    new DeleteAsyncTask(position).execute();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * The switch has already toggled by the time onClick runs, so isChecked is the new value. That
     * value is written into the top-level entry, which is what getView reads, before the request
     * is sent. The push argument is null, so only the email flag is passed. The entry keeps the
     * new value whatever the request returns.
     */
    private class MailChangeListener implements View.OnClickListener {

        private int position;

        MailChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            CompoundButton button = (CompoundButton) view;
            boolean isChecked = button.isChecked();

            if (isChecked) {
                mList.get(position).put("IsNotificationEmailActive", true);
                new UpdateSavedSearchNotifications(
                        Utils.handleJSONNumber(mList.get(position).get("Id")),
                        true,
                        null).execute();
            } else {
                mList.get(position).put("IsNotificationEmailActive", false);
                new UpdateSavedSearchNotifications(
                        Utils.handleJSONNumber(mList.get(position).get("Id")),
                        false,
                        null).execute();
            }
        }
    }

    /**
     * Mirror of MailChangeListener for the push flag: it stores the new value under
     * IsNotificationPushActive and passes null for the email argument.
     */
    private class PushChangeListener implements View.OnClickListener {

        private int position;

        PushChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            CompoundButton button = (CompoundButton) view;
            boolean isChecked = button.isChecked();

            if (isChecked) {
                mList.get(position).put("IsNotificationPushActive", true);
                new UpdateSavedSearchNotifications(
                        Utils.handleJSONNumber(mList.get(position).get("Id")),
                        null,
                        true).execute();
            } else {
                mList.get(position).put("IsNotificationPushActive", false);
                new UpdateSavedSearchNotifications(
                        Utils.handleJSONNumber(mList.get(position).get("Id")),
                        null,
                        false).execute();
            }
        }
    }

    /**
     * Opens the same activity with the same extras as ModifyClickListener, but with the
     * "getSavedSearch" action; the position comes from the AdapterView rather than from a captured
     * index.
     */
    private class OnSearchClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Integer idSearch = Utils.handleJSONNumber(mList.get(position).get("Id"));
            Date lastRun = Utils.getDateFromSerializedDate((String)mList.get(position).get("LastRunDateUTC"));

            Intent intent = new Intent();
            intent.setAction("getSavedSearch");
            intent.putExtra("savedSearchId", idSearch);
            intent.putExtra("savedSearchLastRun",lastRun.getTime());
            intent.setClass(mActivity, SearchCarActivity.class);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Creates one instance on the first call and returns it on every later call; the caller
     * attaches it to the list view.
     */
    public OnSearchClickListener getOnSearchClickListener(){
        if(mOnItemClickListener==null)
            mOnItemClickListener = new OnSearchClickListener();

        return mOnItemClickListener;
    }

    /**
     * Sends one notification change for a saved search. The outcome is turned into a status code
     * in the background and shown as a toast on the UI thread.
     */
    private class UpdateSavedSearchNotifications extends AsyncTask<Integer, Integer, Integer> {
        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int INTERRUPTED = -3;
        int idSavedSearch;
        Boolean email;
        Boolean push;
        String mErrorMessage;

        public UpdateSavedSearchNotifications(int idSavedSearch, Boolean email, Boolean push) {
            this.idSavedSearch = idSavedSearch;
            this.email = email;
            this.push = push;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            try {
                // The net helper takes push before email, which is the reverse of this task's
                // constructor order.
                CarAffinityNetHelper.getInstance(mActivity).updateSearchNotification(
                        idSavedSearch,
                        push,
                        email
                );
            } catch (Exception e) {

                // Every failure collapses to one of two codes: NO_INTERNET for the helper's
                // no-connection exception and FAIL for anything else.
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // result is unboxed for the comparisons; each of the three codes doInBackground can
            // return gets its own toast.
            if (result==SUCCESS) {
                Utils.showToast(mActivity, "Impostazioni notifiche aggiornate");
            } else if (result == FAIL) {
                Utils.showToast(mActivity, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(mActivity, "Connettività internet assente.");
            }
        }
    }

    /**
     * Deletes on the server first, then removes the item locally. position is the index captured
     * when the row was bound; the search itself is taken when the task is made, so an earlier
     * delete that shifts the list removes no other search.
     */
    private class DeleteAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        private static final int SUCCESS = 1;
        private static final int NO_RESULTS = 2;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        private static final int INTERRUPTED = -3;
        int position;
        Map<String, Object> search;
        String mErrorMessage;
        ProgressDialog mProgressDialog;

        public DeleteAsyncTask(int position) {
            this.position = position;
            this.search = mList.get(position);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            try {
                // The Id is read from the map captured at construction, not from mList, so later
                // shifts in the list do not change which search is deleted.
                CarAffinityNetHelper.getInstance(mActivity).deleteSearch(
                        Utils.handleJSONNumber(search.get("Id"))

                );
            } catch (Exception e) {

                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                } else {
                    return FAIL;
                }
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result==SUCCESS) {
                Utils.showToast(mActivity, "Ricerca Eliminata");
                // remove(Object) matches by Map.equals, so it removes the first entry whose
                // contents equal the captured map. notifyDataSetChanged then rebinds the rows so
                // their listeners capture the new positions.
                mList.remove(search);
                notifyDataSetChanged();
            } else if (result == FAIL) {
                Utils.showToast(mActivity, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(mActivity, "Connettività internet assente.");
            }
        }
    }
}
