/*
 * Displays the car ads passed in through the fragment arguments and sets up the host activity's
 * action bar for sorting and for saving, editing or deleting a search. The host activity must
 * implement AbsListView.OnScrollListener, OnReorderListener and SaveSearchListener; onAttach casts
 * it to each one and fails at once if any is missing. newInstance packs the arguments, onCreate
 * unpacks them, and onCreateView builds a CarAdAdapter from them and wires buttons found in the
 * activity's R.id.content_view. When redirectToLoginActivity is set, every action bar click opens
 * LoginActivity instead of doing its usual action. The public helpers use the list and adapter, so
 * they work only after onCreateView.
 */
package com.alnoro.caraffinity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.LoginActivity;
import com.alnoro.caraffinity.adapters.CarAdAdapter;
import com.alnoro.caraffinity.dialogs.SingleChoiceListDialog;
import com.alnoro.caraffinity.entities.CarAd;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of car ads resulting from the user's search
 */
public class CarListFragment extends Fragment {

    /**
     * Host activity acting as scroll listener, set in onAttach and attached to the list in
     * onCreateView.
     */
    private AbsListView.OnScrollListener mScrollListener;
    private CarAdAdapter mAdapter;
    private OnReorderListener mOnReorderListener;
    private SaveSearchListener mSaveSearchListener;
    /**
     * Ads read from the "carList" argument in onCreate and passed to every adapter this fragment
     * builds.
     */
    private ArrayList<CarAd> mCars;
    /**
     * Never null after onCreate, because getBoolean falls back to false; it chooses between the
     * edit and the save button.
     */
    private Boolean isSavedSearch;
    private ListView mListView;
    /**
     * Holds -1 when newInstance got no timestamp; passed unchanged to CarAdAdapter.
     */
    private Long savedSearchLastRunTs;
    /**
     * Read from the arguments in onCreate; besides redirecting the action bar clicks, it is also
     * handed to CarAdAdapter.
     */
    private boolean redirectToLoginActivity = false;

    /**
     * Interface that the instantiating activity must implement in order to be notified if
     * the user wants to sort results He has to put {@link CarListFragment.OnReorderListener}
     * as implemented interface
     */
    public interface OnReorderListener {
        void onReorder(Object newOrderBy);
    }

    /**
     * Interface that the instantiating activity must implement in order to be notified if
     * the user wants to save search or if he wants to edit it.
     * He has to put {@link CarListFragment.SaveSearchListener}
     * as implemented interface
     */

    public interface SaveSearchListener {
        public void onSaveSearch();

        public void onEditSearch();

        public void onDeleteSearch();
    }

    /**
     * Instantiates a new CarListFragment.
     *
     * @return A brand-new instance of CarListFragment.
     */
    public static CarListFragment newInstance(ArrayList<CarAd> cars, Boolean isSavedSearch,
                                              Long savedSearchLastRunTs, boolean redirectToLoginActivity) {
        CarListFragment fragment = new CarListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("carList", cars);
        // A null isSavedSearch or savedSearchLastRunTs is left out of the bundle, so onCreate
        // reads false and -1 for it.
        if (savedSearchLastRunTs != null)
            args.putLong("savedSearchLastRunTs", savedSearchLastRunTs);
        if (isSavedSearch != null)
            args.putBoolean("isSavedSearch", isSavedSearch);
        args.putBoolean("redirectToLoginActivity", redirectToLoginActivity);
        fragment.setArguments(args);
        return fragment;
    }

    public CarListFragment() {
    }

    /**
     * Turns the activity's right action bar text view into a sort button whose click opens a
     * single-choice dialog of orderings read from the local database under "orderByCars".
     */
    private void setUpOrderByButton(View v) {
        TextView orderByTextView = (TextView) v.findViewById(R.id.action_bar_right_text);
        orderByTextView.setVisibility(View.VISIBLE);
        orderByTextView.setText("");
        orderByTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sorting, 0, 0, 0);
        orderByTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (redirectToLoginActivity) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    SingleChoiceListDialog.Options singleChoiceOptions = new SingleChoiceListDialog.Options(null, getString(R.string.ordina_per));
                    List<AbstractMap.SimpleEntry<Object, String>> keyValueList = ((BaseActivity) getActivity()).getLocalDatabase().getKeysValuesFromDb("orderByCars");
                    // Prepends a "Standard" entry keyed -1, so picking the first row reports -1 to
                    // onReorder and the stored options move down one row; with two stored
                    // orderings, itemPos 2 yields the second stored key.
                    keyValueList.add(0, new AbstractMap.SimpleEntry<Object, String>(-1, "Standard"));
                    singleChoiceOptions.keyValueList = keyValueList;

                    SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(singleChoiceOptions,
                            new SingleChoiceListDialog.ListDialogListener() {

                                @SuppressWarnings("unchecked")
                                @Override
                                public void onItemClick(SingleChoiceListDialog dialog,
                                                        int itemPos) {
                                    // The key comes from the dialog's own list, so itemPos maps
                                    // back to the entries built above; the host decides how to
                                    // redo the search.
                                    Object newKey = dialog.getKeyValueList().get(itemPos).getKey();
                                    mOnReorderListener.onReorder(newKey);
                                }
                            });

