/*
 * Pages the user's car ads, one MyCarFragment per car. Each fragment receives its index and the
 * shared PositionOnClickListener, so a click inside a page can report back which car it came from
 * by position.
 */
package com.alnoro.caraffinity.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alnoro.caraffinity.entities.CarAd;
import com.alnoro.caraffinity.fragments.MyCarFragment;

import java.util.List;

public class MyCarPagerAdapter extends FragmentPagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = MyCarPagerAdapter.class.getSimpleName();

    private List<CarAd> mCars;
    private PositionOnClickListener mPositionOnClickListener;

    public interface PositionOnClickListener{
        public void onClick(int pos);
    }

    public MyCarPagerAdapter(FragmentManager fm, List<CarAd> cars, PositionOnClickListener positionIconOnClickListener) {
        super(fm);
        mCars = cars;
        mPositionOnClickListener = positionIconOnClickListener;
    }

    @Override
    public int getCount() {
        return mCars.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
        // Fragments already kept by the manager hold the car and listener they were created with.
        return MyCarFragment.newInstance(mCars.get(position), position,
                mPositionOnClickListener);
    }
}
