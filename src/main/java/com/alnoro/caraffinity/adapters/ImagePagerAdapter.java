/*
 * Pages a list of image sources, one ImageFragment per source. FragmentStatePagerAdapter keeps
 * only nearby pages alive, and updateData swaps the list and refreshes the pager.
 */
package com.alnoro.caraffinity.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.alnoro.caraffinity.fragments.ImageFragment;
import com.alnoro.caraffinity.ui.ImageSource;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private List<ImageSource> mImageSources;

    public ImagePagerAdapter(FragmentManager fm, List<ImageSource> imageSources) {
        super(fm);
        mImageSources = imageSources;
    }

    @Override
    public int getCount() {
        return mImageSources.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(mImageSources.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE whenever the list is non-empty makes the pager drop and rebuild
        // every page after notifyDataSetChanged, so replaced images actually appear.
        return mImageSources != null && mImageSources.size() != 0 ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public void updateData(List<ImageSource> data) {
        mImageSources = data;
        this.notifyDataSetChanged();
    }
}
