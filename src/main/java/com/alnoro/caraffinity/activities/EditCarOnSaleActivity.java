/*
 * Runs a form for putting a car up for sale or editing an existing ad, collecting every chosen
 * value into mRequestMap under the EDIT_CAR_* keys. The map is shared with the Utils.Form helpers
 * through the FormProxy methods at the end; those helpers receive this activity and item ids, and
 * reach the map through getMap. onCreate starts the colour download. It then either loads an
 * existing CarAd, or copies field parcels from the intent and fetches the user profile for the
 * seller items. Equipment is fetched from the network only once brand, family, year and month are
 * set. The proceed button checks the required keys and hands the map and photos to
 * TakePhotosActivity.
 */
package com.alnoro.caraffinity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.dialogs.ColorEditTextDialog;
import com.alnoro.caraffinity.dialogs.EditTextDialog;
import com.alnoro.caraffinity.dialogs.ImageDialog;
import com.alnoro.caraffinity.dialogs.MonthYearPickerDialog;
import com.alnoro.caraffinity.dialogs.MultipleChoiceListDialog;
import com.alnoro.caraffinity.dialogs.NumberPickerDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.entities.CarEquipment;
import com.alnoro.caraffinity.entities.User;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityFormItem;
import com.alnoro.caraffinity.views.FlowLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Utils.FormProxy so the shared form helpers can reach the activity, its request map
 * and the local database.
 */