                    dialog.show(getActivity()
                                    .getSupportFragmentManager(),
                            singleChoiceOptions.dialogName);
                }
            }
        });
    }

    /**
     * Shows the save icon in the first right action slot. setUpEditSearchButton uses the same
     * ImageView, so a later call of either replaces the icon and the click listener.
     */
    private void setUpSaveSearchButton(View v) {
        ImageView rightIcon = (ImageView) v.findViewById(R.id.action_bar_iv_first_right_action);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageDrawable(getResources().getDrawable(R.drawable.savesearch));
        rightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (redirectToLoginActivity) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    mSaveSearchListener.onSaveSearch();
                }
            }
        });
    }

    /**
     * Used for searches that are already saved: the click offers a two-row dialog whose keys
     * "edit" and "delete" choose the SaveSearchListener callback.
     */
    private void setUpEditSearchButton(View v) {
        ImageView rightIcon = (ImageView) v.findViewById(R.id.action_bar_iv_first_right_action);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageDrawable(getResources().getDrawable(R.drawable.edit));
        rightIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (redirectToLoginActivity) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    SingleChoiceListDialog.Options singleChoiceOptions = new SingleChoiceListDialog.Options(null, "Ricerca salvata");
                    List<AbstractMap.SimpleEntry<Object, String>> keyValueList = new ArrayList<AbstractMap.SimpleEntry<Object, String>>();
                    keyValueList.add(new AbstractMap.SimpleEntry<Object, String>("edit", "Modifica la ricerca salvata"));
                    keyValueList.add(new AbstractMap.SimpleEntry<Object, String>("delete", "Elimina la ricerca salvata"));

                    singleChoiceOptions.keyValueList = keyValueList;

                    SingleChoiceListDialog dialog = SingleChoiceListDialog.getInstance(singleChoiceOptions,
                            new SingleChoiceListDialog.ListDialogListener() {

                                @SuppressWarnings("unchecked")
                                @Override
                                public void onItemClick(SingleChoiceListDialog dialog,
                                                        int itemPos) {
                                    // Any key other than "edit" leads to deletion; with the two
                                    // entries above, that key can only be "delete".
                                    if (((String) dialog.getKeyValueList().get(itemPos).getKey()).compareTo("edit") == 0)
                                        mSaveSearchListener.onEditSearch();
                                    else
                                        mSaveSearchListener.onDeleteSearch();
                                }
                            });

                    dialog.show(getActivity()
                                    .getSupportFragmentManager(),
                            singleChoiceOptions.dialogName);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Each cast rethrows with a message naming the missing interface, so a host that lacks one
        // fails at attach time rather than at the first click or scroll.
        super.onAttach(activity);
        try {
            mScrollListener = (AbsListView.OnScrollListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AbsListView.OnScrollListener (for carListFragment");
        }

        try {
            mOnReorderListener = (OnReorderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReorderListener (for carListFragment");
        }

        try {
            mSaveSearchListener = (SaveSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SaveSearchListener (for carListFragment");
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, which holds for instances built through newInstance.
        mCars = getArguments().getParcelableArrayList("carList");
        isSavedSearch = getArguments().getBoolean("isSavedSearch");
        savedSearchLastRunTs = getArguments().getLong("savedSearchLastRunTs", -1);
        redirectToLoginActivity = getArguments().getBoolean("redirectToLoginActivity", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.generic_list, container, false);

        // The buttons belong to the activity layout, not to v, so they are looked up through
        // getActivity; the activity must already contain R.id.content_view.
        setUpOrderByButton(getActivity().findViewById(R.id.content_view));
        // Saved searches get the edit/delete menu and new searches get the save button, both in
        // the same icon slot.
        if (isSavedSearch)
            setUpEditSearchButton(getActivity().findViewById(R.id.content_view));
        else
            setUpSaveSearchButton(getActivity().findViewById(R.id.content_view));
        mListView = (ListView) v.findViewById(R.id.list);

        mAdapter = new CarAdAdapter((BaseActivity) getActivity(), mCars, savedSearchLastRunTs, redirectToLoginActivity);

        mListView.setAdapter(mAdapter);
        // Row clicks are handled by the adapter's listener, not by this fragment.
        mListView.setOnItemClickListener(mAdapter.getOnCarClickListener());
        // Must come after mListView is assigned, because setOnScrollListener dereferences it.
        setOnScrollListener(mScrollListener);
        mAdapter.notifyDataSetChanged();

        ((BaseActivity) getActivity()).sendGoogleAnalyticsCurrentScreen("car_search_result");

        return v;
    }

    /**
     * Replaces the list's scroll listener; mListView is only set in onCreateView, so this must not
     * be called earlier.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mListView.setOnScrollListener(listener);
    }

    /**
     * Refreshes the rows from the current adapter without rebuilding it.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new adapter from the current fields and swaps it in, dropping whatever state the
     * old adapter held; the scroll listener set earlier stays on the list view.
     */
    public void reloadDataSet() {
        mAdapter = new CarAdAdapter((BaseActivity) getActivity(), mCars, savedSearchLastRunTs, redirectToLoginActivity);
        mListView.setAdapter(mAdapter);
    }
}
