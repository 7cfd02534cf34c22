/*
 * Lets the user pick a car brand from one of two lists, a short list of famous brands or a full
 * list that can be searched, and returns the chosen brand's name and id to the caller as the
 * activity result. onCreate builds the views, then the listeners, then the adapters. mSelection
 * records which list is on screen; the two image buttons and the search box change it through
 * selectListViewMode. Typing in the search box forces the full list and re-queries the database
 * through that list's filter query provider.
 */
package com.alnoro.caraffinity.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.adapters.SimpleAdapter;
import com.alnoro.caraffinity.storage.LocalDatabase;
import com.alnoro.caraffinity.ui.Utils;

public class CarBrandsActivity extends BaseActivity {
	/**
	 * These two values are what mSelection holds and the cases selectListViewMode switches on.
	 */
	private static final int FAMOUS_BRANDS = 0, ALL_BRANDS = 1;
	public static final int BRAND_SELECTED = 0;
	/**
	 * Starts as FAMOUS_BRANDS to match the adapter installed at the end of setUpAdapters; the
	 * click listeners compare against it so that tapping the active icon does nothing.
	 */
	int mSelection = FAMOUS_BRANDS;
	ListView mBrandSimpleList;
	LocalDatabase mLocalDatabase;
	SimpleAdapter mFamousBrandsAdapter, mBrandsAdapter;
	/**
	 * Extra keys under which the chosen brand's name and id go into the result intent.
	 */
	public static final String BRAND_NAME = "brandName", BRAND_ID = "brandId";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_brands);
		setUpActionBarAndDrawer();
		// Fetched before setUpAdapters, which queries it for both cursors.
		mLocalDatabase = LocalDatabase.getInstance(this);
		setUpViews();
		setUpListeners();
		setUpAdapters();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Filtering swaps the full list's cursor, so the adapters close the ones they hold now.
		mFamousBrandsAdapter.changeCursor(null);
		mBrandsAdapter.changeCursor(null);
	}

	@Override
	protected void setUpActionBarAndDrawer() {
		mDrawerLayout = Utils.setUpDrawer(this);
		Utils.setUpActionBar(this, mDrawerLayout, getResources().getString(R.string.marca));
	}
	
	private void setUpViews(){
		mBrandSimpleList = (ListView)findViewById(R.id.brands_lv_simple_brands);
	}
	
	/**
	 * Lights the icon of the chosen mode, resets the other one and swaps the list's adapter; a
	 * value that is neither constant changes no view but is still stored in mSelection.
	 */
	private void selectListViewMode(int selection){
		switch(selection){
		case FAMOUS_BRANDS:
			((ImageView)findViewById(R.id.car_brand_iv_all)).setImageDrawable(getResources().getDrawable(R.drawable.all_brand_default));
			((ImageView)findViewById(R.id.car_brand_iv_populars)).setImageDrawable(getResources().getDrawable(R.drawable.top_brand_active));
			mBrandSimpleList.setAdapter(mFamousBrandsAdapter);
			mFamousBrandsAdapter.notifyDataSetChanged();
			break;
		case ALL_BRANDS:
			((ImageView)findViewById(R.id.car_brand_iv_all)).setImageDrawable(getResources().getDrawable(R.drawable.all_brand_active));
			((ImageView)findViewById(R.id.car_brand_iv_populars)).setImageDrawable(getResources().getDrawable(R.drawable.top_brand_default));
			mBrandSimpleList.setAdapter(mBrandsAdapter);
			mBrandsAdapter.notifyDataSetChanged();
			break;
		}
		mSelection = selection;
	}

	/**
	 * The item listener needs mBrandSimpleList, so setUpViews must run first; the adapters are not
	 * touched until a text change fires.
	 */
	private void setUpListeners() {
		setUpBrandsBtListener();
		setUpFamousBrandsBtListener();
		setUpBrandItemListener();
		setUpSearchListener();
	}
	
	private void setUpFamousBrandsBtListener(){
		findViewById(R.id.car_brand_iv_populars).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelection!=CarBrandsActivity.FAMOUS_BRANDS)
					selectListViewMode(FAMOUS_BRANDS);
			}
		});
	}
	
	private void setUpBrandsBtListener(){
		findViewById(R.id.car_brand_iv_all).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSelection!=CarBrandsActivity.ALL_BRANDS)
					selectListViewMode(ALL_BRANDS);
			}
		});
	}
	
	private void setUpSearchListener(){
		((EditText)findViewById(R.id.car_brand_et)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// searching always happens on the full brand list
				if(mSelection==CarBrandsActivity.FAMOUS_BRANDS)
					selectListViewMode(ALL_BRANDS);
				// The filter runs the query provider set in setUpAdapters with the typed text, and
				// the adapter then shows the cursor it returns.
				mBrandsAdapter.getFilter().filter(cs.toString());
				mBrandsAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
		});
	}
	
	private void setUpBrandItemListener(){
		mBrandSimpleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Name and id come from tags on the clicked row view rather than from the cursor
				// position, so they stay correct after the filter swaps the cursor.
				String brandName = (String)view.getTag(R.id.tag_row_name);
				Integer brandId = (Integer)view.getTag(R.id.tag_row_id);
				Intent resultingIntent = new Intent();
				resultingIntent.putExtra(BRAND_NAME, brandName);  
				resultingIntent.putExtra(BRAND_ID, brandId);  
				// The caller gets RESULT_OK with both extras once this activity finishes.
				setResult(RESULT_OK, resultingIntent);
				finish();
			}
		});
	}
	
	private void setUpAdapters(){
		mFamousBrandsAdapter = new SimpleAdapter(this, mLocalDatabase.getFamousBrands(), true);
		mBrandsAdapter = new SimpleAdapter(this, mLocalDatabase.getBrands(), false);
		mBrandsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			@Override
			public Cursor runQuery(CharSequence cs) {
				// Blank or whitespace-only text reloads the whole list; otherwise the trimmed text
				// is passed to the query, so "  ab " searches for "ab".
				return (cs == null || cs.toString().trim().compareTo("") == 0)?mLocalDatabase.getBrands():mLocalDatabase.getBrands(cs.toString().trim());
			}
		});
		// Starts in famous-brands mode, consistent with mSelection = FAMOUS_BRANDS.
		mBrandSimpleList.setAdapter(mFamousBrandsAdapter);
	}

}
