/*
 * Lists the car families of the brand whose id arrives in the "brandId" extra and returns the
 * tapped family's name and id with RESULT_OK. When the ALL_FAMILIES extra is true, a synthetic
 * first row with id -1 stands for every model. The cursor is built in onCreate before the adapter
 * that wraps it, kept in mFamilies and closed in onDestroy.
 */
package com.alnoro.caraffinity.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.SimpleAdapter;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;

public class CarFamiliesActivity extends BaseActivity {
	ListView mFamilySimpleList;
	Cursor mFamilies;
	public static final String FAMILY_NAME = "familyName";
	public static final String FAMILY_ID = "familyId";
	/**
	 * Key of a boolean the caller passes in, not a result extra.
	 */
	public static final String ALL_FAMILIES = "allModels";
	public static final int FAMILY_SELECTED = 1;
	public static final int FAMILY_NOT_SELECTED = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_families);
		setUpActionBarAndDrawer();
		setUpViews();
		// Must run after setUpViews and before setUpAdapters, since the adapter is built around
		// this cursor.
		mFamilies = getFamilies(getIntent().getExtras().getInt("brandId"));
		setUpAdapters();
		setUpListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFamilies.close();
	}
	
	private void setUpListeners(){
		mFamilySimpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String familyName = (String)view.getTag(R.id.tag_row_name);
				Integer familyId = (Integer)view.getTag(R.id.tag_row_id);
				Intent resultingIntent = new Intent();
				resultingIntent.putExtra(FAMILY_NAME, familyName);  
				resultingIntent.putExtra(FAMILY_ID, familyId);  
				setResult(RESULT_OK, resultingIntent);
				finish();
			}
		});
	}
	
	@Override
	protected void setUpActionBarAndDrawer() {
		mDrawerLayout = Utils.setUpDrawer(this);
		Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.modello));
	}
	
	private Cursor getFamilies(Integer brandId){
		if(brandId == null){
			Utils.showToast(this, "Per poter selezionare una famiglia di auto, è necessario selezionare prima un brand.");
			// Result code the caller gets when no brand was supplied.
			setResult(FAMILY_NOT_SELECTED);
			finish();
		}
		Cursor cursor = LocalDatabase.getInstance(this).getFamilies(brandId.toString());
		// optionally prepend an "all models" row with id -1
		if(getIntent().getExtras().getBoolean(ALL_FAMILIES, false)){
			// Column names match the ones the adapter reads, so the synthetic row reads the same
			// way as database rows.
			MatrixCursor extras = new MatrixCursor(new String[] { "_id", "family" });
			extras.addRow(new Object[] { -1, "Tutti i modelli" });
			// The merged cursor yields the extra row first, then the database rows; closing it in
			// onDestroy closes both.
			cursor = new MergeCursor(new Cursor[] { extras, cursor });
		}
		return cursor;
	}
	
	private void setUpAdapters(){
		SimpleAdapter familyAdapter = new SimpleAdapter(this, mFamilies, false);
		mFamilySimpleList.setAdapter(familyAdapter);
	}
	
	private void setUpViews(){
		mFamilySimpleList = (ListView)findViewById(R.id.families_lv_families);
	}
}
