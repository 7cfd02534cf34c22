/*
 * Drives the screen where a user adds a new car or edits an existing one; each form value is kept
 * in mRequestMap under the same key its form item is given. Utils.Form helpers reach that map and
 * the local database through the FormProxy methods, and SaveCarTask sends the whole map to
 * insertMyCar or updateMyCar. When the starting intent carries a "Car" parcelable, setUpViews
 * fills the form from it and starts FetchOnlinePhotosTask, which fills mPhotos with remote URLs
 * and records their server ids in onlinePhotosId. TakePhotosActivity returns a map of local photos
 * and a list of removed positions. onActivityResult merges them into mPhotos, and on save the
 * positions are turned into online ids to delete while the local photos are uploaded as base64.
 * Equipment options come from GetEquipmentTask, which only runs once brand, model and registration
 * date are set.
 */
package com.alnoro.caraffinity.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.ImagePagerAdapter;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.dialogs.MonthYearPickerDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.entities.CarEquipment;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.ImageSource;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityFormItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Implements Utils.FormProxy so the shared form helpers in Utils.Form can show dialogs, write
 * field values into mRequestMap and read the local database through getActivity, getMap and getDb.
 */
public class EditCarActivity extends BaseActivity implements Utils.FormProxy {


    /**
     * Log tag, used by the instance code and by the static getBase64EncodedPhoto.
     */
    private static final String TAG = "NewCarActivity";

    private static final String MONTH_DIALOG = "monthDialog";
    private static final String EQUIPMENT_DIALOG = "equipmentDialog";
    /**
     * Fragment tag used when showing the month and year picker in setUpMonthYearListener.
     */
    private static final String YEAR_DIALOG = "yearDialog";
    private static final String FUEL_DIALOG = "fuelDialog";
    /**
     * Keys of mRequestMap. setUpViews gives the form items the same keys through setFieldKey, and
     * SaveCarTask passes the whole map to the network helper.
     */
    public static final String EDIT_CAR_ID = "IdCar";
    public static final String EDIT_CAR_BRAND_ID = "CodMar";
    public static final String EDIT_CAR_FAMILY_ID = "IdFamily";
    public static final String EDIT_CAR_EQUIPMENT_ID = "CodAll";
    /**
     * These keys have no form field; setUpHiddenValues fills them only from the car being edited,
     * so they go out with the update request.
     */
    public static final String EDIT_CAR_BUY_COST = "BuyCost";
    public static final String EDIT_CAR_INSURANCE_COST = "InsuranceCost";
    public static final String EDIT_CAR_ID_INSURANCE_TYPE = "IdInsuranceType";
    public static final String EDIT_CAR_ID_INSURANCE_COMPANY = "IdInsuranceCompany";
    public static final String EDIT_CAR_INSURANCE_EXPIRATION = "InsuranceExpiration";
    public static final String EDIT_CAR_STAMP_EXPIRATION = "StampExpiration";
    public static final String EDIT_CAR_REVIEW_EXPIRATION = "ReviewExpiration";
    public static final String EDIT_CAR_STAMP_COST = "StampCost";

    public static final String EDIT_CAR_KM = "Mileage";
    public static final String EDIT_CAR_FUEL = "Fuel";
    public static final String EDIT_CAR_YEAR = "RegistrationYear";
    public static final String EDIT_CAR_MONTH = "RegistrationMonth";

