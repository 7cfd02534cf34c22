// Stand-in for the daimajia swipe library (not served): a row whose first child is the bottom view
// and whose last child is the surface. Opening slides the surface aside to show the bottom view.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private boolean mOpen;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        apply();
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void open() {
        mOpen = true;
        apply();
    }

    public void close() {
        mOpen = false;
        apply();
    }

    public void close(boolean smooth, boolean callListener) {
        close();
    }

    private void apply() {
        if (getChildCount() < 2) {
            return;
        }
        View bottom = getChildAt(0);
        View surface = getChildAt(getChildCount() - 1);
        bottom.setVisibility(mOpen ? VISIBLE : INVISIBLE);
        surface.setTranslationX(mOpen ? -Math.max(bottom.getWidth(), bottom.getMeasuredWidth()) : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        apply();
    }
}
