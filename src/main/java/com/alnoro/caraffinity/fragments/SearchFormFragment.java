/*
 * Builds the car search form and keeps every user selection in one shared map, mSearchInputMap.
 * Each put, remove and clear on that map starts an AsyncTask that asks the network helper for the
 * matching result count and shows it on the search button. Listeners set up in onResume open
 * pickers, dialogs or selection activities, and their callbacks write keys into the map and labels
 * into the form items. Across pauses and activity results, filled fields are snapshotted as
 * FormObj entries in savedValues and replayed onto the views by restorePreviouslyFilledItems. When
 * a saved search is being edited, its stored map is converted once into FormObj entries and range
 * labels and then merged into the map.
 */
package com.alnoro.caraffinity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.dialogs.EditTextDialog;
import com.alnoro.caraffinity.dialogs.MultipleChoiceListDialog;
import com.alnoro.caraffinity.dialogs.NumberPickerPairDialog;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.network.CarAffinityNetHelper;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;
import com.alnoro.caraffinity.views.CarAffinityFormItem;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements Utils.FormProxy through getMap and getDb. The Utils.Form helpers called below receive
 * this fragment as their first argument. The host activity must implement OnSearchLaunchListener,
 * which is checked in onAttach.
 */
public class SearchFormFragment extends Fragment implements Utils.FormProxy {

	/** Request codes */
	public final static int REQ_BRAND_SELECTION = 0;
	public final static int REQ_FAMILY_SELECTION = 1;
	public final static int REQ_VERSION_SELECTION = 2;

	/** Dialogs Ids */
	private final static String YEAR_DIALOG = "YearDialog";
	private final static String PRICE_DIALOG = "PriceDialog";
	private final static String MILEAGE_DIALOG = "MileageDialog";
	private final static String DISTANCE_DIALOG = "DistanceDialog";
	private final static String CAP_DIALOG = "CapDialog";
	private final static String POWER_DIALOG = "PowerDialog";
	private final static String FILLED_FORM_VALUES = "savedValues";

	/** Search parameters names (tags) **/
	private final static String SEARCH_WILDCARD = "Everything";
	/**
	 * These string values are the keys written into mSearchInputMap and given to the form items in
	 * setUpFormKeys. Saved searches are read back through the same keys in
	 * setUpSavedValuesFromSavedSearch, so changing a value stops older stored maps from restoring
	 * that field.
	 */
	private final static String SEARCH_BRAND_ID = "CodMar";
	private final static String SEARCH_FAMILY_ID = "IdFamily";

	private final static String SEARCH_TRACTION = "Traction";
	private final static String SEARCH_FUEL = "Fuel";
	private final static String SEARCH_BODYWORK = "BodyWork";
	private final static String SEARCH_OPTIONAL = "Optional";
	private final static String SEARCH_COLOR = "Color";
	private final static String SEARCH_ONLINE_FROM = "OnlineFrom";
	private final static String SEARCH_OFFER_TYPE = "OfferType";
	private final static String SEARCH_VEHICLE_TYPE = "AutoType";
	private final static String SEARCH_PLACE = "Place";
	private final static String SEARCH_GEAR = "Gear";
	private final static String SEARCH_PREV_OWN = "PreviousOwner";
	private final static String SEARCH_VERSION_ID = "IdModel";

	/**
	 * Range filters use separate start and end keys, and either key may be absent. The set methods
	 * below remove a side when handed a null key, which leaves that end of the range open.
	 */
	private final static String SEARCH_YEAR_START = "RegistrationYearStart";
	private final static String SEARCH_YEAR_END = "RegistrationYearEnd";
	private final static String SEARCH_PRICE_START = "PriceStart";
	private final static String SEARCH_PRICE_END = "PriceEnd";
	private final static String SEARCH_MILEAGE_START = "MileageStart";
	private final static String SEARCH_MILEAGE_END = "MileageEnd";
	private final static String SEARCH_POWER_START = "PowerKwStart";
	private final static String SEARCH_POWER_END = "PowerKwEnd";
	private final static String SEARCH_CAP = "Cap";
	private final static String SEARCH_DISTANCE = "Distance";
	private final static String SEARCH_IS_USED = "IsUsed";
	private final static String SEARCH_POLLUTION = "";
	private final static String SEARCH_PAGE = "Page";

	private final static String TAG = "SearchFormFragment";

	// notifies every change of the search parameters
	public class CallBackHashMap<K,V> extends HashMap<K,V> {

		@Override
		public V put(K key, V value) {

			V result = super.put(key, value);
			onMapUpdate();
			return result;
		}

		@Override
		public V remove(Object key) {

			V result = super.remove(key);
			onMapUpdate();
			return result;
		}

		@Override
		public void clear() {

			super.clear();
			onMapUpdate();
		}
	}

	/**
	 * Every change to this map, including the reset's clear, launches a new
	 * UpdateResultsCountTask. Setting power puts two keys, so it starts two count requests.
	 */
	private Map<String,Object> mSearchInputMap = new CallBackHashMap<>();
	/**
	 * Set from the arguments in onCreate. setUpSavedValuesFromSavedSearch nulls it after
	 * converting it into the form.
	 */
	private Map<String,Object> preSavedSearch = null; // used if launched from a saved search
	/**
	 * A value of -1 marks a fresh search. In that case setUpForm applies presets and shows the
	 * reset button instead of the save button.
	 */
	private int savedSearchId = -1;

	private boolean isMoreOptionsLayoutDisplayed = false;

	private OnSearchLaunchListener mSearchLaunchListener;
	/**
	 * Snapshot of filled form items, set by onPause, by activity results or by
	 * setUpSavedValuesFromSavedSearch. restorePreviouslyFilledItems replays it and then nulls it.
	 * setUpFormPresets treats a null value as "no earlier state" and only then applies the default
	 * price.
	 */
	private ArrayList<FormObj> savedValues = null;

	private LocalDatabase mLocalDatabase;
	private boolean mUpdatingResultsCount = false;
	/**
	 * Last count returned by the network helper. It is written on the background thread and read
	 * by updateResultsCountButton after the task reports SUCCESS.
	 */
	private Integer mCurrentResultsCount;
	/**
	 * Set when a count arrives while the fragment is not resumed. onResume then shows the stored
	 * count and clears the flag.
	 */
	private boolean updateResultsCountButtonOnResume = false;

	public interface OnSearchLaunchListener {

		public void OnSearchLaunch(Map<String,Object> searchQueryMap);
		public void OnSearchReset();
		public void OnSearchSave(Map<String,Object> searchQueryMap);
	}

	/**
	 * Parcelable snapshot of one form item: its view id, its label, and its real value. When
	 * takeOnlyDisplayedValue is set, only the label is replayed and the item's real value is set
	 * to null.
	 */
	public static class FormObj implements Parcelable {

		boolean takeOnlyDisplayedValue;
		int viewId;
		String displayedValue; // either range of items or single item
		Object value; // real item

		public FormObj() {}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them. The casts unbox the
		 * Boolean and Integer that writeValue stored, so reordering either method breaks the
		 * other.
		 */
		public FormObj(Parcel in) {

			takeOnlyDisplayedValue = (boolean) in.readValue(null);
			viewId = (int) in.readValue(null);
			displayedValue = (String) in.readValue(null);
			value = in.readValue(null);
		}

		@Override
		public int describeContents() {

			return 0;
		}

		/**
		 * writeValue stores a type tag with each value, so value may hold any type that
		 * Parcel.writeValue supports. A type it cannot marshal makes the write throw.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeValue(takeOnlyDisplayedValue);
			dest.writeValue(viewId);
			dest.writeValue(displayedValue);
			dest.writeValue(value);
		}

		public static final Parcelable.Creator<FormObj> CREATOR
			= new Parcelable.Creator<FormObj>() {

			@Override
			public FormObj createFromParcel(Parcel in) {

				return new FormObj(in);
			}

			@Override
			public FormObj[] newArray(int size) {

				return new FormObj[size];
			}
		};
	}

	/**
	 * Links a saved-search map key to two things: the database type used to turn the stored value
	 * back into a label, and the layout id of the item that shows it.
	 */
	private static class Triple {

