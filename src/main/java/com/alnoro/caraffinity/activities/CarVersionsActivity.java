/*
 * Multi-select list of the versions of the family whose id arrives in the "familyId" extra. Each
 * tap toggles a version in idList and nameList, the same set objects handed to the adapter along
 * with any preselected ids from PREDEFINED_VALUES. Back, or the "done" action in the bar, returns
 * both sets as array lists with RESULT_OK.
 */
package com.alnoro.caraffinity.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.CarVersionsAdapter;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class CarVersionsActivity extends BaseActivity {
	ListView mVersionSimpleList;
	Cursor mVersions;
	CarVersionsAdapter versionsAdapter;
	public static final String VERSION_NAMES = "versionNames";
	public static final String VERSION_IDS = "versionIds";
	public static final String PREDEFINED_VALUES = "predef";
	public static final int VERSION_SELECTED = 1;
	public static final int VERSION_NOT_SELECTED = 2;
	/**
	 * Sorted sets drop duplicates and each sort on its own, so in the returned lists position i of
	 * the names need not belong to position i of the ids, and two versions with equal names share
	 * one entry.
	 */
	public SortedSet<Integer> idList = new TreeSet<Integer>();
	public SortedSet<String> nameList = new TreeSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the families layout, which is why the list is found by families_lv_families.
		setContentView(R.layout.activity_car_families);
		setUpActionBarAndDrawer();
		setUpViews();
		mVersions = getVersions(getIntent().getExtras().getInt("familyId"));
		setUpAdapters();
		setUpListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVersions.close();
	}
	
	private void setUpListeners(){
		mVersionSimpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id tag decides the toggle; the name is added or removed alongside it.
				Integer versionId = (Integer)view.getTag(R.id.tag_row_id);
				String name = ((String)view.getTag(R.id.tag_row_name));
				// toggle the selection of the clicked version
				if(idList.contains(versionId)){
					((ImageView)view.findViewById(R.id.row_flag)).setImageResource(R.drawable.saved_search_empty);
					idList.remove(versionId);
					nameList.remove(name);
				}
				else{
					((ImageView)view.findViewById(R.id.row_flag)).setImageResource(R.drawable.saved_search_select);
					idList.add(versionId);
					nameList.add(name);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back never calls super; it always returns the current selection, even when empty, as
		// RESULT_OK. The sets are copied into ArrayLists because the intent extras take that type.
		Intent data = new Intent();
		data.putStringArrayListExtra(VERSION_NAMES, new ArrayList<String>(nameList));
		data.putIntegerArrayListExtra(VERSION_IDS, new ArrayList<Integer>(idList));
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void setUpActionBarAndDrawer() {
		mDrawerLayout = Utils.setUpDrawer(this);
		Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.modello));
		TextView rightAction = (TextView)findViewById(R.id.action_bar_right_text);
		rightAction.setVisibility(View.VISIBLE);
		rightAction.setText(R.string.fatto);
		rightAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The done action goes through onBackPressed, so both exits return the same
				// result.
				onBackPressed();
				
			}
		});
	}
	
	private Cursor getVersions(Integer familyId){
		if(familyId == null){
			Utils.showToast(this, "Per poter selezionare una versione di auto, è necessario selezionare prima una famiglia.");
			setResult(VERSION_NOT_SELECTED);
			finish();
		}
		return LocalDatabase.getInstance(this).getVersions(familyId.toString());
	}
	
	private void setUpAdapters(){
		// The adapter receives the same idList and nameList instances the click listener mutates;
		// getIntegerArrayList yields null when the caller passed no PREDEFINED_VALUES.
		versionsAdapter = new CarVersionsAdapter(this, mVersions, getIntent().getExtras().getIntegerArrayList(PREDEFINED_VALUES), idList, nameList);
		mVersionSimpleList.setAdapter(versionsAdapter);
	}
	
	private void setUpViews(){
		mVersionSimpleList = (ListView)findViewById(R.id.families_lv_families);
	}
}