    /**
     * Keys of the per-photo map that uploadPhotos builds for each upload call.
     */
    public static final String INSERT_PHOTO_STR = "FileToUpload";
    public static final String INSERT_PHOTO_FILENAME = "FileName";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    public static final int REQ_BRAND_SELECTION = 0;
    public static final int REQ_FAMILY_SELECTION = 1;
    public static final int REQ_PHOTO_SHOOTS = 2;
    /**
     * Extra key that carries mPhotosMap to TakePhotosActivity and to EditCarOnSaleActivity.
     */
    public static final String CAR_PHOTOS = "carPhotos";
    private ImagePagerAdapter mPhotoAdapter;
    private ViewPager mPhotoPager;
    private Map<String, Object> mRequestMap = new HashMap<>();
    private List<CarEquipment> mEquipmentsList = new ArrayList<>();
    /**
     * Photos shown by the pager: remote URL_TYPE sources first, in fetch order, then local
     * URI_PATH_TYPE sources in importance order. setUpAdapters hands this list to the adapter, and
     * each later change calls updateData with the current list.
     */
    private List<ImageSource> mPhotos = new ArrayList<>();
    /**
     * Last photo map returned by the photo screen, keyed by the slots of
     * TakePhotosActivity.PHOTO_ORDERED_KEYS; it is null until the first result arrives.
     */
    private HashMap<Integer, String> mPhotosMap;
    private String[] months;
    private static final String SEARCH_WILDCARD = "Everything";
    /**
     * Positions in the photo list as the photo screen showed it. SaveCarTask maps them onto
     * onlinePhotosId by index.
     */
    private ArrayList<Integer> mPhotosToRemove = new ArrayList<>();
    /**
     * Server ids of the remote photos, appended in the same order as their URL_TYPE entries in
     * mPhotos, so position i of the shown remote photos maps to index i here.
     */
    private ArrayList<String> onlinePhotosId = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Brand and family results fill their form fields; a photo result rebuilds mPhotos. Any
        // result that is not RESULT_OK leaves the state unchanged.
        switch (requestCode) {
            case REQ_BRAND_SELECTION:
                if (resultCode == RESULT_OK) {
                    Utils.Form.setUpFormField(this, data.getExtras().getInt("brandId"), data.getExtras().getString("brandName"), R.id.form_brand, R.id.form_family, R.id.form_equipment);
                    // A new brand opens the model picker straight away, so a brand choice is
                    // followed by a family choice.
                    Utils.Form.startCarFamilyActivity(this, false);
                }
                break;
            case REQ_FAMILY_SELECTION:
                if (resultCode == RESULT_OK) {
                    Utils.Form.setUpFormField(this, data.getExtras().getInt("familyId"), data.getExtras().getString("familyName"), R.id.form_family, R.id.form_equipment);
                }
                break;
            case REQ_PHOTO_SHOOTS:
                if (resultCode == RESULT_OK) {
                    // Both extras come back from TakePhotosActivity under the keys "hashMap" and
                    // "removed_list", and are cast unchecked.
                    HashMap<Integer, String> photosMap = (HashMap<Integer, String>) data.getExtras().get("hashMap");
                    mPhotosToRemove = (ArrayList<Integer>) data.getExtras().get("removed_list");
                    // The merge runs when a map was returned before or the new map has entries. A
                    // first visit that returns an empty map changes nothing, although
                    // mPhotosToRemove has already been replaced on the line above.
                    if(mPhotosMap != null || photosMap.size() != 0) {
                        mPhotosMap = photosMap;
                        // Removal runs before the new photos are appended, so the positions in
                        // mPhotosToRemove still refer to the list the user saw.
                        // The returned map holds every local photo, so the ones shown before are replaced.
                        mPhotos.removeIf(photo -> photo.getSourceStringType() == ImageSource.URI_PATH_TYPE);
                        // Example: remote photos [A, B, C] with removed_list [1] give [A, C]; the
                        // local photos are then appended after them.
                        mPhotos = removePhotosWithIndex(mPhotos, mPhotosToRemove);
                        //qui abbiamo la mappa delle foto rimanenti
                        List<ImageSource> newPhotos = getOrderedPhotosByImportance(photosMap);
                        //ritorniamo la lista di photo source ordinata dalla più importante alla meno importante
                        mPhotos.addAll(newPhotos);
                        mPhotoAdapter.updateData(mPhotos);

                        // With no photos left, the take-photos image replaces the pager so the
                        // user still has something to tap; otherwise the pager, tap detection and
                        // the count label are refreshed.
                        if (mPhotos.size() == 0) {
                            mPhotoPager.setVisibility(View.INVISIBLE);
                            findViewById(R.id.edit_car_iv_take_photos).setVisibility(View.VISIBLE);
                        } else {
                            mPhotoPager.setVisibility(View.VISIBLE);
                            Log.d(TAG, "foto prese");
                            setUpEditPhotosListener();
                            findViewById(R.id.edit_car_iv_take_photos).setVisibility(View.GONE);
                            setUpPhotoCount();
                        }

                    }
                }
                break;

            default:
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must be set before setUpViews, which reads labels from it in the edit case.
        // setUpViews must also run before setUpAdapters, which uses the mPhotoPager it looks up.
        setUpLocalStorage();
        setContentView(R.layout.activity_edit_car);
        setUpActionBarAndDrawer();
        setUpViews();
        setUpListeners();
        setUpAdapters();
    }


    /**
     * Assigns the mLocalDatabase field inherited from BaseActivity, which getDb returns to the
     * form helpers.
     */
    private void setUpLocalStorage() {
        mLocalDatabase = LocalDatabase.getInstance(this);
    }