		String keyInMap;
		String typeInDb;
		Integer idInLayout;

		public Triple(String keyInMap, String typeInDb, Integer idInLayout) {

			this.keyInMap = keyInMap;
			this.typeInDb = typeInDb;
			this.idInLayout = idInLayout;
		}
	}

	/**
	 * Lists only single-valued fields. List-valued fields, versions and ranges each get their own
	 * block in setUpSavedValuesFromSavedSearch. The gear, online-from, offer-type and
	 * previous-owner type names must match the ones passed to the dialog helpers in
	 * setUpFormListeners.
	 */
	private static final List<Triple> KEYS_ID_LIST = new ArrayList<>();
	static {

		KEYS_ID_LIST.add(new Triple(SEARCH_BRAND_ID, "Brands", R.id.form_brand));
		KEYS_ID_LIST.add(new Triple(SEARCH_FAMILY_ID, "BrandFamilies", R.id.form_family));
		KEYS_ID_LIST.add(new Triple(SEARCH_GEAR, "gearType", R.id.form_gear));
		KEYS_ID_LIST.add(new Triple(SEARCH_ONLINE_FROM, "onlineFrom", R.id.form_online_from));
		KEYS_ID_LIST.add(new Triple(SEARCH_OFFER_TYPE, "offerType", R.id.form_offer_type));
		KEYS_ID_LIST.add(new Triple(SEARCH_PREV_OWN, "previousOwner", R.id.form_previous_owners));
	}

	/* static stuff */
	// new instance with parameters
	public static SearchFormFragment newInstance(HashMap<String,Object> preSavedSearch, Integer savedSearchId) {

		// The saved-search map is stored as a Serializable, which is why the parameter is a
		// HashMap. A null map is stored as well and leaves preSavedSearch null, so no saved values
		// are applied.
		SearchFormFragment fragment = new SearchFormFragment();
		Bundle args = new Bundle();
		args.putSerializable("preSavedSearch", preSavedSearch);
		// used for edit of saved searches
		if (savedSearchId != null)
			args.putInt("savedSearchId", savedSearchId);
		// A null savedSearchId leaves the key absent. onCreate then reads the default -1,
		// meaning no saved search is being edited.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Read once per fragment, so a view re-created on Back keeps the user's edits.
		preSavedSearch = (HashMap<String,Object>) getArguments().getSerializable("preSavedSearch");
		savedSearchId = getArguments().getInt("savedSearchId", -1);
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// Fails at attach time if the host cannot receive launch, reset and save events, rather
		// than on the first click.
		try {
			mSearchLaunchListener = (OnSearchLaunchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSearchLaunchListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Activity results are delivered before onResume. The savedValues snapshot taken in each
		// branch is therefore what restorePreviouslyFilledItems replays when setUpForm runs on
		// resume.
		switch (requestCode) {

			// After a brand is picked, the version item is hidden and the family picker opens
			// straight away. The user thus moves from brand to family without coming back to the
			// form.
			case REQ_BRAND_SELECTION:

				if (resultCode == Activity.RESULT_OK) {
				// there is a selected brand
					
					Utils.Form.setUpFormField(this,
							data.getExtras().getInt("brandId"),
							data.getExtras().getString("brandName"),
							R.id.form_brand, R.id.form_family, R.id.form_version);

					// updates savedValues, forced-clear other fields
					ArrayList<FormObj> savedValues = new ArrayList<FormObj>();
					// The new snapshot replaces the old one only if at least one field is filled.
					// With an empty map, the snapshot taken in onPause survives and is the one
					// replayed.
					saveFieldsState(savedValues);
					if (savedValues.size() != 0)
						this.savedValues = savedValues;

					hideCarVersionItem();

					// launches family selection
					Utils.Form.startCarFamilyActivity(this, true);
				}
				break;

			case REQ_FAMILY_SELECTION:
				
				if (resultCode == Activity.RESULT_OK) {
				// there is a selected family
					
					// checks if reset/restore values was pressed
					if (data.getExtras().getInt("familyId") == -1) 
					// if so...
					{
						// A familyId of -1 is the picker's reset signal: family and version are
						// cleared and the version item is hidden.
						Utils.Form.clearFormFields(this, R.id.form_family, R.id.form_version);
						hideCarVersionItem();
					} 
					else 
					{
						Utils.Form.setUpFormField(this,
								data.getExtras().getInt("familyId"),
								data.getExtras().getString("familyName"),
								R.id.form_family, R.id.form_version);
							
						// The version item is shown only when the local database holds versions
						// for the chosen family; otherwise it stays hidden.
						if (mLocalDatabase.carVersionExists(
							data.getExtras().getInt("familyId")))
							showCarVersionItem();
						else
							hideCarVersionItem();
					}

					// updates savedValues, forced-clear other fields
					ArrayList<FormObj> savedValues = new ArrayList<FormObj>();
					saveFieldsState(savedValues);
					if (savedValues.size() != 0)
						this.savedValues = savedValues;
				}
				break;

			case REQ_VERSION_SELECTION:

				if (resultCode == Activity.RESULT_OK) {

					// Version selection is multi-valued: the ids are stored as a list and the
					// names are joined. For example, names A, B and C give the label "A, B, C". An
					// empty names list leaves the label null.
					ArrayList<Integer> versionIds = 
						data.getIntegerArrayListExtra("versionIds");
					ArrayList<String> versionNames = 
						data.getStringArrayListExtra("versionNames");

					String displayedValue = null;
					for (String s: versionNames) {

						if (displayedValue == null)
							displayedValue = s;
						else
							displayedValue += ", " + s;
					}
					
					Utils.Form.setUpFormField(this, versionIds, displayedValue, R.id.form_version);

					// updates savedValues, forced-clear other fields
					ArrayList<FormObj> savedValues = new ArrayList<FormObj>();
					saveFieldsState(savedValues);
					if (savedValues.size() != 0)
						this.savedValues = savedValues;
				} else {

					// A non-OK result, such as backing out, clears the version field. The brand
					// and family cases do nothing on a non-OK result.
					Utils.Form.clearFormFields(this, R.id.form_version);
				}
				break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_search_form,
				container, false);
		
		// A new view starts with the extra options hidden.
		isMoreOptionsLayoutDisplayed = false;
		
		// The title and the first right-hand action belong to the activity's action bar, so they
		// are set again each time this view is created.
		Utils.setActionBarTitle(getActivity(), "Cerca Auto");
	 	getActivity().findViewById(R.id.action_bar_iv_first_right_action).setVisibility(View.GONE);

	 	// mLocalDatabase is first assigned here. The listeners, onActivityResult and
	 	// restorePreviouslyFilledItems all use it, so they must not run before the view exists.
	 	mLocalDatabase = LocalDatabase.getInstance(getActivity());

	 	// updates google analytics
		((BaseActivity)getActivity()).sendGoogleAnalyticsCurrentScreen("car_search");
		
		return rootView;
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// saves filtered fields when pause
		ArrayList<FormObj> savedValues = new ArrayList<FormObj>();
		// Snapshots filled fields on every pause. The replay in onResume then keeps the labels
		// across activity switches and back navigation.
		saveFieldsState(savedValues);
		if (savedValues.size() != 0)
			this.savedValues = savedValues;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// Keys, listeners and values are applied again on every resume. Lookups go through the
		// activity's content view.
		setUpForm(getActivity().findViewById(R.id.content_view));
		// A count that arrived while paused is shown now, once, and the flag is cleared.
		if (updateResultsCountButtonOnResume) {
			updateResultsCountButton();
			updateResultsCountButtonOnResume = false;
		}
	}
	
	/**
	 * Order matters: keys and listeners come first, then either the presets or the saved-search
	 * values, and the replay comes last. setUpFormPresets reads savedValues before the replay
	 * nulls it, and setUpSavedValuesFromSavedSearch fills savedValues for that replay.
	 */
	private void setUpForm(View view) {
		
		setUpFormKeys(view);
		setUpFormListeners(view); // sets up listeners
		// setUpSavedValuesFromSavedSearch nulls preSavedSearch once applied, so a later resume
		// keeps the values already in the form and only sets the save button again.
		if (savedSearchId == -1) {
			setUpFormPresets(view); // sets up default values
			setUpResetButton(view);
		} else {
			if (preSavedSearch != null)
				setUpSavedValuesFromSavedSearch(); // sets saved search values
			setUpSaveButton(view);
		}
		restorePreviouslyFilledItems(view); // if there are saved values, restore them (from previous fragment, activity, etc...)
	}

	/**
	 * Edit mode turns the action bar's right text view into a "Salva" button and removes the
	 * drawable that reset mode puts on the same view. A click passes the live map, not a copy, to
	 * OnSearchSave.
	 */
	private void setUpSaveButton(View view) {
		
		TextView textViewSave = (TextView) view
				.findViewById(R.id.action_bar_right_text);
		textViewSave.setVisibility(View.VISIBLE);
		textViewSave.setText("Salva");
		textViewSave.setCompoundDrawables(null, null, null, null);
		textViewSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mSearchLaunchListener.OnSearchSave(mSearchInputMap);
			}
		});
	}

