// Stand-in for the daimajia swipe library (not served): a list adapter that remembers which rows
// are open and applies it to each row's SwipeLayout.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the library, which adds a swipe listener to each row's SwipeLayout, this stub only
 * records rows opened by openItem and cleared by the close calls, then reapplies them in getView.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
    private final Set<Integer> mOpen = new HashSet<>();
    private Attributes.Mode mMode = Attributes.Mode.Single;

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public void setMode(Attributes.Mode mode) {
        mMode = mode;
    }

    public void openItem(int position) {
        if (mMode == Attributes.Mode.Single) {
            mOpen.clear();
        }
        mOpen.add(position);
        notifyDataSetChanged();
    }

    public void closeItem(int position) {
        mOpen.remove(position);
        notifyDataSetChanged();
    }

    public void closeAllItems() {
        mOpen.clear();
        notifyDataSetChanged();
    }

    public boolean isOpen(int position) {
        return mOpen.contains(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView == null ? generateView(position, parent) : convertView;
        fillValues(position, v);
        SwipeLayout swipe = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        if (swipe != null) {
            if (mOpen.contains(position)) {
                swipe.open();
            } else {
                swipe.close();
            }
        }
        return v;
    }
}