    @Override
    protected void setUpActionBarAndDrawer() {
        mDrawerLayout = Utils.setUpDrawer(this);
        // The title is the two string resources joined with nothing between them.
        Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.mia_auto) + getResources().getString(R.string.uno_su_tre));
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    public Map<String, Object> getMap() {
        // Returns the live map itself, so values the Utils.Form helpers write are the ones
        // SaveCarTask later sends.
        return mRequestMap;
    }

    @Override
    public LocalDatabase getDb() {
        return mLocalDatabase;
    }


    /**
     * Gives every form item its request key first, so that helper writes land under the keys
     * SaveCarTask and the validators check.
     */
    private void setUpViews() {
        // Setting the request keys of the form fields

        ((CarAffinityFormItem) findViewById(R.id.form_brand)).setFieldKey(EDIT_CAR_BRAND_ID);

        ((CarAffinityFormItem) findViewById(R.id.form_family)).setFieldKey(EDIT_CAR_FAMILY_ID);

        ((CarAffinityFormItem) findViewById(R.id.form_year)).setFieldKey(EDIT_CAR_YEAR);

        ((CarAffinityFormItem) findViewById(R.id.form_month_year)).setFieldKey(EDIT_CAR_MONTH);

        ((CarAffinityFormItem) findViewById(R.id.form_km)).setFieldKey(EDIT_CAR_KM);

        ((CarAffinityFormItem) findViewById(R.id.form_fuel)).setFieldKey(EDIT_CAR_FUEL);

        ((CarAffinityFormItem) findViewById(R.id.form_equipment)).setFieldKey(EDIT_CAR_EQUIPMENT_ID);

        mPhotoPager = (ViewPager) findViewById(R.id.edit_car_vp_photos);

        //caso modifica macchina
        if (getIntent().getExtras() != null) {
            CarAd car = getIntent().getExtras().getParcelable("Car");
            // A present EDIT_CAR_ID is what makes SaveCarTask call updateMyCar instead of
            // insertMyCar.
            mRequestMap.put(EDIT_CAR_ID, car.getId());
            //brand
            ((CarAffinityFormItem) findViewById(R.id.form_brand)).setFieldValue(car.getBrandId(), car.getBrand());
            mRequestMap.put(EDIT_CAR_BRAND_ID, car.getBrandId());
            //family
            ((CarAffinityFormItem) findViewById(R.id.form_family)).setFieldValue(car.getFamilyId(), car.getFamily());
            mRequestMap.put(EDIT_CAR_FAMILY_ID, car.getFamilyId());
            //equipment
            ((CarAffinityFormItem) findViewById(R.id.form_equipment)).setFieldValue(car.getAllId(), car.getDesAll());
            mRequestMap.put(EDIT_CAR_EQUIPMENT_ID, car.getAllId());
            //year
            ((CarAffinityFormItem) findViewById(R.id.form_year)).setFieldValue(car.getRegistrationYear(), car.getRegistrationYear().toString());
            mRequestMap.put(EDIT_CAR_YEAR, car.getRegistrationYear());
            //month
            String month = mLocalDatabase.getValueFromKeyValuesTable("registrationMonth", car.getRegistrationMonth().toString());
            String year = mLocalDatabase.getValueFromKeyValuesTable("registryYear", car.getRegistrationYear().toString());
            String monthYearValue = String.format(Locale.getDefault(), "%s %s", month, year);
            ((CarAffinityFormItem) findViewById(R.id.form_month_year)).setFieldValue(car.getRegistrationMonth(), monthYearValue);
            mRequestMap.put(EDIT_CAR_MONTH, car.getRegistrationMonth());
            //km
            String kmValue;
            // A missing mileage becomes an empty string. The map holds this text rather than the
            // number, and the save listener later overwrites it with whatever the km field holds.
            if (car.getMileage() == null) {
                kmValue = "";
            } else {
                kmValue = car.getMileage().toString();
            }
            ((CarAffinityFormItem) findViewById(R.id.form_km)).setFieldValue(car.getMileage(), kmValue);
            ((CarAffinityFormItem) findViewById(R.id.form_km)).clearFocus();
            mRequestMap.put(EDIT_CAR_KM, kmValue);
            //fuel
            String carFuel = mLocalDatabase.getValueFromKeyValuesTable("fuel", car.getFuelId().toString());
            ((CarAffinityFormItem) findViewById(R.id.form_fuel)).setFieldValue(car.getFuelId(), carFuel);
            mRequestMap.put(EDIT_CAR_FUEL, car.getFuelId());
            //num foto
            ((TextView) findViewById(R.id.edit_car_tv_photos_number)).setText(car.getPhotosNumber() + getString(R.string.foto));
            // Picasso loads the medium photo into the take-photos image, which is what stays
            // visible if the car turns out to have no photos.
            Picasso.with(this).load(car.getPhotoMedium()).into((ImageView) findViewById(R.id.edit_car_iv_take_photos));

            setUpHiddenValues(car);
            setUpMonthYearListener(car);


            // Starts the remote photo fetch. Its onPostExecute runs on the main thread after
            // onCreate returns, so setUpAdapters has already given mPhotoPager its adapter by
            // then.
            new FetchOnlinePhotosTask().execute(car.getId());


        } else {
            // A new car has no stored registration date, so the picker starts from whatever
            // mRequestMap holds when it is clicked.
            setUpMonthYearListener(null);
        }

    }

    private void setUpListeners() {
        Utils.Form.setUpBrandFormItemListener(this);
        Utils.Form.setUpFamilyFormItemListener(this, false);
        SingleChoiceListDialog.Options singleChoiceOptions;
        String title = getString(R.string.mese_anno);
        singleChoiceOptions = new SingleChoiceListDialog.Options(null, title);
        // Mileage is typed in place rather than chosen from a dialog.
        Utils.Form.setUpFormItemEditableListener(this, R.id.form_km);
        title = getString(R.string.carburante);
        singleChoiceOptions = new SingleChoiceListDialog.Options(null, title);
        // Fuel is chosen from the "fuel" key-value list in a single-choice dialog titled with the
        // carburante string.
        Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this, R.id.form_fuel, "fuel", singleChoiceOptions, R.id.form_equipment);
        setUpCarEquipmentListener();
        setUpTakePhotoListener();
        setUpSaveCarListener();
        setUpCarForSaleListener();

    }

    /**
     * The click handler rebuilds the year list from the database on every click, so it always
     * reflects the current "registryYear" table.
     */
    private void setUpMonthYearListener(CarAd car) {

        findViewById(R.id.form_month_year).setOnClickListener(v -> {
            List<AbstractMap.SimpleEntry<Object, String>> keyValueList = mLocalDatabase.getKeysValuesFromDb("registryYear");
            // Filling the list that will be used to populate the second picker
            ArrayList<String> yearsList = new ArrayList<String>();
            for (AbstractMap.SimpleEntry<Object, String> keyValue : keyValueList) {
                yearsList.add(keyValue.getValue());
            }

            String[] months = getResources().getStringArray(R.array.months);

            String[] yearsArray = yearsList.toArray(new String[yearsList.size()]);


            // Getting the current values
            String initialMonthValue = mLocalDatabase.getValueFromKeyValuesTable("registrationMonth", mRequestMap.containsKey(EDIT_CAR_MONTH) ? mRequestMap.get(EDIT_CAR_MONTH).toString() : "");
            // A key that is not in the map yet is looked up as an empty string, which gives the
            // picker its starting values for a new car.
            String initialYearValue = mLocalDatabase.getValueFromKeyValuesTable("registryYear", mRequestMap.containsKey(EDIT_CAR_YEAR) ? mRequestMap.get(EDIT_CAR_YEAR).toString() : "");

            String title = getResources().getString(R.string.mese_anno);

            // Creating the listener for the dialog
            MonthYearPickerDialog.MonthYearPickerDialogListener listener = new MonthYearPickerDialog.MonthYearPickerDialogListener() {

                @Override
                public void onDialogPositiveClick(MonthYearPickerDialog dialog) {
                    // The dialog returns labels, so both are turned back into their numeric keys
                    // before being stored in the year and month fields.
                    Integer year = mLocalDatabase.getYearFromValue(dialog.getSelectedYear());
                    Integer month = mLocalDatabase.getMonthFromValue(dialog.getSelectedMonth());
                    // Updating the view with the selected year
                    Utils.Form.setUpFormField(EditCarActivity.this, year, null, R.id.form_year);
                    // Updating the view with the formatted date
                    Utils.Form.setUpFormField(EditCarActivity.this, month, String.format(Locale.getDefault(), "%s %s", dialog.getSelectedMonth(), dialog.getSelectedYear()), R.id.form_month_year);
                    // Equipment depends on family, year, month and fuel (see GetEquipmentTask), so
                    // a new registration date clears the chosen equipment.
                    Utils.Form.setUpFormField(EditCarActivity.this, null, null, R.id.form_equipment);
                }

                @Override
                public void onDialogNegativeClick(MonthYearPickerDialog dialog) {

                }
            };
            // Passes the month names from resources and the year labels from the database, both as
            // string arrays.
            MonthYearPickerDialog dialog = MonthYearPickerDialog.getInstance(months, yearsArray, initialMonthValue, initialYearValue, title, listener);
            dialog.show(getActivity().getSupportFragmentManager(), YEAR_DIALOG);

        });

    }

    private void setUpAdapters() {
        // Uses the support fragment manager because the adapter pages are fragments.
        mPhotoAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mPhotos);
        mPhotoPager.setAdapter(mPhotoAdapter);
    }

    /**
     * Loads the remote photos of the car whose id is passed to execute and fills mPhotos and
     * onlinePhotosId. The progress dialog cannot be dismissed while this runs.
     */
    private class FetchOnlinePhotosTask extends AsyncTask<Integer, String, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;
        String mErrorMessage;
        Integer mCarId;
        List<HashMap<String, Object>> mPhotoList;
        Map<String, Object> mPhotoMap = new HashMap<>();


        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(EditCarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Caricamento foto");
            mProgressDialog.setMessage("Download in corso...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Exactly one car id is expected; any other count is reported as FAIL.
            if (params.length != 1) {
                return FAIL;
            }

            try {
                mPhotoList = mNetHelper.getMyCarPhotos(params[0]);
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                }
                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            // mPhotos is cleared on every outcome; a failure then closes the screen.
            mPhotos.clear();
            if (result == SUCCESS) {

                String photoUrl;

                // Each returned map gives its "picture_url_medium" as the shown image and its "id"
                // for later deletion, appended in step so the two lists keep the same order.
                for (HashMap<String, Object> currentMap : mPhotoList) {
                    photoUrl = (String) currentMap.get("picture_url_medium");
                    String photoId = (String)currentMap.get("id");
                    onlinePhotosId.add(photoId);
                    mPhotos.add(new ImageSource(photoUrl, ImageSource.URL_TYPE));
                }
                mPhotoAdapter.updateData(mPhotos);
                if (mPhotos.size() == 0) {
                    mPhotoPager.setVisibility(View.INVISIBLE);
                    findViewById(R.id.edit_car_iv_take_photos).setVisibility(View.VISIBLE);
                } else {
                    mPhotoPager.setVisibility(View.VISIBLE);
                    Log.d(TAG, "foto prese");
                    setUpEditPhotosListener();
                    findViewById(R.id.edit_car_iv_take_photos).setVisibility(View.GONE);
                    setUpPhotoCount();
                }
            } else if (result == FAIL) {
                // Both failure cases close the screen, since editing cannot go on without the
                // photo list.
                Utils.showToast(EditCarActivity.this, Utils.Errors.GENERIC_ERROR);
                EditCarActivity.this.finish();
            } else if (result == NO_INTERNET) {
                Utils.showToast(EditCarActivity.this, "Connettività internet assente.");
                EditCarActivity.this.finish();
            }
        }

    }

    /**
     * These getters wrap a request key, its raw value and the text shown in its field in a
     * CarAffinityRequestField for EditCarOnSaleActivity. They return null when the map has no
     * value, and the receiver gets null for that extra.
     */
    private Parcelable getBrandParcel() {
        return
                mRequestMap.get(EDIT_CAR_BRAND_ID) == null ? null : new CarAffinityRequestField(EDIT_CAR_BRAND_ID, mRequestMap.get(EDIT_CAR_BRAND_ID),
                        ((CarAffinityFormItem) findViewById(R.id.form_brand)).getFieldValue());
    }

    private Parcelable getFamilyParcel() {
        return
                mRequestMap.get(EDIT_CAR_FAMILY_ID) == null ? null : new CarAffinityRequestField(EDIT_CAR_FAMILY_ID, mRequestMap.get(EDIT_CAR_FAMILY_ID),
                        ((CarAffinityFormItem) findViewById(R.id.form_family)).getFieldValue());
    }

    private Parcelable getFuelParcel() {
        return
                mRequestMap.get(EDIT_CAR_FUEL) == null ? null : new CarAffinityRequestField(EDIT_CAR_FUEL, mRequestMap.get(EDIT_CAR_FUEL),
                        ((CarAffinityFormItem) findViewById(R.id.form_fuel)).getFieldValue());
    }

    private Parcelable getKm() {
        return
                mRequestMap.get(EDIT_CAR_KM) == null ? null : new CarAffinityRequestField(EDIT_CAR_KM, mRequestMap.get(EDIT_CAR_KM),
                        ((CarAffinityFormItem) findViewById(R.id.form_km)).getFieldValue());
    }

    /**
     * Reads the text currently typed in the km field rather than the value stored in the map.
     */
    private String getKmString() {

        return ((CarAffinityFormItem) findViewById(R.id.form_km)).getFieldValue();
    }

    private Parcelable getMonthParcel() {
        return
                mRequestMap.get(EDIT_CAR_MONTH) == null ? null : new CarAffinityRequestField(EDIT_CAR_MONTH, mRequestMap.get(EDIT_CAR_MONTH),
                        ((CarAffinityFormItem) findViewById(R.id.form_month_year)).getFieldValue());
    }

    private Parcelable getYearParcel() {
        return
                mRequestMap.get(EDIT_CAR_YEAR) == null ? null : new CarAffinityRequestField(EDIT_CAR_YEAR, mRequestMap.get(EDIT_CAR_YEAR),
                        ((CarAffinityFormItem) findViewById(R.id.form_month_year)).getFieldValue());
    }

    /**
     * Keeps the map entry and the shown field in step, so what the save validation checks matches
     * what the user sees.
     */
    private void setEquipment(Object equipmentKey, String equipmentValue) {
        mRequestMap.put(EDIT_CAR_EQUIPMENT_ID, equipmentKey);
        ((CarAffinityFormItem) findViewById(R.id.form_equipment)).setFieldValue(equipmentKey, equipmentValue);
    }

    private void cleanEquipment() {
        mRequestMap.remove(EDIT_CAR_EQUIPMENT_ID);
        ((CarAffinityFormItem) findViewById(R.id.form_equipment)).clearFieldValue();
    }

    private Parcelable getEquipmentParcel() {
        return
                mRequestMap.get(EDIT_CAR_EQUIPMENT_ID) == null ? null : new CarAffinityRequestField(EDIT_CAR_EQUIPMENT_ID, mRequestMap.get(EDIT_CAR_EQUIPMENT_ID),
                        ((CarAffinityFormItem) findViewById(R.id.form_equipment)).getFieldValue());
    }

    /**
     * Equipment depends on model and registration date, so the request is only sent once brand and
     * family are set and at least one of year or month is present.
     */
    private void setUpCarEquipmentListener() {
        findViewById(R.id.form_equipment).setOnClickListener(v -> {
            if (mRequestMap.get(EDIT_CAR_BRAND_ID) == null) {
                Utils.showToast(EditCarActivity.this, "Seleziona un Brand");
            } else if (mRequestMap.get(EDIT_CAR_FAMILY_ID) == null) {
                Utils.showToast(EditCarActivity.this, "Seleziona un Modello");
            } else if (mRequestMap.get(EDIT_CAR_YEAR) == null && mRequestMap.get(EDIT_CAR_MONTH) == null) {
                Utils.showToast(EditCarActivity.this, "Specifica il mese e l'anno di immatricolazione");
            } else {
                new GetEquipmentTask().execute();
            }

        });
    }

    /**
     * Builds the dialog entries from mEquipmentsList, which GetEquipmentTask has just filled,
     * using id as key and name as label.
     */
    private void showCarEquipmentDialog() {
        List<AbstractMap.SimpleEntry<Object, String>> keyValueList = new ArrayList<AbstractMap.SimpleEntry<Object, String>>();
        for (CarEquipment eq : mEquipmentsList) {
            keyValueList.add(new AbstractMap.SimpleEntry<Object, String>(eq.getId(), eq.getName()));
        }
        Object equipmentKey = String.valueOf(mRequestMap.get(EDIT_CAR_EQUIPMENT_ID));
        String title = getString(R.string.allestimento);
        SingleChoiceListDialog.Options options = new SingleChoiceListDialog.Options(null, title);
        options.keyValueList = keyValueList;
        SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(options, new SingleChoiceListDialog.ListDialogListener() {
            @Override
            public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {
                // The picked entry is read back from the dialog's own list by position and stored
                // through setEquipment.
                Object newKey = dialog.getKeyValueList().get(itemPos).getKey();
                String newValue = dialog.getKeyValueList().get(itemPos).getValue();
                setEquipment(newKey, newValue);
            }
        });
        dialog.show(getSupportFragmentManager(), EQUIPMENT_DIALOG);
    }


    private void setUpTakePhotoListener() {

        // Every visit hands the photo screen the photos taken so far, so it returns all of them.
        findViewById(R.id.add_photos).setOnClickListener(view -> startTakePhotoActivityWithPhotos());
        findViewById(R.id.edit_car_iv_take_photos).setOnClickListener(view -> startTakePhotoActivityWithPhotos());
        findViewById(R.id.photo_indicator_layout).setOnClickListener(view -> startTakePhotoActivityWithPhotos());


    }

    /**
     * The touch listener returns false so the pager still gets every event and keeps swiping; only
     * a confirmed single tap, not part of a double tap, opens the photo screen. Calling it again
     * replaces the previous listener.
     */
    private void setUpEditPhotosListener() {

        final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(EditCarActivity.this, new TapGestureListener());
        mPhotoPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * In the edit case the photo screen is also told the car id and asked to load the online
     * photos and only update photos. Both paths pass mPhotosMap, which is null before the first
     * photo result.
     */
    private void startTakePhotoActivityWithPhotos() {
        Intent intent = new Intent();
        intent.setClass(this, TakePhotosActivity.class);
        if (getIntent().getExtras() != null) {
            CarAd car = getIntent().getExtras().getParcelable("Car");
            intent.putExtra("fetchonlinephotos", true);
            intent.putExtra("onlyUpdatePhotos", true);
            intent.putExtra("IdCar", car.getId());
            intent.putExtra(CAR_PHOTOS, mPhotosMap);
            startActivityForResult(intent, REQ_PHOTO_SHOOTS);
        } else {
            intent.putExtra(CAR_PHOTOS, mPhotosMap);
            startActivityForResult(intent, REQ_PHOTO_SHOOTS);

        }
    }

    private void setUpPhotoCount() {
        ((TextView) findViewById(R.id.edit_car_tv_photos_number)).setText(mPhotos.size() + getString(R.string.foto));
    }


    /**
     * Walks TakePhotosActivity.PHOTO_ORDERED_KEYS in order and keeps only the slots present in the
     * map, so the result follows that fixed order whatever order the map holds. A null map gives
     * an empty list, and every entry is marked as a local URI_PATH_TYPE source.
     */
    public static List<ImageSource> getOrderedPhotosByImportance(Map<Integer, String> photoMap) {
        List<ImageSource> orderedPhotos = new ArrayList<>();
        if (photoMap == null) {
            return orderedPhotos;
        }
        for (AbstractMap.SimpleEntry<Integer, Integer> currentEntry : TakePhotosActivity.PHOTO_ORDERED_KEYS) {
            //se non ho la foto in lista non la metto !!!
            if (photoMap.get(currentEntry.getKey()) != null)
                orderedPhotos.add(new ImageSource(photoMap.get(currentEntry.getKey()), ImageSource.URI_PATH_TYPE));
        }
        return orderedPhotos;
    }


    /**
     * Only URI_PATH_TYPE (local URI) sources are read and encoded. Remote sources, and files that fail to
     * read, give null. The whole file is loaded into memory before encoding.
     */
    public static String getBase64EncodedPhoto(ImageSource image) {
        String encodedPhoto = null;
        if (image.getSourceStringType() == ImageSource.URI_PATH_TYPE) {
            // The source string is parsed as a URI and only its path is used to open the file.
            // Base64.DEFAULT wraps the output into lines.
            File photoFile = new File(Uri.parse(image.getSourceString()).getPath());
            try {
                encodedPhoto = Base64.encodeToString(FileUtils.readFileToByteArray(photoFile), Base64.DEFAULT);
            } catch (IOException e) {
                Log.e(TAG, "Errore nella lettura di una foto da storage", e);
            }
        }
        return encodedPhoto;
    }

    /**
     * Buy cost is always stored, even when it is null; every other hidden value is stored only
     * when present, so a missing value leaves its key out of the request.
     */
    private void setUpHiddenValues(CarAd car) {
        mRequestMap.put(EDIT_CAR_BUY_COST, car.getBuyCost());

        if (car.getStampCost() != null) {
            mRequestMap.put(EDIT_CAR_STAMP_COST, car.getStampCost());
        }
        if (car.getInsuranceCost() != null) {
            mRequestMap.put(EDIT_CAR_INSURANCE_COST, car.getInsuranceCost());
        }
        if (car.getIdInsuranceCompany() != null) {
            mRequestMap.put(EDIT_CAR_ID_INSURANCE_COMPANY, car.getIdInsuranceCompany());
        }
        if (car.getIdInsuranceType() != null) {
            mRequestMap.put(EDIT_CAR_ID_INSURANCE_TYPE, car.getIdInsuranceType());
        }

        if (car.getInsuranceExpiration() != null) {
            mRequestMap.put(EDIT_CAR_INSURANCE_EXPIRATION, car.getInsuranceExpiration());
        }
        if (car.getStampExpiration() != null) {
            mRequestMap.put(EDIT_CAR_STAMP_EXPIRATION, car.getStampExpiration());
        }

        if (car.getReviewExpiration() != null) {
            mRequestMap.put(EDIT_CAR_REVIEW_EXPIRATION, car.getReviewExpiration());
        }
    }

    /**
     * The checks run in form order and show one toast for the first missing field; equipment is
     * required here, unlike in the equipment listener.
     */
    private void setUpSaveCarListener() {
        findViewById(R.id.edit_car_l_save_car).setOnClickListener(view -> {
            if (mRequestMap.get(EDIT_CAR_BRAND_ID) == null) {
                Utils.showToast(EditCarActivity.this, "Seleziona un Brand");
            } else if (mRequestMap.get(EDIT_CAR_FAMILY_ID) == null) {
                Utils.showToast(EditCarActivity.this, "Seleziona un Modello");
            } else if (mRequestMap.get(EDIT_CAR_YEAR) == null && mRequestMap.get(EDIT_CAR_MONTH) == null) {
                Utils.showToast(EditCarActivity.this, "Specifica il mese e l'anno di immatricolazione");
            } else if (mRequestMap.get(EDIT_CAR_EQUIPMENT_ID) == null) {
                Utils.showToast(EditCarActivity.this, "Specifica un allestimento");
            } else {

                // The km text replaces the stored mileage just before the request is sent.
                mRequestMap.put(EDIT_CAR_KM, getKmString());
                int page = Utils.randInt(1, 3);
                // For example, a page number of 2 gives the screen name
                // "garage_2_insert_car_click_save".
                String screen = "garage_" + page + "_insert_car_click_save";
                sendGoogleAnalyticsCurrentScreen(screen);
                new SaveCarTask().execute();
            }
        });
    }

    /**
     * Editing an existing car forwards the same "Car" parcelable. A new car instead has each
     * filled field sent as a CarAffinityRequestField, the km as raw text and the photo map, under
     * the same key names as the request map.
     */
    private void setUpCarForSaleListener() {
        findViewById(R.id.edit_car_l_car_for_sale).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(EditCarActivity.this, EditCarOnSaleActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtra("Car", (Parcelable) getIntent().getExtras().getParcelable("Car"));
                intent.putExtra("fetchonlinephotos", true);
                startActivity(intent);
            } else {
                int page = Utils.randInt(1, 3);
                String screen = "garage_" + page + "_insert_car_click_sell";
                sendGoogleAnalyticsCurrentScreen(screen);
                intent.putExtra("CodMar", getBrandParcel());
                intent.putExtra("IdFamily", getFamilyParcel());
                intent.putExtra("RegistrationYear", getYearParcel());
                intent.putExtra("RegistrationMonth", getMonthParcel());
                intent.putExtra("Fuel", getFuelParcel());
                intent.putExtra("Mileage", getKmString());
                intent.putExtra("CodAll", getEquipmentParcel());
                intent.putExtra(CAR_PHOTOS, mPhotosMap);
                startActivity(intent);
            }
        });
    }


    /**
     * Saves the car, then deletes the removed online photos, then uploads the local ones, all on
     * the background thread. Any exception stops the remaining steps, so the car record may
     * already be saved when photos fail.
     */
    private class SaveCarTask extends AsyncTask<String, String, Integer> {

        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;
        String mErrorMessage;
        Integer mCarId;
        Map<String, Object> mPhotoMap = new HashMap<>();

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(EditCarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Caricamento Auto");
            mProgressDialog.setMessage("Caricamento informazioni...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Only local photos from mPhotosMap are uploaded, in importance order. One map is reused
         * for every call: the car id is set once and the file name and data are overwritten on
         * each pass.
         */
        private void uploadPhotos() throws Exception {

            mPhotoMap.put("IdCar", mCarId);//aggiungo l'id della macchina
            List<ImageSource> newPhotos = getOrderedPhotosByImportance(mPhotosMap);

            // The main photo is updated only when the first shown photo is a new one
            boolean canUpdateMainPhoto = false;
            // Both lists must be non-empty; otherwise the flag stays false and no upload touches
            // the main photo.
            if (mPhotos.size() > 0 && newPhotos.size() > 0) {

                ImageSource firstOldImage = mPhotos.get(0);
                ImageSource firstNewImage = newPhotos.get(0);
                canUpdateMainPhoto = firstOldImage.equals(firstNewImage);
            }


            for (int i = 0; i < newPhotos.size(); i++) {
                // Shown through onProgressUpdate, for example "Caricamento foto 2 di 3..." for the
                // second of three photos.
                publishProgress("Caricamento foto " + (i + 1) + " di " + newPhotos.size() + "...");
                ImageSource photo = newPhotos.get(i);//recupero la foto
                String photoStr = getBase64EncodedPhoto(photo);//la encodo
                mPhotoMap.put(INSERT_PHOTO_FILENAME, photo.getFileName());//aggiungo il filename
                mPhotoMap.put(INSERT_PHOTO_STR, photoStr);//aggiungo la stringa
                mNetHelper.uploadPhoto(mPhotoMap, i == 0 && canUpdateMainPhoto);//aggiorna la foto principale solo per il primo elemento della lista
            }
        }


        @Override
        protected Integer doInBackground(String... params) {
            try {
                // A new car has no EDIT_CAR_ID and is inserted; otherwise it is updated. Both
                // calls return the car id used by the deletes and uploads that follow.
                if (mRequestMap.get(EDIT_CAR_ID) == null) {
                    mCarId = mNetHelper.insertMyCar(mRequestMap);
                } else {
                    mCarId = mNetHelper.updateMyCar(mRequestMap);
                }
                // Positions are mapped to online ids by index; positions at or beyond the number
                // of online photos are skipped. Example: onlinePhotosId [p7, p9] with removed
                // positions [1, 3] deletes p9 only.
                for(Integer photoToRemovePosition : mPhotosToRemove) {
                    if(photoToRemovePosition < onlinePhotosId.size()) {
                        String photoToRemoveId = onlinePhotosId.get(photoToRemovePosition);
                        removePhotoAtIndex(photoToRemoveId);
                    }
                }

                //adesso iniziamo l'upload delle foto
                if (mPhotos.size() > 0) {
                    uploadPhotos();
                }
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                }
                return FAIL;
            }
            return SUCCESS;
        }

        private void removePhotoAtIndex(String photoId) throws Exception {
            mNetHelper.deletePhoto(mCarId, photoId);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                // The "updated" toast appears only for an edit with a non-zero id. Success then
                // opens the car list and closes this screen, while a failure keeps the form open
                // so the user can try again.
                if (mRequestMap.get(EDIT_CAR_ID) != null && (Integer) mRequestMap.get(EDIT_CAR_ID) != 0) {
                    Utils.showToast(EditCarActivity.this, "Dati aggiornati");
                }
                Intent iDetail = new Intent();
                iDetail.setClass(EditCarActivity.this, MyCarsActivity.class);
                EditCarActivity.this.startActivity(iDetail);
                finish();
            } else if (result == FAIL) {
                Utils.showToast(EditCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(EditCarActivity.this, "Connettività internet assente.");
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setMessage(values[0]);
        }
    }


    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            startTakePhotoActivityWithPhotos();
            return true;
        }

    }


    /**
     * Reads each row of the default list for the given type, with column 0 as key and column 1 as
     * label. The do-while reads the row moveToFirst lands on before it tests moveToNext.
     */
    private List<AbstractMap.SimpleEntry<String, String>> getKeysValuesFromDb(String keyValueType) {
        Cursor cursor = mLocalDatabase.getDefaultList(keyValueType);
        List<AbstractMap.SimpleEntry<String, String>> keyValueList = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        cursor.moveToFirst();
        do {
            keyValueList.add(new AbstractMap.SimpleEntry<String, String>(cursor.getString(0), cursor.getString(1)));
        } while (cursor.moveToNext());
        return keyValueList;

    }


    /**
     * Keeps only URL_TYPE (remote) sources, in their original order.
     */
    public static List<ImageSource> getRemotePhotos(List<ImageSource> sources) {
        List<ImageSource> orderedPhotos = new ArrayList<>();
        for(ImageSource source : sources) {
            if (source.getSourceStringType() == ImageSource.URL_TYPE) {
                orderedPhotos.add(source);
            }
        }
        return orderedPhotos;
    }

    /**
     * Always returns a new list. Positions listed in removedIndexes are dropped and the rest keep
     * their order, while indexes outside the list are ignored. Example: [A, B, C] with [0, 2]
     * gives [B], and an empty index list gives a plain copy.
     */
    public static List<ImageSource> removePhotosWithIndex(List<ImageSource> imageSources, ArrayList<Integer> removedIndexes) {
        List<ImageSource> orderedPhotos = new ArrayList<>();
        if(removedIndexes.size() > 0) {
            for (int i = 0; i < imageSources.size(); i++) {
                if (!removedIndexes.contains(i)) {
                    orderedPhotos.add(imageSources.get(i));
                }
            }
        } else {
            orderedPhotos.addAll(imageSources);
        }
        return orderedPhotos;
    }


    /**
     * Carries one form value between activities as its request key, its raw value and the text its
     * field showed.
     */
    public static class CarAffinityRequestField implements Parcelable {

        private final String mKey;
        private final Object mValue;
        private final String mDisplayedValue;


        /**
         * Reads the three values in the same order writeToParcel writes them; the value goes
         * through readValue so boxed numbers and strings both come back typed.
         */
        public CarAffinityRequestField(Parcel in) {
            mKey = in.readString();
            mValue = in.readValue(null);
            mDisplayedValue = in.readString();
        }

        public CarAffinityRequestField(String key, Object value, String displayedValue) {
            mKey = key;
            mValue = value;
            mDisplayedValue = displayedValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mKey);
            dest.writeValue(mValue);
            dest.writeString(mDisplayedValue);
        }

        public String getKey() {
            return mKey;
        }

        public Object getValue() {
            return mValue;
        }

        public String getDisplayedValue() {
            return mDisplayedValue;
        }

        /**
         * Parcelable requires this static CREATOR so the receiving activity can rebuild the field
         * from the intent extras.
         */
        public static final Creator<CarAffinityRequestField> CREATOR = new Creator<CarAffinityRequestField>() {
            @Override
            public CarAffinityRequestField createFromParcel(Parcel in) {
                return new CarAffinityRequestField(in);
            }

            @Override
            public CarAffinityRequestField[] newArray(int size) {
                return new CarAffinityRequestField[size];
            }
        };
    }

    /**
     * Fetches the equipment options for the chosen family, year, month and fuel, then shows either
     * the picker or an image dialog saying there are none.
     */
    private class GetEquipmentTask extends AsyncTask<String, Integer, Integer> {
        private static final int SUCCESS = 1;
        private static final int FAIL = -1;
        private static final int NO_INTERNET = -2;
        ProgressDialog mProgressDialog;
        String mErrorMessage;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(EditCarActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            // Unlike the other tasks this dialog can be dismissed, and dismissing it cancels the
            // task so onPostExecute is not called.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    GetEquipmentTask.this.cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The values are cast straight from the map, and the result replaces
                // mEquipmentsList for showCarEquipmentDialog to read.
                mEquipmentsList = mNetHelper.getCarEquipments((Integer) mRequestMap.get(EDIT_CAR_FAMILY_ID), (Integer) mRequestMap.get(EDIT_CAR_YEAR), (Integer) mRequestMap.get(EDIT_CAR_MONTH), (String) mRequestMap.get(EDIT_CAR_FUEL));
            } catch (Exception e) {
                if (e instanceof CarAffinityNetHelper.NoInternetException) {
                    return NO_INTERNET;
                }
                return FAIL;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mProgressDialog.dismiss();
            if (result == SUCCESS) {
                // An empty result shows the "no equipment" image instead of an empty list; its
                // click does nothing.
                if (mEquipmentsList.size() != 0) {
                    showCarEquipmentDialog();
                } else {
                    ImageDialog imageDialog = ImageDialog.getInstance(R.drawable.nessun_allestimento, false, new ImageDialog.ImageDialogListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                    imageDialog.show(getSupportFragmentManager(), "noAll");
                }
            } else if (result == FAIL) {
                Utils.showToast(EditCarActivity.this, Utils.Errors.GENERIC_ERROR);
            } else if (result == NO_INTERNET) {
                Utils.showToast(EditCarActivity.this, "Connettività internet assente.");
            }
        }
    }


}