	private void showCarVersionItem() {
		
		getActivity().findViewById(R.id.form_version)
				.setVisibility(View.VISIBLE);
	}

	private void hideCarVersionItem() {
		
		getActivity().findViewById(R.id.form_version)
				.setVisibility(View.GONE);
	}

	/**
	 * Fresh-search mode shows the reset icon on the same action bar text view that edit mode uses
	 * for "Salva", with empty text.
	 */
	private void setUpResetButton(View view) {
		
		TextView textViewReset = (TextView) view
				.findViewById(R.id.action_bar_right_text);
		textViewReset.setVisibility(View.VISIBLE);
		textViewReset.setText("");
		textViewReset.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reset, 0, 0, 0);
		textViewReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Choice fields are cleared through Utils.Form. cleanOldFormItems then handles the
				// range, position and power fields, which this list does not cover. Clearing the
				// map afterwards triggers one more count refresh with no filters before the
				// listener hears of the reset.
				Utils.Form.clearFormFields(SearchFormFragment.this,
					R.id.form_brand, R.id.form_family, R.id.form_version,
					R.id.form_gear, R.id.form_online_from, R.id.form_fuel,
					R.id.form_traction, R.id.form_equipment, R.id.form_color,
					R.id.form_bodywork, R.id.form_offer_type, R.id.form_place,
					R.id.form_veichle, R.id.form_previous_owners);
				cleanOldFormItems();
				getActivity().findViewById(R.id.form_version)
						.setVisibility(View.GONE);

