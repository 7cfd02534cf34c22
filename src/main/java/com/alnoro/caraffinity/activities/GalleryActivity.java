/*
 * Shows a slider of images whose URLs arrive as a string-array extra, optionally opening at a
 * requested slide. onCreate builds one slide per URL and applies the position extra. Auto-cycling
 * runs only while the activity is started: onStart turns it on when there are at least two URLs,
 * and onStop turns it off.
 */
package com.alnoro.caraffinity.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.ui.Utils;

public class GalleryActivity extends FragmentActivity
{
	
	/**
	 * Extra key for the int slide index to open at; a missing value reads as -1 and leaves the
	 * slider at its default position.
	 */
	public final static String CURRENT_POSITION = "curPos";
	public final static String PHOTO_URLS_EXTRA = "photos";
	
	/**
	 * Set in onCreate; onStart checks it for null before use, onStop calls it directly.
	 */
	SliderLayout mSlider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);
		mSlider = (SliderLayout) findViewById(R.id.slider);
		
		/* Retrieve the image list, and show a toast error if no images are available */
		if(getIntent().getExtras() == null)
		{
			Utils.showToast(this, "Nessuna immagine da visualizzare");
		}
		else
		{
			// A bundle without this array shows no slides and no toast; the toast only covers a
			// missing extras bundle.
			String photoUrls[] = getIntent().getExtras().getStringArray(PHOTO_URLS_EXTRA);
			if(photoUrls != null)
			{
				for (String photoUrl : photoUrls)
				{
					DefaultSliderView defaultSliderView = new DefaultSliderView(this);
					// CenterInside scales each image to fit inside the slide without cropping.
					defaultSliderView.image(photoUrl).setScaleType(BaseSliderView.ScaleType.CenterInside);
					mSlider.addSlider(defaultSliderView);
				}
			}
		}
		
		/* Check if a specific position has been requested */
		if(getIntent().getExtras() != null)
		{
			int selectedPos = getIntent().getExtras().getInt(CURRENT_POSITION, -1);
			if(selectedPos != -1)
			{
				mSlider.setCurrentPosition(selectedPos);
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(getIntent().getExtras() != null && mSlider != null)
		{
			String photoUrls[] = getIntent().getExtras().getStringArray(PHOTO_URLS_EXTRA);
			// A single image is never cycled: three URLs start cycling, one URL does not.
			if(photoUrls != null && photoUrls.length > 1)
			{
				mSlider.startAutoCycle();
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		// Pairs with startAutoCycle in onStart, so cycling halts whenever the activity leaves
		// view.
		mSlider.stopAutoCycle();
		super.onStop();
	}
}