public class EditCarOnSaleActivity extends BaseActivity implements
		Utils.FormProxy {

	private static final String TAG = "NewCarForSaleActivity";

	/**
	 * Intent extra name under which the whole request map is handed to TakePhotosActivity.
	 */
	public static final String FOR_SALE_MAP = "forSaleMap";

	/**
	 * The EDIT_CAR_* strings serve twice: as keys in mRequestMap and field keys on form items, and
	 * as intent extra names read by setUpFormFromFields.
	 */
	public static final String EDIT_CAR_BRAND_ID = "CodMar";
	public static final String EDIT_CAR_FAMILY_ID = "IdFamily";
	public static final String EDIT_CAR_YEAR = "RegistrationYear";
	public static final String EDIT_CAR_MONTH = "RegistrationMonth";
	public static final String EDIT_CAR_FUEL = "Fuel";
	public static final String EDIT_CAR_EQUIPMENT_ID = "CodAll";
	public static final String EDIT_CAR_MILEAGE = "Mileage";
	private static final String SEARCH_WILDCARD = "Everything";

	public static final String EDIT_CAR_COLOR = "Color";
	public static final String EDIT_CAR_COLOR_ID = "IdColor";
	public static final String EDIT_CAR_CAP = "Cap";
	public static final String EDIT_CAR_PREVIOUS_OWNERS = "PreviousOwner";
	public static final String EDIT_CAR_OPTIONAL_INNER_FIELD = "CodQrn";
	public static final String EDIT_CAR_DESCRIPTION = "Description";

	public static final String CAR = "Car";
	public static final String CAR_PHOTOS = "carPhotos";
	public static final String EDIT_CAR_PRICE = "Price";
	public static final String EDIT_CAR_SURNAME = "Surname";
	public static final String EDIT_CAR_NAME = "Name";
	public static final String EDIT_CAR_CITY = "City";
	public static final String EDIT_CAR_PROVINCE = "Province";
	public static final String EDIT_CAR_TELEPHONE = "Telephone";
	public static final String EDIT_CAR_MOBILE_PHONE = "Mobile";
	public static final String EDIT_CAR_OPTIONALS = "Optional";
	public static final String EDIT_CAR_ID = "IdCar";

	/**
	 * Request codes matched in onActivityResult; a brand result chains straight into the family
	 * picker.
	 */
	public static final int REQ_BRAND_SELECTION = 0;
	public static final int REQ_FAMILY_SELECTION = 1;
	public static final int REQ_PHOTO_SHOOTS = 2;

	/**
	 * Holds the whole ad as it is built. The save check reads it, and getMap hands out this same
	 * instance, so helpers work on it directly.
	 */
	private HashMap<String, Object> mRequestMap = new HashMap<String, Object>();
	/**
	 * Taken from the CAR_PHOTOS extra in the new-ad path only; in the edit path it stays null and
	 * is forwarded as null.
	 */
	private HashMap<Integer, String> mPhotosMap;

	/**
	 * Fragment tags for the dialogs; the month-year picker is shown under YEAR_DIALOG.
	 */
	private static final String YEAR_DIALOG = "yearDialog";
	private static final String MONTH_DIALOG = "monthDialog";
	private static final String FUEL_DIALOG = "fuelDialog";
	private static final String EQUIPMENT_DIALOG = "equipmentDialog";
	private static final String COLOR_DIALOG = "colorDialog";
	private static final String PREVIOUS_OWNERS_DIALOG = "previousOwnersDialog";
	private static final String OPTIONALS_DIALOG = "OptionalsDialog";
	private static final String CAP_DIALOG = "capDialog";
	/**
	 * Kept so onRequestPermissionsResult can ask the cap dialog to refresh its location.
	 */
	private EditTextDialog editTextDialog;

	/**
	 * Null until ColorListAsync finishes; while it is null the colour item ignores taps.
	 */
	private Map<String, Object> colors;

	/**
	 * Set only when editing an existing ad; null in the new-ad path.
	 */
	private CarAd mCar;
	/**
	 * Replaced on each GetEquipmentTask run with the list for the current family, year, month and
	 * fuel.
	 */
	private List<CarEquipment> mEquipmentsList = new ArrayList<>();
	/**
	 * Written by GetProfileTask on its background thread and read by updateUi only after a
	 * successful run.
	 */
	private User mUser;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_BRAND_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				// The family and equipment item ids go to the same helper call with the brand. The
				// family picker then opens right away, so a model is picked for the new brand.
				Utils.Form.setUpFormField(this, data.getExtras().getInt(
						"brandId"), data.getExtras()
						.getString("brandName"), R.id.form_brand,
						R.id.form_family, R.id.form_equipment);
				Utils.Form.startCarFamilyActivity(this, false);
			}
			break;
		case REQ_FAMILY_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				// The equipment item id is passed along with the family, since equipment depends
				// on the chosen model.
				Utils.Form.setUpFormField(this,
						data.getExtras().getInt("familyId"), data.getExtras()
								.getString("familyName"), R.id.form_family,
						R.id.form_equipment);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_car_for_sale);

		// The colour fetch starts before the views exist. Its onPostExecute still sees mCar,
		// because AsyncTask posts it to the main thread, which can't run it until onCreate has
		// returned after setUpViews.
		new ColorListAsync().execute();

		setUpActionBarAndDrawer();

		setUpViews();

		setUpListeners();
	}

	@Override
	protected void setUpActionBarAndDrawer() {
		mDrawerLayout = Utils.setUpDrawer(this);
		Utils.setUpActionBarBack(this, mDrawerLayout,
				getResources().getString(R.string.metti_in_vendita));
	}

	private void setUpViews() {
		setUpFormKeys();
		Intent intent = getIntent();
		// A CAR parcelable means editing an existing ad; without it the form is built from
		// per-field extras as a new ad.
		if (intent.getParcelableExtra(CAR) != null) {
			mCar = intent.getParcelableExtra(CAR);
			setUpFormFromCar(mCar);
		} else {
			setUpFormFromFields(intent);
			// Only a new ad is prefilled from the user's profile; an edited ad keeps the seller
			// data stored in it.
			new GetProfileTask().execute();
			setUpMonthYearListener(null);
		}
	}

	/**
	 * Copies non-null profile fields into the seller items, leaving the others as they were. Cap
	 * goes through setCap, so it lands under EDIT_CAR_CAP, the key the save check reads.
	 */
	private void updateUi() {
		if (mUser.getName() != null)
			Utils.Form.setUpFormField(this, mUser.getName(), mUser.getName(),
					R.id.form_user_name);
		if (mUser.getSurname() != null)
			Utils.Form.setUpFormField(this, mUser.getSurname(),
					mUser.getSurname(), R.id.form_user_surname);
		if (mUser.getCap() != null)
			setCap(mUser.getCap());
		if (mUser.getCity() != null)
			Utils.Form.setUpFormField(this, mUser.getCity(), mUser.getCity(),
					R.id.form_city);
		if (mUser.getProvince() != null)
			Utils.Form.setUpFormField(this, mUser.getProvince(),
					mUser.getProvince(), R.id.form_province);
	}

	private void setUpListeners() {
		Utils.Form.setUpBrandFormItemListener(this);

		Utils.Form.setUpFamilyFormItemListener(this, false);

		NumberPickerDialog.Options npOptions = new NumberPickerDialog.Options(
				null, true, getString(R.string.anno));

		SingleChoiceListDialog.Options singleChoiceOptions = new SingleChoiceListDialog.Options(
				null, getString(R.string.carburante));
		// The fuel picker lists the "fuel" table. The equipment item id is passed too, since the
		// equipment fetch includes the fuel.
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this,
				R.id.form_fuel, "fuel", singleChoiceOptions,
				R.id.form_equipment);

		CarAffinityFormItem colorButton = (CarAffinityFormItem) findViewById(R.id.form_color);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// colors is null before ColorListAsync finishes or after it fails, so taps in that
				// state do nothing.
				if (colors != null) {
					ColorEditTextDialog dialog = ColorEditTextDialog
							.getInstance(
									getResources().getString(R.string.colore),
									new ColorEditTextListener(), colors);
					dialog.show(getSupportFragmentManager(), COLOR_DIALOG);
				}
			}
		});

		npOptions = new NumberPickerDialog.Options(null, true,
				getString(R.string.precedenti_proprietari));
		Utils.Form.setUpFormItemListenerNumberPickerDialog(this,
				R.id.form_previous_owners, "previousOwner", npOptions);

		singleChoiceOptions = new SingleChoiceListDialog.Options(null,
				getString(R.string.provincia));
		// Province choices come from the "___PROVINCES___" local table, the same one
		// setUpNotMandatoryFieldsFromCar uses to turn a province code into its label.
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this,
				R.id.form_province, "___PROVINCES___",
				singleChoiceOptions);

		// Free-text items are edited in place through the shared helper; the proceed button clears
		// their focus before it checks the map.
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_mileage);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_price);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_user_name);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_user_surname);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_telephone);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_mobile_phone);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_city);
		Utils.Form.setUpFormItemEditableListener(this, R.id.form_cap);

		setUpOptionalsListener();
		setUpCapListener();
		setUpCarEquipmentListener();
		setUpSaveAndProceedListener();
		setUpDescriptionListener();
	}

	/**
	 * Builds the registration date picker on each tap, so the year list and preselected values
	 * reflect the database and map at that moment.
	 */
	private void setUpMonthYearListener(CarAd car) {
		this.getActivity().findViewById(R.id.form_month_year)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Year choices are the display values of the "registryYear" table, in the
						// order the database returns them.
						List<AbstractMap.SimpleEntry<Object, String>> keyValueList = mLocalDatabase
								.getKeysValuesFromDb("registryYear");
						ArrayList<String> yearsList = new ArrayList<String>();
						for (AbstractMap.SimpleEntry<Object, String> keyValue : keyValueList) {
							yearsList.add(keyValue.getValue());
						}

						String[] months = getResources().getStringArray(
								R.array.months);
						String[] years = new String[yearsList.size()];
						years = yearsList.toArray(years);

						// Current month and year keys are turned back into labels for
						// preselection; a missing key is looked up as "" instead.
						String month = mLocalDatabase
								.getValueFromKeyValuesTable(
										"registrationMonth",
										mRequestMap
												.containsKey(EDIT_CAR_MONTH) ? mRequestMap
												.get(EDIT_CAR_MONTH).toString()
												: "");
						String year = mLocalDatabase
								.getValueFromKeyValuesTable(
										"registryYear",
										mRequestMap
												.containsKey(EDIT_CAR_YEAR) ? mRequestMap
												.get(EDIT_CAR_YEAR).toString()
												: "");

						String title = EditCarOnSaleActivity.this
								.getResources().getString(R.string.mese_anno);
						MonthYearPickerDialog.MonthYearPickerDialogListener listener = new MonthYearPickerDialog.MonthYearPickerDialogListener() {
							@Override
							public void onDialogPositiveClick(
									MonthYearPickerDialog dialog) {
								// The picker hands back labels, which are mapped back to integer
								// keys before they are stored.
								Integer year = mLocalDatabase
										.getYearFromValue(dialog
												.getSelectedYear());
								Integer month = mLocalDatabase
										.getMonthFromValue(dialog
												.getSelectedMonth());

								// Year goes into form_year with no label. form_month_year keeps
								// the month key and shows both labels, so month label "March" and
								// year "2015" give "March 2015".
								Utils.Form.setUpFormField(
										EditCarOnSaleActivity.this, year, null,
										R.id.form_year);
								Utils.Form
										.setUpFormField(
												EditCarOnSaleActivity.this,
												month,
												String.format(Locale
														.getDefault(), "%s %s",
														dialog.getSelectedMonth(),
														dialog.getSelectedYear()),
												R.id.form_month_year);
								// Equipment is reset with a null key and text because the list
								// GetEquipmentTask fetches depends on the month and year.
								Utils.Form.setUpFormField(
										EditCarOnSaleActivity.this, null, null,
										R.id.form_equipment);
							}

							@Override
							public void onDialogNegativeClick(
									MonthYearPickerDialog dialog) {
							}
						};

						MonthYearPickerDialog dialog = MonthYearPickerDialog
								.getInstance(months, years, month, year, title,
										listener);
						dialog.show(EditCarOnSaleActivity.this.getActivity()
								.getSupportFragmentManager(), YEAR_DIALOG);

					}
				});
	}

	/**
	 * Gives each form item the map key its value is stored under. Cap and description are stored
	 * by their own listeners, and colour stores its id under EDIT_CAR_COLOR_ID through setColor.
	 */
	private void setUpFormKeys() {
		((CarAffinityFormItem) findViewById(R.id.form_brand))
				.setFieldKey(EDIT_CAR_BRAND_ID);
		((CarAffinityFormItem) findViewById(R.id.form_family))
				.setFieldKey(EDIT_CAR_FAMILY_ID);
		((CarAffinityFormItem) findViewById(R.id.form_year))
				.setFieldKey(EDIT_CAR_YEAR);
		((CarAffinityFormItem) findViewById(R.id.form_month_year))
				.setFieldKey(EDIT_CAR_MONTH);
		((CarAffinityFormItem) findViewById(R.id.form_fuel))
				.setFieldKey(EDIT_CAR_FUEL);
		((CarAffinityFormItem) findViewById(R.id.form_equipment))
				.setFieldKey(EDIT_CAR_EQUIPMENT_ID);
		((CarAffinityFormItem) findViewById(R.id.form_price))
				.setFieldKey(EDIT_CAR_PRICE);
		((CarAffinityFormItem) findViewById(R.id.form_mileage))
				.setFieldKey(EDIT_CAR_MILEAGE);
		((CarAffinityFormItem) findViewById(R.id.form_color))
				.setFieldKey(EDIT_CAR_COLOR);
		((CarAffinityFormItem) findViewById(R.id.form_previous_owners))
				.setFieldKey(EDIT_CAR_PREVIOUS_OWNERS);
		((CarAffinityFormItem) findViewById(R.id.form_province))
				.setFieldKey(EDIT_CAR_PROVINCE);
		((CarAffinityFormItem) findViewById(R.id.form_user_name))
				.setFieldKey(EDIT_CAR_NAME);
		((CarAffinityFormItem) findViewById(R.id.form_user_surname))
				.setFieldKey(EDIT_CAR_SURNAME);
		((CarAffinityFormItem) findViewById(R.id.form_telephone))
				.setFieldKey(EDIT_CAR_TELEPHONE);
		((CarAffinityFormItem) findViewById(R.id.form_mobile_phone))
				.setFieldKey(EDIT_CAR_MOBILE_PHONE);
		((CarAffinityFormItem) findViewById(R.id.form_city))
				.setFieldKey(EDIT_CAR_CITY);
	}

	/**
	 * Edit path: fills the required items, then the optional ones, then attaches the date picker.
	 */
	private void setUpFormFromCar(CarAd car) {
		setUpHiddenValues(car);
		setUpMandatoryFieldsFromCar(car);
		setUpNotMandatoryFieldsFromCar(car);
		setUpMonthYearListener(car);

	}

	private void setUpHiddenValues(CarAd car) {
	}

	/**
	 * Registration month, registration year and fuel id must be non-null, since toString is called
	 * on each to look up its label.
	 */
	private void setUpMandatoryFieldsFromCar(CarAd car) {
		Utils.Form.setUpFormField(this, car.getBrandId(), car.getBrand(),
				R.id.form_brand);
		Utils.Form.setUpFormField(this, car.getFamilyId(), car.getFamily(),
				R.id.form_family);

		// Labels come from the local key-value tables, keyed by each value's string form.
		String month = mLocalDatabase.getValueFromKeyValuesTable(
				"registrationMonth", car
						.getRegistrationMonth().toString());
		String year = mLocalDatabase.getValueFromKeyValuesTable(
				"registryYear", car.getRegistrationYear()
						.toString());
		String displayedValue = String.format(Locale.getDefault(), "%s %s", month,
				year);
		Utils.Form.setUpFormField(this, car.getRegistrationYear(), null,
				R.id.form_year);
		Utils.Form.setUpFormField(this, car.getRegistrationMonth(), displayedValue,
				R.id.form_month_year);

		displayedValue = mLocalDatabase.getValueFromKeyValuesTable("fuel",
				car.getFuelId().toString());
		Utils.Form.setUpFormField(this, car.getFuelId(), displayedValue,
				R.id.form_fuel);
		// Equipment id and text come straight from the ad, with no network call.
		Utils.Form.setUpFormField(this, car.getAllId(), car.getDesAll(),
				R.id.form_equipment);

	}

	private void setUpNotMandatoryFieldsFromCar(CarAd car) {
		// Colour is shown only when the ad has a colour id, which is kept for the save even when
		// the colour list can't be fetched. The text comes from the local table for now and may
		// later be replaced by ColorListAsync.
		if (car.getExtColorId() != null) {
			mRequestMap.put(EDIT_CAR_COLOR_ID, car.getExtColorId());
			String displayedValue = mLocalDatabase.getValueFromKeyValuesTable(
					"___COLORS___",
					TextUtils.isEmpty(car.getExtColor()) ? "" : car
							.getExtColor().toString());
			Utils.Form.setUpFormField(this,
					TextUtils.isEmpty(car.getExtColor()) ? "" : car
							.getExtColor().toString(), displayedValue,
					R.id.form_color);
		}

		// Each optional number or text is copied only when present, with its string form as the
		// label.
		if (car.getPreviousOwners() != null)
			Utils.Form.setUpFormField(this, car.getPreviousOwners(),
					car.getPreviousOwners().toString(),
					R.id.form_previous_owners);
		if (car.getMileage() != null)
			Utils.Form.setUpFormField(this, car.getMileage(), car.getMileage()
					.toString(), R.id.form_mileage);
		if (car.getPrice() != null)
			Utils.Form.setUpFormField(this, car.getPrice(), car.getPrice()
					.toString(), R.id.form_price);

		if (car.getDealerName() != null)
			Utils.Form.setUpFormField(this, car.getDealerName(),
					car.getDealerName(), R.id.form_user_name);
		if (car.getDealerSurname() != null)
			Utils.Form.setUpFormField(this, car.getDealerSurname(),
					car.getDealerSurname(), R.id.form_user_surname);
		if (car.getCap() != null)
			setCap(car.getCap());
		if (car.getCity() != null)
			Utils.Form.setUpFormField(this, car.getCity(), car.getCity(),
					R.id.form_city);
		// The province code is stored as the key, while its label comes from the "___PROVINCES___"
		// table.
		if (car.getProvinceCode() != null) {
			String displayedValue = mLocalDatabase.getValueFromKeyValuesTable(
					"___PROVINCES___", car.getProvinceCode()
							.toString());
			Utils.Form.setUpFormField(this, car.getProvinceCode(), displayedValue,
					R.id.form_province);
		}

		if (car.getOptionalObjs() != null) {
			List<Object> optionalKeys = new ArrayList<>();
			List<String> optionalValues = new ArrayList<>();
			// Each optional object supplies its CodQrn and its DesNor label, and the two lists
			// stay in the same order. CodQrn is turned into a String so wrapOptionalKeys can parse
			// it back with Integer.valueOf.
			for (Map<String, Object> optionalObj : car.getOptionalObjs()) {
				optionalKeys.add(optionalObj.get(EDIT_CAR_OPTIONAL_INNER_FIELD).toString());
				optionalValues.add((String) optionalObj.get("DesNor"));
			}
			setOptionals(optionalKeys, optionalValues);
		}

		if (car.getDealerTelephone() != null)
			Utils.Form.setUpFormField(this, car.getDealerTelephone(),
					car.getDealerTelephone(), R.id.form_telephone);
		if (car.getDealerMobilephone() != null)
			Utils.Form.setUpFormField(this, car.getDealerMobilephone(),
					car.getDealerMobilephone(), R.id.form_mobile_phone);
		if (car.getDescription() != null) {
			((EditText) findViewById(R.id.new_car_for_sale_et_description))
					.setText(car.getDescription());
			mRequestMap.put(EDIT_CAR_DESCRIPTION, car.getDescription());
		}
		// The ad id is put in the map only on this path, so only an edited ad's map carries
		// EDIT_CAR_ID.
		mRequestMap.put(EDIT_CAR_ID, car.getId());
	}

	/**
	 * New-ad path: each field arrives as a CarAffinityRequestField parcel under its EDIT_CAR_*
	 * name and is copied only when present.
	 */
	private void setUpFormFromFields(Intent intent) {
		if (intent.getParcelableExtra(EDIT_CAR_BRAND_ID) != null) {
			EditCarActivity.CarAffinityRequestField field = intent
					.getParcelableExtra(EDIT_CAR_BRAND_ID);
			Utils.Form.setUpFormField(this, field.getValue(),
					field.getDisplayedValue(), R.id.form_brand);
		}
		if (intent.getParcelableExtra(EDIT_CAR_FAMILY_ID) != null) {
			EditCarActivity.CarAffinityRequestField field = intent
					.getParcelableExtra(EDIT_CAR_FAMILY_ID);
			Utils.Form.setUpFormField(this, field.getValue(),
					field.getDisplayedValue(), R.id.form_family);
		}
		// Year and month are applied only as a pair; one without the other is ignored.
		if (intent.getParcelableExtra(EDIT_CAR_YEAR) != null
				&& intent.getParcelableExtra(EDIT_CAR_MONTH) != null) {
			EditCarActivity.CarAffinityRequestField year = intent
					.getParcelableExtra(EDIT_CAR_YEAR);
			EditCarActivity.CarAffinityRequestField month = intent
					.getParcelableExtra(EDIT_CAR_MONTH);
			Utils.Form.setUpFormField(this, year.getValue(), null,
					R.id.form_year);
			// Both parcels carry the month-and-year label shown on the car's screen.
			Utils.Form.setUpFormField(this, month.getValue(), month.getDisplayedValue(),
					R.id.form_month_year);
		}
		if (intent.getParcelableExtra(EDIT_CAR_FUEL) != null) {
			EditCarActivity.CarAffinityRequestField field = intent
					.getParcelableExtra(EDIT_CAR_FUEL);
			Utils.Form.setUpFormField(this, field.getValue(),
					field.getDisplayedValue(), R.id.form_fuel);
		}
		if (intent.getParcelableExtra(EDIT_CAR_EQUIPMENT_ID) != null) {
			EditCarActivity.CarAffinityRequestField equipmentField = intent
					.getParcelableExtra(EDIT_CAR_EQUIPMENT_ID);
			Utils.Form.setUpFormField(this, equipmentField.getValue(),
					equipmentField.getDisplayedValue(), R.id.form_equipment);

		}
		// Mileage is a plain string extra, used as both key and label.
		if (intent.getStringExtra(EDIT_CAR_MILEAGE) != null) {
			final String mileage = intent.getStringExtra(EDIT_CAR_MILEAGE);
			Utils.Form.setUpFormField(this, mileage, mileage, R.id.form_mileage);
		}
		// Requires an extras bundle on the intent; a missing CAR_PHOTOS entry leaves mPhotosMap
		// null.
		mPhotosMap = (HashMap<Integer, String>) intent.getExtras()
				.getSerializable(CAR_PHOTOS);
	}

	/**
	 * Writes the equipment key into the map and the item together, keeping both in step.
	 */
	private void setEquipment(Object equipmentKey, String equipmentValue) {
		mRequestMap.put(EDIT_CAR_EQUIPMENT_ID, equipmentKey);
		((CarAffinityFormItem) findViewById(R.id.form_equipment)).setFieldValue(
				equipmentKey, equipmentValue);
	}

	/**
	 * Removes the key rather than storing null; either way the save check reports equipment as
	 * missing.
	 */
	private void cleanEquipment() {
		mRequestMap.remove(EDIT_CAR_EQUIPMENT_ID);
		CarAffinityFormItem equipmentItem = (CarAffinityFormItem) findViewById(R.id.form_equipment);
		equipmentItem.clearFieldValue();
	}

	private void setUpCarEquipmentListener() {
		findViewById(R.id.form_equipment).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in a fixed order, and the first missing value stops with a
						// toast. Fuel isn't required here and is passed to the fetch as it is,
						// possibly null.
						if (mRequestMap.get(EDIT_CAR_BRAND_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Seleziona un Brand");
						else if (mRequestMap.get(EDIT_CAR_FAMILY_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Seleziona un Modello");
						else if (mRequestMap.get(EDIT_CAR_YEAR) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Specifica l'anno di immatricolazione");
						else if (mRequestMap.get(EDIT_CAR_MONTH) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Specifica il mese di immatricolazione");
						else
							new GetEquipmentTask().execute();
					}
				});
	}

	private void showCarEquipmentDialog() {
		// Equipment ids are boxed as Long keys, and the chosen Long is what setEquipment stores in
		// the map.
		List<AbstractMap.SimpleEntry<Object, String>> keyValueList = new ArrayList<>();
		for (CarEquipment eq : mEquipmentsList) {
			keyValueList.add(new AbstractMap.SimpleEntry<Object, String>(Long
					.valueOf(eq.getId()), eq.getName()));
		}
		Object selectedItemKey = String.valueOf(mRequestMap
				.get(EDIT_CAR_EQUIPMENT_ID));
		SingleChoiceListDialog.Options dialogOptions = new SingleChoiceListDialog.Options(
				null, getString(R.string.allestimento));
		dialogOptions.keyValueList = keyValueList;
		SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(
				dialogOptions, new SingleChoiceListDialog.ListDialogListener() {
					@Override
					public void onItemClick(SingleChoiceListDialog dialog,
							int itemPos) {
						// The clicked position indexes the dialog's own list to get both the key
						// and the label.
						Object newKey = dialog.getKeyValueList().get(itemPos)
								.getKey();
						String newValue = dialog.getKeyValueList()
								.get(itemPos).getValue();
						setEquipment(newKey, newValue);
					}
				});
		dialog.show(getSupportFragmentManager(), EQUIPMENT_DIALOG);
	}

	/**
	 * Loads the profile for the seller items. Failure or a missing connection ends the activity,
	 * while cancelling the spinner only stops the task.
	 */
	private class GetProfileTask extends AsyncTask<Integer, Integer, Integer> {

		private static final int SUCCESS = 1;
		private static final int UPDATE_CAR_INFO = 0;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;
		private static final int INTERRUPTED = -3;
		ProgressDialog mProgressDialog;
		String mErrorMessage;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(EditCarOnSaleActivity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// A cancelled spinner cancels the task, and AsyncTask then skips onPostExecute, so the
			// form stays open with the seller items unfilled.
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							GetProfileTask.this.cancel(true);
						}
					});
			mProgressDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// mUser is assigned before the cancel check, so a cancelled run can still replace
				// it.
				Map<String, Object> userMap = mNetHelper.getProfileMap();
				mUser = new User(userMap);
				if (isCancelled())
					return INTERRUPTED;

			} catch (Exception e) {
				// NoInternetException maps to NO_INTERNET; every other exception maps to FAIL.
				return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET
						: FAIL;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// An INTERRUPTED result never arrives here, because a cancelled AsyncTask calls
			// onCancelled instead of onPostExecute.
			if (result == SUCCESS) {
				updateUi();
				mProgressDialog.dismiss();
			} else if (result == FAIL) {
				mProgressDialog.dismiss();
				Utils.showToast(EditCarOnSaleActivity.this,
						Utils.Errors.GENERIC_ERROR);
				finish();
			} else if (result == NO_INTERNET) {
				mProgressDialog.dismiss();
				Utils.showToast(EditCarOnSaleActivity.this,
						"Connettività internet assente.");
				finish();
			}
		}
	}

	/**
	 * Fetches equipment for the map's current family, year, month and fuel; it runs only from the
	 * equipment item, once the checks there pass.
	 */
	private class GetEquipmentTask extends AsyncTask<String, Integer, Integer> {

		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;
		String mErrorMessage = null;
		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(EditCarOnSaleActivity.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				// Family is unboxed with (int) and year and month are cast to Integer, so these
				// keys must hold Integers; fuel must be a String or null. Any exception lands in
				// the catch below.
				mEquipmentsList = mNetHelper.getCarEquipments(
						(int) mRequestMap.get(EDIT_CAR_FAMILY_ID),
						(Integer) mRequestMap.get(EDIT_CAR_YEAR),
						(Integer) mRequestMap.get(EDIT_CAR_MONTH),
						(String) mRequestMap.get(EDIT_CAR_FUEL));
			} catch (Exception e) {
				return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET
						: FAIL;
			}

			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The spinner is dismissed first, so every outcome below starts with it gone.
			mProgressDialog.dismiss();
			if (result == SUCCESS) {
				// An empty list shows a picture dialog with a no-op listener instead of an empty
				// picker.
				if (mEquipmentsList.size() != 0) {
					showCarEquipmentDialog();
				} else {
					ImageDialog imageDialog = ImageDialog.getInstance(
							R.drawable.nessun_allestimento, false,
							new ImageDialog.ImageDialogListener() {

								@Override
								public void onClick() {

								}
							});
					imageDialog.show(getSupportFragmentManager(), "noAll");
				}
			} else {
				// Failures only show a toast; unlike GetProfileTask, the activity stays open.
				if (result == FAIL) {
					Utils.showToast(EditCarOnSaleActivity.this,
							Utils.Errors.GENERIC_ERROR);
				} else if (result == NO_INTERNET) {
					Utils.showToast(EditCarOnSaleActivity.this,
							"Connettività internet assente.");
				}
			}
		}
	}

	/**
	 * Downloads the colour catalogue used by the colour dialog and, when editing, relabels the
	 * ad's colour with the name from the catalogue.
	 */
	class ColorListAsync extends AsyncTask<Void, Void, Integer> {

		private static final int SUCCESS = 1;
		private static final int FAIL = -1;
		private static final int NO_INTERNET = -2;

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Uses the net helper instance obtained for the application context.
				colors = CarAffinityNetHelper.getInstance(getActivity()
						.getApplicationContext()).getColor();
			} catch (Exception e) {
				return e instanceof CarAffinityNetHelper.NoInternetException ? NO_INTERNET
						: FAIL;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			// The result code is not inspected; a non-null colors map is the only success test
			// used here.
			super.onPostExecute(integer);
			// Runs only in the edit path with a colour id. A name found in the catalogue replaces
			// the local-table label, while an empty or missing name keeps it.
			if (colors != null && mCar != null && mCar.getExtColorId() != null) {
				String color = getColorNameWithId(colors, mCar.getExtColorId());
				if (!TextUtils.isEmpty(color))
					setColor(color, mCar.getExtColorId());
			}
		}
	}

	private class ColorEditTextListener implements
			ColorEditTextDialog.ColorEditTextDialogListener {

		@Override
		public void onDialogClick(String colorName, Integer colorId) {
			setColor(colorName, colorId);
		}
	}

	/**
	 * The id is the value the save check requires; the item takes the id as its key and the name
	 * as its text.
	 */
	private void setColor(String color, Integer colorId) {
		mRequestMap.put(EDIT_CAR_COLOR_ID, colorId);
		CarAffinityFormItem colorItem = (CarAffinityFormItem) findViewById(R.id.form_color);
		colorItem.setFieldValue(colorId, color);
	}

	/**
	 * The cap is both key and label, stored under EDIT_CAR_CAP, which the save check reads.
	 */
	private void setCap(String cap) {
		mRequestMap.put(EDIT_CAR_CAP, cap);
		CarAffinityFormItem capItem = (CarAffinityFormItem) findViewById(R.id.form_cap);
		capItem.setFieldValue(cap, cap);
	}

	/**
	 * Removes the map entry and blanks the item, so after a rejected or cancelled entry the cap
	 * counts as missing.
	 */
	private void cleanCap() {
		mRequestMap.remove(EDIT_CAR_CAP);
		CarAffinityFormItem capItem = (CarAffinityFormItem) findViewById(R.id.form_cap);
		capItem.setFieldValue("", "");
	}

	/**
	 * The dialog opens with the stored cap, if any, and is kept in editTextDialog for the
	 * permission callback.
	 */
	private void setUpCapListener() {
		findViewById(R.id.form_cap).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editTextDialog = EditTextDialog.getInstance(
								(String) mRequestMap.get(EDIT_CAR_CAP),
								getResources().getString(R.string.cap),
								new CapEditTextListener());
						editTextDialog.show(getSupportFragmentManager(),
								CAP_DIALOG);
					}
				});
	}

	private class CapEditTextListener implements
			EditTextDialog.EditTextDialogListener {
		@Override
		public void onDialogPositiveClick(EditTextDialog dialog) {
			// A cap is accepted only if the local database knows it; otherwise the earlier cap is
			// cleared rather than kept.
			final String insertedCap = dialog.getEditTextText();
			if (mLocalDatabase.capExists(insertedCap))
				setCap(insertedCap);
			else {
				Utils.showToast(EditCarOnSaleActivity.this,
						"Il cap inserito non esiste");
				cleanCap();
			}
		}

		@Override
		public void onDialogNegativeClick(EditTextDialog dialog) {
			// Dismissing with the negative button also clears a previously stored cap.
			cleanCap();
		}
	}

	private void setUpDescriptionListener() {
		((EditText) findViewById(R.id.new_car_for_sale_et_description))
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The text is stored only on focus loss. Blank text clears an earlier
						// description.
						if (!hasFocus) {
							Editable text = ((EditText) v).getText();
							if (text != null
									&& !text.toString().trim().equals("")) {
								mRequestMap.put(EDIT_CAR_DESCRIPTION,
										text.toString());
							} else {
								mRequestMap.put(EDIT_CAR_DESCRIPTION, "");
							}
						}
					}
				});
	}

	/**
	 * Clears first so repeated selections never stack chips. A null or empty key list leaves no
	 * optionals in the map or layout.
	 */
	private void setOptionals(List<Object> optionalKeys,
			List<String> optionalValues) {
		cleanOptionals();
		if (!(optionalKeys == null || optionalKeys.size() == 0)) {
			mRequestMap.put(EDIT_CAR_OPTIONALS, wrapOptionalKeys(optionalKeys));
			FlowLayout flowLayout = (FlowLayout) findViewById(R.id.new_car_for_sale_l_optionals);
			// Adds one grey chip per label; labels come from optionalValues, which must follow
			// optionalKeys in order.
			for (final String optional : optionalValues) {
				final TextView optTextView = new TextView(this);
				optTextView.setText(optional);
				optTextView.setBackgroundColor(getResources().getColor(
						R.color.very_light_grey));
				optTextView.setTextColor(getResources().getColor(
						R.color.dark_grey));
				final int padVert = getResources().getDimensionPixelSize(
						R.dimen.optional_text_view_padding_vert);
				final int padHor = getResources().getDimensionPixelSize(
						R.dimen.optional_text_view_padding_hor);
				final int marHor = getResources().getDimensionPixelSize(
						R.dimen.optional_text_view_margin_horizontal);
				final int marVert = getResources().getDimensionPixelSize(
						R.dimen.optional_text_view_margin_vertical);
				optTextView.setPadding(padHor, padVert, padHor, padVert);
				optTextView.setLayoutParams(new FlowLayout.LayoutParams(marHor,
						marVert));
				flowLayout.addView(optTextView);
			}
		}
	}

	private void cleanOptionals() {
		mRequestMap.remove(EDIT_CAR_OPTIONALS);
		((FlowLayout) findViewById(R.id.new_car_for_sale_l_optionals))
				.removeAllViewsInLayout();
	}

	/**
	 * Turns each String key into a one-entry map, so "12" and "40" become [{CodQrn=12},
	 * {CodQrn=40}]. A non-numeric key throws NumberFormatException.
	 */
	private List<Map<String, Integer>> wrapOptionalKeys(
			List<Object> optionalKeys) {
		List<Map<String, Integer>> wrappedKeys = new ArrayList<>(
				optionalKeys.size());
		for (Object optionalKey : optionalKeys) {
			Map<String, Integer> wrapper = new HashMap<>();
			wrapper.put(EDIT_CAR_OPTIONAL_INNER_FIELD, Integer.valueOf((String) optionalKey));
			wrappedKeys.add(wrapper);
		}
		return wrappedKeys;
	}

	/**
	 * Reverses the wrapping into String keys, the same type getOptionalsFromDb reads with
	 * getString, so {CodQrn=12} gives "12". A null list gives null.
	 */
	private List<Object> deWrapOptionalKeys(
			List<Map<String, Integer>> wrappedOptionalKeys) {
		List<Object> keys = wrappedOptionalKeys == null ? null
				: new ArrayList<>(wrappedOptionalKeys.size());
		if (wrappedOptionalKeys != null)
			for (Map<String, Integer> map : wrappedOptionalKeys) {
				keys.add(map.get(EDIT_CAR_OPTIONAL_INNER_FIELD).toString());
			}
		return keys;
	}

	private void setUpOptionalsListener() {
		findViewById(R.id.new_car_for_sale_l_set_optionals)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(EditCarOnSaleActivity.this);
						// The stored optionals are unwrapped and passed to the dialog as its
						// selected keys.
						List<AbstractMap.SimpleEntry<Object, String>> keyValueList = getOptionalsFromDb();
						List<Object> selectedKeys = deWrapOptionalKeys((List<Map<String, Integer>>) mRequestMap
								.get(EDIT_CAR_OPTIONALS));
						MultipleChoiceListDialog dialog = MultipleChoiceListDialog
								.getInstance(keyValueList, selectedKeys,
										getResources().getString(
												R.string.optionals),
										new MultipleChoiceListDialog.ListDialogListener() {
											@Override
											public void onDialogPositiveClick(
													MultipleChoiceListDialog dialog) {
												List<Object> selectedKeys = dialog
														.getSelectedKeys();
												List<String> selectedValues = dialog
														.getSelectedValues();
												setOptionals(selectedKeys,
														selectedValues);
											}

											@Override
											public void onDialogNegativeClick(
													MultipleChoiceListDialog dialog) {
												// The negative button clears every optional, not
												// just the changes made in the dialog.
												cleanOptionals();
											}
										});
						dialog.show(getSupportFragmentManager(), OPTIONALS_DIALOG);
					}
				});
	}

	private void setUpSaveAndProceedListener() {
		findViewById(R.id.new_car_for_sale_l_proceed).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Focus is pulled off every editable field and parked on dummy_view.
						// Focus-loss handlers, such as the description one, then store pending
						// text before the checks read the map.
						Utils.hideKeyboard(EditCarOnSaleActivity.this);
						findViewById(R.id.form_city).clearFocus();
						findViewById(R.id.form_mileage).clearFocus();
						findViewById(R.id.new_car_for_sale_et_description)
								.clearFocus();
						findViewById(R.id.form_mobile_phone).clearFocus();
						findViewById(R.id.form_telephone).clearFocus();
						findViewById(R.id.form_price).clearFocus();
						findViewById(R.id.form_user_name).clearFocus();
						findViewById(R.id.form_cap).clearFocus();
						findViewById(R.id.form_user_surname).clearFocus();
						findViewById(R.id.dummy_view).requestFocus();

						// Required keys are checked in this fixed order, and only the first
						// missing one is reported. Surname, telephone, fuel, description and
						// optionals aren't required.
						if (mRequestMap.get(EDIT_CAR_BRAND_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo marca e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_FAMILY_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo modello e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_EQUIPMENT_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo allestimento e' obbligatorio");
						else if (mRequestMap.get(EDIT_CAR_MILEAGE) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo chilometraggio e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_PRICE) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo prezzo e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_COLOR_ID) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo colore e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_NAME) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo nome e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_CAP) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo cap e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_PROVINCE) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo provincia e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_CITY) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo citta' e' obbligatorio.");
						else if (mRequestMap.get(EDIT_CAR_MOBILE_PHONE) == null)
							Utils.showToast(EditCarOnSaleActivity.this,
									"Il campo cellulare' e' obbligatorio.");
						else {
							// The map travels as a Serializable extra, together with the photo
							// map, which may be null.
							Intent intent = new Intent();
							intent.putExtra(CAR_PHOTOS, mPhotosMap);
							intent.putExtra(FOR_SALE_MAP, mRequestMap);
							// The fetchonlinephotos flag is forwarded only when this activity was
							// started with it set to true.
							if (getIntent().getExtras() != null
									&& getIntent().getExtras().getBoolean(
											"fetchonlinephotos",
											false))
								intent.putExtra(
										"fetchonlinephotos",
										true);
							intent.setClass(EditCarOnSaleActivity.this,
									TakePhotosActivity.class);
							// This activity is not finished, so going back from the photo step
							// returns to the filled form.
							EditCarOnSaleActivity.this.startActivity(intent);
						}
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the cap dialog's request is handled. It refreshes the location in the cap dialog if
		// one has been opened.
		switch (requestCode) {
		case EditTextDialog.REQUEST_PERMISSION: {
			if (editTextDialog != null) {
				editTextDialog.updateLocation();
			}
			break;
		}
		default:
			break;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------
	// UTILS
	// --------------------------------------------------------------------------------------------------------------------------

	private List<AbstractMap.SimpleEntry<Object, String>> getOptionalsFromDb() {
		// Column 0 is the key and column 1 the label. At least one row is required, since the
		// first row is read before moveToNext is checked.
		Cursor optionalsCursor = mLocalDatabase.getOptionals("codQrn");
		List<AbstractMap.SimpleEntry<Object, String>> keyValueList = new ArrayList<>();
		optionalsCursor.moveToFirst();
		do {
			keyValueList.add(new AbstractMap.SimpleEntry<Object, String>(
					optionalsCursor.getString(0), optionalsCursor.getString(1)));
		} while (optionalsCursor.moveToNext());
		optionalsCursor.close();

		return keyValueList;
	}

	/**
	 * Scans the catalogue values and returns the ColorName of the first map whose "Id" equals
	 * colorId, or null. The stored Id must be an Integer, because Integer.equals is false for a
	 * Long or Double with the same number.
	 */
	private static String getColorNameWithId(Map<String, Object> colors,
			Integer colorId) {
		for (Object colorDict : colors.values()) {
			if (colorDict instanceof HashMap
					&& ((HashMap<String, Object>) colorDict)
							.get("Id").equals(colorId))
				return (String) ((HashMap<String, Object>) colorDict)
						.get("ColorName");
		}
		return null;
	}

	/**
	 * The three FormProxy methods give Utils.Form this activity, the live request map and the
	 * local database.
	 */
	@Override
	public FragmentActivity getActivity() {
		return EditCarOnSaleActivity.this;
	}

	@Override
	public Map<String, Object> getMap() {
		return mRequestMap;
	}

	@Override
	public LocalDatabase getDb() {
		return mLocalDatabase;
	}

}