				mSearchInputMap.clear(); // clears input map
				mSearchLaunchListener.OnSearchReset();
			}
		});
	}

	/**
	 * Removes the map keys and labels of the range, position and power fields. cleanDistance only
	 * drops the distance key; the position label is emptied by cleanCap.
	 */
	private void cleanOldFormItems() {

		cleanCap();
		cleanDistance();
		cleanPower();
		cleanStartPrice();
		cleanEndPrice();
		cleanStartYear();
		cleanEndYear();
		cleanStartMileage();
		cleanEndMileage();
		cleanStartPrice();
		cleanEndPrice();
	}

	/**
	 * Gives each choice item the map key it writes under. The price, year, mileage, position and
	 * power items get no key here; the set and clean methods of this fragment manage them.
	 */
	private void setUpFormKeys(View view) {
		
		((CarAffinityFormItem) view.findViewById(R.id.form_brand)).setFieldKey(SEARCH_BRAND_ID);
		((CarAffinityFormItem) view.findViewById(R.id.form_version)).setFieldKey(SEARCH_VERSION_ID);
		((CarAffinityFormItem) view.findViewById(R.id.form_family)).setFieldKey(SEARCH_FAMILY_ID);
		((CarAffinityFormItem) view.findViewById(R.id.form_gear)).setFieldKey(SEARCH_GEAR);
		((CarAffinityFormItem) view.findViewById(R.id.form_traction)).setFieldKey(SEARCH_TRACTION);
		((CarAffinityFormItem) view.findViewById(R.id.form_fuel)).setFieldKey(SEARCH_FUEL);
		((CarAffinityFormItem) view.findViewById(R.id.form_bodywork)).setFieldKey(SEARCH_BODYWORK);
		((CarAffinityFormItem) view.findViewById(R.id.form_equipment)).setFieldKey(SEARCH_OPTIONAL);
		((CarAffinityFormItem) view.findViewById(R.id.form_color)).setFieldKey(SEARCH_COLOR);
		((CarAffinityFormItem) view.findViewById(R.id.form_online_from)).setFieldKey(SEARCH_ONLINE_FROM);
		((CarAffinityFormItem) view.findViewById(R.id.form_offer_type)).setFieldKey(SEARCH_OFFER_TYPE);
		((CarAffinityFormItem) view.findViewById(R.id.form_place)).setFieldKey(SEARCH_PLACE);
		((CarAffinityFormItem) view.findViewById(R.id.form_veichle)).setFieldKey(SEARCH_VEHICLE_TYPE);
		((CarAffinityFormItem) view.findViewById(R.id.form_previous_owners)).setFieldKey(SEARCH_PREV_OWN);
	}

	/**
	 * The type names passed to the dialog helpers must match the ones used in
	 * setUpSavedValuesFromSavedSearch and KEYS_ID_LIST. A restored search turns stored keys back
	 * into labels through the same tables.
	 */
	private void setUpFormListeners(final View view) {
		
		Utils.Form.setUpBrandFormItemListener(this);

		Utils.Form.setUpFamilyFormItemListener(this, true);
		
		Utils.Form.setUpVersionFormItemListener(this, false);

		// gear
		SingleChoiceListDialog.Options singleChoiceOptions = new SingleChoiceListDialog.Options(
			new AbstractMap.SimpleEntry<>(Integer.valueOf(-1), "Entrambi"), getString(R.string.cambio));
		// Gear is the only single-choice field given an extra entry, with key -1 and label
		// "Entrambi". The other single-choice fields pass null for it.
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this,
				R.id.form_gear, "gearType", singleChoiceOptions);

		// online from
		singleChoiceOptions = new SingleChoiceListDialog.Options(null, getString(R.string.online_da));
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this,
				R.id.form_online_from, "onlineFrom", singleChoiceOptions);

		// offer type
		singleChoiceOptions = new SingleChoiceListDialog.Options(null, getString(R.string.offerta));
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this, R.id.form_offer_type,
				"offerType", singleChoiceOptions);

		// previous owners
		singleChoiceOptions = new SingleChoiceListDialog.Options(null, getString(R.string.precedenti_proprietari));
		Utils.Form.setUpFormItemListenerSingleChoiceListDialog(this,
			R.id.form_previous_owners, "previousOwner",
			singleChoiceOptions);

		// fuel
		MultipleChoiceListDialog.Options multipleChoiceOptions =
			new MultipleChoiceListDialog.Options(getString(R.string.carburante));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_fuel,
			"fuel", multipleChoiceOptions);

		// traction
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.trazione));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_traction,
			"traction", multipleChoiceOptions);

		// bodywork
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.carrozzeria));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_bodywork,
			"bodyWork", multipleChoiceOptions);

		// equipment
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.equipaggiamento));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_equipment,
			"___OPTIONALSGLO___", multipleChoiceOptions);

		// color
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.colore_esterno));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_color,
				"___COLORS___", multipleChoiceOptions);

		// vehicle type
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.tipo_veicolo));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_veichle,
			"typeAuto", multipleChoiceOptions);

		// place of sitting
		multipleChoiceOptions = new MultipleChoiceListDialog.Options(getString(R.string.posti_sedere));
		Utils.Form.setUpFormItemListenerMultipleChoiceListDialog(this, R.id.form_place,
				"place", multipleChoiceOptions);

		view.findViewById(R.id.form_more_options).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// isMoreOptionsLayoutDisplayed holds the toggle state. Collapsing clears
						// color, equipment and online-from, so filters that are no longer visible
						// are dropped from the map.
						if (!isMoreOptionsLayoutDisplayed) {
							view.findViewById(R.id.more_options_layout)
									.setVisibility(View.VISIBLE);
							((CarAffinityFormItem) view
									.findViewById(R.id.form_more_options))
									.setFieldName(getResources().getString(
											R.string.meno_opzioni));
							isMoreOptionsLayoutDisplayed = true;
						} else {
							view.findViewById(R.id.more_options_layout)
									.setVisibility(View.GONE);
							((CarAffinityFormItem) view
									.findViewById(R.id.form_more_options))
									.setFieldName(getResources().getString(
											R.string.piu_opzioni));
							// when removing manually force-clears these
							// fields
							Utils.Form.clearFormFields(
								SearchFormFragment.this,
								R.id.form_color, R.id.form_equipment, 
								R.id.form_online_from);
							isMoreOptionsLayoutDisplayed = false;
						}
					}
				});

		// price
		setUpPriceListener();

		// registration year
		setUpYearListener();

		// mileage
		setUpMileageListener();

		// position
		setUpPositionListener();

		// power
		setUpPowerListener();

		// used/new
		setUpUsedNewListeners();

		// fire search
		setUpFireSearchListener();
	}

	private void setUpFireSearchListener() {
		
		getActivity().findViewById(R.id.search_car_bt_fire)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The action bar's right text holds this form's reset or save action, so
						// it is hidden before the results are launched.
						getActivity().findViewById(R.id.action_bar_right_text)
							.setVisibility(View.GONE);
						mSearchLaunchListener.OnSearchLaunch(mSearchInputMap);
					}
				});
	}

	/**
	 * Shows the last fetched count; for example, 42 gives "42 Risultati". It is called from
	 * onPostExecute or, for a count that came in while paused, from onResume.
	 */
	private void updateResultsCountButton() {
		
		((TextView) getActivity().findViewById(R.id.search_car_bt_fire))
				.setText(mCurrentResultsCount.toString() + " Risultati");
	}

	/**
	 * Only a form without a snapshot gets the default start-price key 1000. The key goes into the
	 * map alone, so the price label is not changed here, but the count refresh already includes
	 * it.
	 */
	private void setUpFormPresets(View view) {
		
		// set down default form values if none were saved
		if (savedValues == null) {

			setStartPrice(1000);
		}
	}

	/**
	 * Each side goes through setStartPrice or setEndPrice, and a null key removes that side. The
	 * label is then rewritten from both strings, replacing the partial text the clean methods
	 * leave. Keys are typed Object because saved searches pass their raw stored values.
	 */
	private void setPriceRange(
		Object startPriceKey, String startPriceStr, Object endPriceKey, String endPriceStr) {
		
		setStartPrice(startPriceKey);
		setEndPrice(endPriceKey);

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_price))
				.setFieldValue(null, Utils.Form.getRangeStr(startPriceStr, endPriceStr));
	}

	private void setStartPrice(Object startPriceKey) {
		
		if (startPriceKey == null) {
			
			cleanStartPrice();
		} else {

			mSearchInputMap.put(SEARCH_PRICE_START, startPriceKey);
		}
	}

	private void setEndPrice(Object endPriceKey) {
		
		if (endPriceKey == null) {

			cleanEndPrice();
		} else {

			mSearchInputMap.put(SEARCH_PRICE_END, endPriceKey);
		}
	}

	/**
	 * Removes the start key and strips only the start part of the shown range through Utils.Form,
	 * so an end bound that is still set keeps its label.
	 */
	private void cleanStartPrice() {
		
		mSearchInputMap.remove(SEARCH_PRICE_START);
		
		String oldText = ((CarAffinityFormItem) 
				getActivity().findViewById(R.id.form_price)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_price))
			.setFieldValue(
					null, 
					Utils.Form.removeStartValueFromRangeStr(oldText));
	}

	private void cleanEndPrice() {
		
		mSearchInputMap.remove(SEARCH_PRICE_END);

		String oldText = ((CarAffinityFormItem) 
				getActivity().findViewById(R.id.form_price)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_price))
			.setFieldValue(
					null, 
					Utils.Form.removeEndValueFromRangeStr(oldText));
	}

	private void setUpPriceListener() {
		
		// adds price fields
		getActivity().findViewById(R.id.form_price).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The price list comes from the local database. It is handed to the dialog
					// together with a wildcard entry with a blank label and the current start and
					// end keys. The result arrives in SearchNumberPickersListener tagged
					// PRICE_DIALOG.
					List<AbstractMap.SimpleEntry<Object, String>> pricesList = 
							getDb().getKeysValuesFromDb("price");
					Object fromPriceKey =
							mSearchInputMap.get(SEARCH_PRICE_START);
					Object toPriceKey =
							mSearchInputMap.get(SEARCH_PRICE_END);
					NumberPickerPairDialog dialog = 
						NumberPickerPairDialog.getInstance(pricesList,
							new AbstractMap.SimpleEntry<Object, String>(SEARCH_WILDCARD, " "),
							false, fromPriceKey, toPriceKey,
							getResources().getString(R.string.prezzo),
							new SearchNumberPickersListener(PRICE_DIALOG));
					dialog.show(getActivity().getSupportFragmentManager(), PRICE_DIALOG);
				}
			});
	}

	private void setYearRange(
		Integer startYearKey, String startYearStr, Integer endYearKey, String endYearStr) {
		
		setStartYear(startYearKey);
		setEndYear(endYearKey);

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_year))
				.setFieldValue(null, Utils.Form.getRangeStr(startYearStr, endYearStr));
	}

	private void setStartYear(Integer startYearKey) {
		
		if (startYearKey == null) {

			cleanStartYear();
		} else {

			mSearchInputMap.put(SEARCH_YEAR_START, startYearKey);
		}
	}

	private void setEndYear(Integer endYearKey) {
		
		if (endYearKey == null) {

			cleanEndYear();
		} else {

			mSearchInputMap.put(SEARCH_YEAR_END, endYearKey);
		}
	}

	private void cleanStartYear() {
		
		mSearchInputMap.remove(SEARCH_YEAR_START);

		String oldText = ((CarAffinityFormItem) 
				getActivity().findViewById(R.id.form_year)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_year))
			.setFieldValue(null, Utils.Form.removeStartValueFromRangeStr(oldText));
	}

	private void cleanEndYear() {
		
		mSearchInputMap.remove(SEARCH_YEAR_END);
		
		String oldText = ((CarAffinityFormItem) 
			getActivity().findViewById(R.id.form_year)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_year))
			.setFieldValue(null, Utils.Form.removeEndValueFromRangeStr(oldText));
	}

	private void setUpYearListener() {
		
		// adds registration year fields
		getActivity().findViewById(R.id.form_year).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same flow as price, but with the registry-year list, true as the third
					// argument, and the result tagged YEAR_DIALOG.
					List<AbstractMap.SimpleEntry<Object, String>> yearsList = 
							mLocalDatabase.getKeysValuesFromDb("registryYear");
					Object fromYear = mSearchInputMap.get(SEARCH_YEAR_START);
					Object toYear = mSearchInputMap.get(SEARCH_YEAR_END);
					NumberPickerPairDialog dialog = NumberPickerPairDialog.getInstance(
							yearsList, new AbstractMap.SimpleEntry<Object,String>(SEARCH_WILDCARD, " "), 
							true, fromYear, toYear, 
							getResources().getString(R.string.anno),
							new SearchNumberPickersListener(YEAR_DIALOG));
					dialog.show(getActivity().getSupportFragmentManager(), YEAR_DIALOG);
				}
			});
	}

	private void setMileageRange(
		Integer startMileageKey, String startMileageStr, Integer endMileageKey, String endMileageStr) {
		
		setStartMileage(startMileageKey);
		setEndMileage(endMileageKey);

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_mileage))
				.setFieldValue(null, 
					Utils.Form.getRangeStr(startMileageStr, endMileageStr));
	}

	private void setStartMileage(Integer startMileageKey) {
		
		if (startMileageKey == null)
			cleanStartMileage();
		else
			mSearchInputMap.put(SEARCH_MILEAGE_START, startMileageKey);
	}

	private void setEndMileage(Integer endMileageKey) {
		
		if (endMileageKey == null)
			cleanEndMileage();
		else
			mSearchInputMap.put(SEARCH_MILEAGE_END, endMileageKey);
	}

	private void cleanStartMileage() {
		
		mSearchInputMap.remove(SEARCH_MILEAGE_START);

		String oldText = ((CarAffinityFormItem) 
				getActivity().findViewById(R.id.form_mileage)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_mileage))
			.setFieldValue(
				null, Utils.Form.removeStartValueFromRangeStr(oldText));
	}

	private void cleanEndMileage() {
		
		mSearchInputMap.remove(SEARCH_MILEAGE_END);

		String oldText = ((CarAffinityFormItem) 
			getActivity().findViewById(R.id.form_mileage)).getFieldValue();

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_mileage))
			.setFieldValue(null, 
					Utils.Form.removeEndValueFromRangeStr(oldText));
	}

	private void setUpMileageListener() {
		
		// adds mileage fields
		getActivity().findViewById(R.id.form_mileage).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same flow as price, using the kilometer list copied into a new list; the
					// result is tagged MILEAGE_DIALOG.
					List<AbstractMap.SimpleEntry<Object,String>> mileagesList = 
						new ArrayList<AbstractMap.SimpleEntry<Object,String>>();
					mileagesList.addAll(mLocalDatabase.getKeysValuesFromDb("kilometer"));
					Object fromMileage =
							mSearchInputMap.get(SEARCH_MILEAGE_START);
					Object toMileage =
							mSearchInputMap.get(SEARCH_MILEAGE_END);
					NumberPickerPairDialog dialog =
						NumberPickerPairDialog.getInstance(mileagesList,
							new AbstractMap.SimpleEntry<Object, String>(SEARCH_WILDCARD, " "),
							false, fromMileage, toMileage,
							getResources().getString(R.string.chilometraggio),
							new SearchNumberPickersListener(MILEAGE_DIALOG));
					dialog.show(getActivity().getSupportFragmentManager(), MILEAGE_DIALOG);
				}
			});
	}

	/**
	 * Stores the cap text as typed and labels the position item "Cap: " followed by that text. A
	 * distance chosen afterwards is appended to this label by setDistance.
	 */
	private void setCap(String capStr) {
		
		mSearchInputMap.put(SEARCH_CAP, capStr);
		((CarAffinityFormItem) getActivity().findViewById(R.id.form_position)).setFieldValue(
			null, "Cap: " + capStr);
	}

	private void cleanCap() {
		
		mSearchInputMap.remove(SEARCH_CAP);
		((CarAffinityFormItem) getActivity().findViewById(R.id.form_position)).setFieldValue(
			null, "");
	}

	private void setDistance(Object distanceKey, Object distanceStr) {
		
		// Keys are compared by reference. The wildcard entry added in showDistanceDialog holds the
		// SEARCH_WILDCARD constant itself, so choosing it removes the distance key, while any
		// database entry stores its own key.
		if (distanceKey == SEARCH_WILDCARD)
			cleanDistance();
		else {

			mSearchInputMap.put(SEARCH_DISTANCE, distanceKey);

			String position = ((CarAffinityFormItem) getActivity().findViewById(
					R.id.form_position)).getFieldValue();

			// Appends the chosen label to the current position text; for example, "Cap: 12345"
			// with label L becomes "Cap: 12345, L". A null position text is passed through
			// unchanged.
			if (position != null)
				position += ", " + distanceStr;
			((CarAffinityFormItem) getActivity().findViewById(R.id.form_position)).setFieldValue(
				null, position);
		}
	}

	private void cleanDistance() {
		
		mSearchInputMap.remove(SEARCH_DISTANCE);
		// the position form item text is left untouched here
	}

	/**
	 * Opened right after a valid cap. The first entry is the "Qualsiasi" wildcard, followed by the
	 * database distances, and the selection goes straight to setDistance.
	 */
	private void showDistanceDialog() {
		
		List<AbstractMap.SimpleEntry<Object,String>> distancesList = 
			new ArrayList<AbstractMap.SimpleEntry<Object,String>>();
		distancesList.add(new AbstractMap.SimpleEntry<Object,String>(SEARCH_WILDCARD, 
				getResources().getString(R.string.qualsiasi)));
		distancesList.addAll(
				mLocalDatabase.getKeysValuesFromDb("distance"));

		Object selectedKey = mSearchInputMap.get(SEARCH_DISTANCE);

		SingleChoiceListDialog.Options options = new SingleChoiceListDialog.Options(
			null, getResources().getString(R.string.distanza));
		options.keyValueList = distancesList;
		SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(
			options,
			new SingleChoiceListDialog.ListDialogListener() {
				@Override
				public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {

					Object newKey = dialog.getKeyValueList().get(itemPos).getKey();
					Object newValue = dialog.getKeyValueList().get(itemPos).getValue();
					setDistance(newKey, newValue);
				}
			});
		dialog.show(getActivity().getSupportFragmentManager(), DISTANCE_DIALOG);
	}

	private void setUpPositionListener() {
		
		// adds position fields
		getActivity().findViewById(R.id.form_position).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The cap dialog opens with the stored cap, or null when none is set. Its
					// buttons are handled by CapEditTextListener.
					EditTextDialog dialog = EditTextDialog.getInstance(
							(String) mSearchInputMap.get(SEARCH_CAP),
							getResources().getString(R.string.cap),
							new CapEditTextListener());
					dialog.show(getActivity().getSupportFragmentManager(), CAP_DIALOG);
				}
			});
	}

	private void setPower(String powerKey, String powerStr) {
		
		// Uses the same reference check as setDistance, against the wildcard entry added in
		// setUpPowerListener. In both branches the label becomes powerStr.
		if (powerKey == SEARCH_WILDCARD)
			cleanPower();
		else {

			// Other keys have the form start:end and are split at the first colon; for example,
			// "55:74" gives start 55 and end 74. A key with no colon or a non-numeric part throws.
			Integer startPower = Integer
				.valueOf(powerKey.substring(0, powerKey.indexOf(":")));
			Integer endPower = Integer.valueOf(powerKey.substring(
				powerKey.indexOf(":") + 1, powerKey.length()));

			mSearchInputMap.put(SEARCH_POWER_START, startPower);
			mSearchInputMap.put(SEARCH_POWER_END, endPower);
		}
		((CarAffinityFormItem) getActivity().findViewById(R.id.form_power))
				.setFieldValue(null, powerStr);
	}

	/**
	 * Removes both power keys and empties the label. It serves reset and the wildcard choice.
	 */
	private void cleanPower() {
		
		mSearchInputMap.remove(SEARCH_POWER_START);
		mSearchInputMap.remove(SEARCH_POWER_END);

		((CarAffinityFormItem) getActivity().findViewById(R.id.form_power))
			.setFieldValue(null, "");
	}

	/**
	 * Returns the live map, not a copy, so writes through it pass through CallBackHashMap and
	 * trigger a count refresh.
	 */
	@Override
	public Map<String,Object> getMap() {
		
		return mSearchInputMap;
	}

	@Override
	public LocalDatabase getDb() {
		
		return mLocalDatabase;
	}

	private void setUpPowerListener() {
		
		// adds power fields
		getActivity().findViewById(R.id.form_power).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The list starts with the "Qualsiasi" wildcard, followed by the database
					// power ranges. The dialog's choice is turned into map keys by setPower.
					List<AbstractMap.SimpleEntry<Object, String>> powerList = 
							new ArrayList<AbstractMap.SimpleEntry<Object, String>>();
					powerList.add(new AbstractMap.SimpleEntry<Object, String>(SEARCH_WILDCARD,
							getResources().getString(R.string.qualsiasi)));
					powerList.addAll(mLocalDatabase
							.getKeysValuesFromDb("powerRange"));
					String selectedValue = null;
					if (mSearchInputMap.get(SEARCH_POWER_START) != null)
						selectedValue = mSearchInputMap.get(SEARCH_POWER_START)
								+ ":"
								+ mSearchInputMap.get(SEARCH_POWER_END);

					SingleChoiceListDialog.Options options = 
						new SingleChoiceListDialog.Options(null, getResources().getString(R.string.potenza) + " KW(CV)");
					options.keyValueList = powerList;
					SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(
						options,
						new SingleChoiceListDialog.ListDialogListener() {
							@Override
							public void onItemClick(SingleChoiceListDialog dialog, int itemPos) {

								String newKey = (String) dialog.getKeyValueList().get(itemPos).getKey();
								String newValue = dialog.getKeyValueList().get(itemPos).getValue();
								setPower(newKey, newValue);
							}
						});
					dialog.show(getActivity().getSupportFragmentManager(), POWER_DIALOG);
				}
			});
	}

	/**
	 * Each click sets IsUsed and swaps the pair of icons. Before any click the key is absent, and
	 * the search carries no used/new filter.
	 */
	private void setUpUsedNewListeners() {
		
		getActivity().findViewById(R.id.form_used_cars).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((ImageView) v).setImageDrawable(
						getResources().getDrawable(R.drawable.used_car_active));
					((ImageView) getActivity().findViewById(R.id.form_new_cars)).setImageDrawable(
							getResources().getDrawable(R.drawable.new_car_default));
					mSearchInputMap.put(SEARCH_IS_USED, true);
				}
			});
		getActivity().findViewById(R.id.form_new_cars).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((ImageView) v).setImageDrawable(
						getResources().getDrawable(R.drawable.new_car_active));
					((ImageView) getActivity().findViewById(R.id.form_used_cars)).setImageDrawable(
						getResources().getDrawable(R.drawable.used_car_default));
					mSearchInputMap.put(SEARCH_IS_USED, false);
				}
			});
	}

	/**
	 * Each filled map key adds one FormObj for its item. Choice fields keep both label and real
	 * value. Ranges, power and position keep only the label, because their real values are the
	 * separate start, end or cap keys that stay in the map. Distance has no entry of its own; its
	 * text is part of the position label.
	 */
	private void saveFieldsState(ArrayList<FormObj> savedValues) {
		
		if (mSearchInputMap.get(SEARCH_BRAND_ID) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_brand)));

		if (mSearchInputMap.get(SEARCH_FAMILY_ID) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_family)));

		if (mSearchInputMap.get(SEARCH_VERSION_ID) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_version)));

		if (mSearchInputMap.get(SEARCH_GEAR) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_gear)));

		if (mSearchInputMap.get(SEARCH_TRACTION) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_traction)));

		if (mSearchInputMap.get(SEARCH_FUEL) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_fuel)));

		if (mSearchInputMap.get(SEARCH_BODYWORK) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_bodywork)));

		if (mSearchInputMap.get(SEARCH_OPTIONAL) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_equipment)));

		if (mSearchInputMap.get(SEARCH_COLOR) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_color)));

		if (mSearchInputMap.get(SEARCH_ONLINE_FROM) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_online_from)));

		if (mSearchInputMap.get(SEARCH_OFFER_TYPE) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_offer_type)));

		if (mSearchInputMap.get(SEARCH_PLACE) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) 
					getActivity().findViewById(R.id.form_place)));

		if (mSearchInputMap.get(SEARCH_VEHICLE_TYPE) != null)
			savedValues.add(getFormObj((CarAffinityFormItem) getActivity().findViewById(
					R.id.form_veichle)));
		
		if (mSearchInputMap.get(SEARCH_PRICE_END) != null ||
				mSearchInputMap.get(SEARCH_PRICE_START) != null)
			savedValues.add(getFormObjOnlyDisplayedValue(
					(CarAffinityFormItem) getActivity().findViewById(R.id.form_price)));

		if (mSearchInputMap.get(SEARCH_YEAR_END) != null ||
				mSearchInputMap.get(SEARCH_YEAR_START) != null)
			savedValues.add(getFormObjOnlyDisplayedValue(
					(CarAffinityFormItem) getActivity().findViewById(R.id.form_year)));

		if (mSearchInputMap.get(SEARCH_POWER_END) != null ||
				mSearchInputMap.get(SEARCH_POWER_START) != null)
			savedValues.add(getFormObjOnlyDisplayedValue(
					(CarAffinityFormItem) getActivity().findViewById(R.id.form_power)));

		if (mSearchInputMap.get(SEARCH_MILEAGE_END) != null ||
				mSearchInputMap.get(SEARCH_MILEAGE_START) != null)
			savedValues.add(getFormObjOnlyDisplayedValue(
					(CarAffinityFormItem) getActivity().findViewById(R.id.form_mileage)));

		if (mSearchInputMap.get(SEARCH_CAP) != null)
			savedValues.add(getFormObjOnlyDisplayedValue(
					(CarAffinityFormItem) getActivity().findViewById(R.id.form_position)));
	}

	/**
	 * Takes the label, the real value and the view id from the item, so the replay can restore
	 * both.
	 */
	private FormObj getFormObj(CarAffinityFormItem view) {

		FormObj formObj = new FormObj();
		formObj.displayedValue = view.getFieldValue();
		formObj.value = view.getFieldRealValue();
		formObj.takeOnlyDisplayedValue = false;
		formObj.viewId = view.getId();
		return formObj;
	}

	/**
	 * Leaves value null; the replay passes null as the real value, and the map keeps the true
	 * keys.
	 */
	private FormObj getFormObjOnlyDisplayedValue(CarAffinityFormItem view) {
		
		FormObj formObj = new FormObj();
		formObj.displayedValue = view.getFieldValue();
		formObj.takeOnlyDisplayedValue = true;
		formObj.viewId = view.getId();
		return formObj;
	}

	private void restorePreviouslyFilledItems(View view) {
	// two purposes:
	// restore values from previous form instance
	// or restores values from saved search

		// if there are values saved, fill each previously filled field
		// these last instances are FormObj type

		if (savedValues != null) {

			for (FormObj currentObj : savedValues) {

				CarAffinityFormItem curItem = (CarAffinityFormItem) view.findViewById(currentObj.viewId);
				// Label-only entries pass null as the real value, so the item shows the text while
				// the map keeps the start, end or cap keys.
				curItem.setFieldValue(
					(currentObj.takeOnlyDisplayedValue) ? null : currentObj.value,
					currentObj.displayedValue);
			}

			// Nulling the snapshot keeps the next resume from replaying these labels over later
			// edits.
			savedValues = null;
		}

		// this is to show correct icons
		if (mSearchInputMap.get(SEARCH_IS_USED) != null) {

			// Only the false case swaps icons here. A true value keeps whatever icons the layout
			// shows.
			if (!(Boolean) mSearchInputMap.get(SEARCH_IS_USED)) {

				((ImageView) getActivity().findViewById(R.id.form_new_cars)).setImageDrawable(
					getResources().getDrawable(R.drawable.new_car_active));
				((ImageView) getActivity().findViewById(R.id.form_used_cars)).setImageDrawable(
					getResources().getDrawable(R.drawable.used_car_default));
			}
		}
		// same
		if (mSearchInputMap.get(SEARCH_VERSION_ID) != null 
			|| (mSearchInputMap.get(SEARCH_FAMILY_ID) != null 
				&& mLocalDatabase.carVersionExists((Integer) mSearchInputMap.get(SEARCH_FAMILY_ID))))
			getActivity().findViewById(R.id.form_version).setVisibility(View.VISIBLE);
	}

	private class CapEditTextListener implements 
	EditTextDialog.EditTextDialogListener {
		/** Listeners for CAP Dialog */

		@Override
		public void onDialogPositiveClick(EditTextDialog dialog) {

			String insertedCap = dialog.getEditTextText();
			// Inputs shorter than five characters, such as "1234", are rejected with a toast and
			// leave the map as it was. Longer inputs go on to the database check.
			if (insertedCap == null || insertedCap.length() < 5) {

				Utils.showToast(getActivity(), "Cap non valido");
			} else {

				// A known cap is stored and the distance dialog follows. An unknown cap is
				// reported and any earlier cap is cleared.
				if (mLocalDatabase.capExists(insertedCap)) {

					setCap(insertedCap);
					showDistanceDialog();
				} else {

					Utils.showToast(getActivity(), "Il cap inserito non esiste");
					cleanCap();
				}
			}
		}

		@Override
		public void onDialogNegativeClick(EditTextDialog dialog) {

			cleanCap();
		}

	}

	/**
	 * One listener class serves the price, year and mileage dialogs; mDialogId decides which range
	 * setter receives the result.
	 */
	private class SearchNumberPickersListener implements 
	NumberPickerPairDialog.NumberPickerDialogListener {

		private String mDialogId;

		public SearchNumberPickersListener(String dialogId) {

			mDialogId = dialogId;
		}

		@Override
		public void onDialogPositiveClick(NumberPickerPairDialog dialog) {

			Integer key1 = null;
			Integer key2 = null;
			String value1 = null;
			String value2 = null;
			// Picker position 0 means no bound and leaves the key and label null; any other
			// position indexes the dialog's key-value list. For example, "from" at 3 and "to" at 0
			// set the start from entry 3 and remove the end. The keys are cast to Integer, so a
			// non-Integer key throws here.
			if (dialog.getNpFrom().getValue() != 0) {

				key1 = (Integer) dialog.getKeyValueList().get(dialog.getNpFrom().getValue()).getKey();
				value1 = dialog.getKeyValueList().get(dialog.getNpFrom().getValue()).getValue();
			}
			if (dialog.getNpTo().getValue() != 0) {

				key2 = (Integer) dialog.getKeyValueList().get(dialog.getNpTo().getValue()).getKey();
				value2 = dialog.getKeyValueList().get(dialog.getNpTo().getValue()).getValue();
			}

			switch (mDialogId) {

				case PRICE_DIALOG:

					setPriceRange(key1, value1, key2, value2);

					break;

				case YEAR_DIALOG:

					setYearRange(key1, value1, key2, value2);

					break;

				case MILEAGE_DIALOG:

					setMileageRange(key1, value1, key2, value2);

					break;
			}
		}

		/**
		 * Cancelling clears both sides of the range for the dialog that was shown.
		 */
		@Override
		public void onDialogNegativeClick(NumberPickerPairDialog dialog) {

			switch (mDialogId) {

				case PRICE_DIALOG:

					cleanStartPrice();
					cleanEndPrice();

					break;

				case YEAR_DIALOG:

					cleanStartYear();
					cleanEndYear();

					break;

				case MILEAGE_DIALOG:

					cleanStartMileage();
					cleanEndMileage();

					break;
			}
		}

	}

	/**
	 * Builds a FormObj list from preSavedSearch for restorePreviouslyFilledItems and writes the
	 * range labels directly. Stored numbers are normalized with Utils.handleJSONNumber before the
	 * database lookups and label strings.
	 */
	private void setUpSavedValuesFromSavedSearch() {
		
		ArrayList<FormObj> savedValues = new ArrayList<FormObj>();
		String itemValue;

		for (Triple item: KEYS_ID_LIST) {

			if (preSavedSearch.get(item.keyInMap) != null) {

				FormObj formObj = new FormObj();
				formObj.viewId = item.idInLayout;
				formObj.value = preSavedSearch.get(item.keyInMap); 

				// Brands and families have their own lookups. Other entries use the generic
				// key-value table, passing strings as they are and numbers through
				// handleJSONNumber.
				if (item.typeInDb.compareTo("Brands") == 0) {

					itemValue = mLocalDatabase.getBrand(
							Utils.handleJSONNumber(preSavedSearch.get(item.keyInMap)).toString());

				} else if (item.typeInDb.compareTo("BrandFamilies") == 0) {

					itemValue = mLocalDatabase.getFamily(
							Utils.handleJSONNumber(preSavedSearch.get(item.keyInMap)).toString());

				} else if (preSavedSearch.get(item.keyInMap) instanceof String) {

					itemValue = mLocalDatabase.getValueFromKeyValuesTable(
							item.typeInDb, (String) preSavedSearch.get(item.keyInMap));

				} else {

					itemValue = mLocalDatabase.getValueFromKeyValuesTable(
							item.typeInDb, 
							Utils.handleJSONNumber(preSavedSearch.get(item.keyInMap)).toString());

				}

				formObj.displayedValue = itemValue;
				savedValues.add(formObj);
			}
		}
		// car version Ids
		if (preSavedSearch.get(SEARCH_VERSION_ID) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_version;
			// The stored list is wrapped in a JSONArray as the item's real value. The labels are
			// joined with ", ", as in the version picker result.
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_VERSION_ID));
			
			itemValue = null;
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_VERSION_ID)) {

				// Each version id is cast to Integer, so a stored entry of another type throws
				// here.
				String nextStr = mLocalDatabase.getVersion(Utils.handleJSONNumber((Integer) s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}
		// Shows the version item under the same rule that restorePreviouslyFilledItems applies to
		// the live map.
		if (preSavedSearch.get(SEARCH_VERSION_ID) != null 
			|| (preSavedSearch.get(SEARCH_FAMILY_ID) != null 
				&& mLocalDatabase.carVersionExists((Integer) preSavedSearch.get(SEARCH_FAMILY_ID))))
			getActivity().findViewById(R.id.form_version).setVisibility(View.VISIBLE);

		// The list-valued fields below share one pattern. The real value is a JSONArray, each
		// element is looked up under its type name, and the labels are joined with ", "; for
		// example, elements labelled P and Q give "P, Q".
		if (preSavedSearch.get(SEARCH_FUEL) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_fuel;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_FUEL));
			itemValue = null;
			
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_FUEL)) {

				String nextStr;
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"fuel", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"fuel", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}
		
		if (preSavedSearch.get(SEARCH_TRACTION) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_traction;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_TRACTION));
			itemValue = null;
			
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_TRACTION)) {

				String nextStr;
				
				if (s instanceof String)
					nextStr = mLocalDatabase
							.getValueFromKeyValuesTable("traction", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"traction", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		if (preSavedSearch.get(SEARCH_BODYWORK) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_bodywork;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_BODYWORK));
			itemValue = null;
			
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_BODYWORK)) {

				String nextStr;
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"bodyWork", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"bodyWork", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		if (preSavedSearch.get(SEARCH_OPTIONAL) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_equipment;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_OPTIONAL));
			itemValue = null;
			
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_OPTIONAL)) {

				String nextStr;
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"___OPTIONALSGLO___", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"___OPTIONALSGLO___", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		if (preSavedSearch.get(SEARCH_COLOR) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_color;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_COLOR));
			
			itemValue = null;
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_COLOR)) {

				String nextStr;
				
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"___COLORS___", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"___COLORS___", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		if (preSavedSearch.get(SEARCH_VEHICLE_TYPE) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_veichle;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_VEHICLE_TYPE));
			itemValue = null;
			
			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_VEHICLE_TYPE)) {

				String nextStr;
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"typeAuto", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"typeAuto", 
							Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		if (preSavedSearch.get(SEARCH_PLACE) != null) {

			FormObj formObj = new FormObj();
			formObj.viewId = R.id.form_place;
			formObj.value = new JSONArray((List) preSavedSearch.get(SEARCH_PLACE));
			
			itemValue = null;

			for (Object s: (List<Object>) preSavedSearch.get(SEARCH_PLACE)) {

				String nextStr;
				
				if (s instanceof String)
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"place", (String) s);
				else
					nextStr = mLocalDatabase.getValueFromKeyValuesTable(
							"place", Utils.handleJSONNumber(s).toString());

				if (itemValue == null)
					itemValue = nextStr;
				else
					itemValue += ", " + nextStr;
			}

			formObj.displayedValue = itemValue;
			savedValues.add(formObj);
		}

		// The range setters write both the labels and the map keys. The putAll at the end then
		// overwrites those keys with the raw stored values.
		if (preSavedSearch.get(SEARCH_PRICE_END) != null ||
				preSavedSearch.get(SEARCH_PRICE_START) != null) {

			String priceStart = (preSavedSearch.get(SEARCH_PRICE_START) == null) ?
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_PRICE_START)));
			String priceEnd = (preSavedSearch.get(SEARCH_PRICE_END) == null) ? 
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_PRICE_END)).intValue());
			setPriceRange(preSavedSearch.get(SEARCH_PRICE_START), priceStart,
					preSavedSearch.get(SEARCH_PRICE_END), priceEnd);
		}

		if (preSavedSearch.get(SEARCH_YEAR_END) != null ||
				preSavedSearch.get(SEARCH_YEAR_START) != null) {

			String yearsStart = (preSavedSearch.get(SEARCH_YEAR_START) == null) ?
				null : Utils.handleJSONNumber(preSavedSearch.get(SEARCH_YEAR_START)).toString();
			String yearsEnd = (preSavedSearch.get(SEARCH_YEAR_END) == null) ?
				null : Utils.handleJSONNumber(preSavedSearch.get(SEARCH_YEAR_END)).toString();
			setYearRange(
				Utils.handleJSONNumber(
					preSavedSearch.get(SEARCH_YEAR_START)), yearsStart,
				Utils.handleJSONNumber(
					preSavedSearch.get(SEARCH_YEAR_END)), yearsEnd);
		}

		// Power gets only a "start-end" label here; its keys reach the map through putAll.
		if (preSavedSearch.get(SEARCH_POWER_END) != null ||
				preSavedSearch.get(SEARCH_POWER_START) != null) {

			String kwStart = (preSavedSearch.get(SEARCH_POWER_START) == null) ?
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_POWER_START)));
			String kwEnd = (preSavedSearch.get(SEARCH_POWER_END) == null) ?
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_POWER_END)).intValue());
			((CarAffinityFormItem) getActivity().findViewById(R.id.form_power))
					.setFieldValue(null, 
						kwStart + "-" + kwEnd);
		}
		
		if (preSavedSearch.get(SEARCH_MILEAGE_END) != null ||
				preSavedSearch.get(SEARCH_MILEAGE_START) != null) {

			String mlStart = (preSavedSearch.get(SEARCH_MILEAGE_START) == null) ?
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_MILEAGE_START)));
			String mlEnd = (preSavedSearch.get(SEARCH_MILEAGE_END) == null) ?
				null : Utils.getBulletedString(
					Utils.handleJSONNumber(preSavedSearch.get(SEARCH_MILEAGE_END)).intValue());
			setMileageRange(
				Utils.handleJSONNumber(preSavedSearch.get(SEARCH_MILEAGE_START)), mlStart,
				Utils.handleJSONNumber(preSavedSearch.get(SEARCH_MILEAGE_END)), mlEnd);
		}

		// The position label is the cap, followed by ", " and the distance number when one is
		// stored. It has no "Cap: " prefix, unlike the label setCap writes.
		if (preSavedSearch.get(SEARCH_CAP) != null) {

			String cap = (String) preSavedSearch.get(SEARCH_CAP);
			String distance = (preSavedSearch.get(SEARCH_DISTANCE) == null) ?
				null : 
					", " + Utils.handleJSONNumber(preSavedSearch.get(SEARCH_DISTANCE)).toString();
			((CarAffinityFormItem) getActivity().findViewById(R.id.form_position))
					.setFieldValue(null, 
							cap + (distance == null ? "" : distance));
		}

		// adds saved parameters to search input map
		mSearchInputMap.putAll(preSavedSearch);

		// Hands the list to restorePreviouslyFilledItems, which setUpForm calls next.
		this.savedValues = savedValues;
		preSavedSearch = null;
	}

	// refreshes the results count shown on the search button
	void onMapUpdate() {

		// Starts a new task on every map change; tasks already running are left to finish.
		new UpdateResultsCountTask().execute();
	}

	private class UpdateResultsCountTask extends AsyncTask<Integer,Integer,Integer>{

		/**
		 * FAIL, NO_INTERNET and INTERRUPTED are negative codes. Only SUCCESS updates the button,
		 * and only NO_INTERNET shows a toast.
		 */
		private static final int FAIL = -1;

		private static final int NO_INTERNET = -2;

		private static final int INTERRUPTED = -3;
		
		private static final int SUCCESS = 1;

		private static final int NO_RESULTS = 2;

		@Override
		protected void onPreExecute() {

			mUpdatingResultsCount = true;
		}

		@Override
		protected Integer doInBackground(Integer ...params) {

			try {

				// Cancellation is checked before and after the network call, so a task cancelled
				// during the call returns INTERRUPTED.
				if (isCancelled())
					return INTERRUPTED;

				// A null map skips the request, leaves the previous count in place and still
				// reports SUCCESS.
				if (mSearchInputMap != null)
					mCurrentResultsCount = 
						CarAffinityNetHelper.getInstance(getActivity())
							.getSearchResultsCount(mSearchInputMap);

			} catch (Exception e) {

				// NoInternetException is told apart from every other exception; all others become
				// FAIL.
				return (e instanceof CarAffinityNetHelper.NoInternetException) ? NO_INTERNET : FAIL;
			}

			return (isCancelled()) ? INTERRUPTED : SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == SUCCESS) {

				// When the fragment is not resumed, the count stays in mCurrentResultsCount and
				// the button is updated from onResume.
				if (isResumed())
					updateResultsCountButton();
				else
					updateResultsCountButtonOnResume = true;
			
			} else if (result == NO_INTERNET) {
				
				Utils.showToast(getActivity(), "Connettività internet assente.");
			}
		}

		/**
		 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so cancelled tasks
		 * reset the updating flag here.
		 */
		@Override
		protected void onCancelled() {

			super.onCancelled();
			mUpdatingResultsCount = false;
		}
	}
}
