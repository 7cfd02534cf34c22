/*
 * Arranges child views in rows, left to right, starting a new row when the next child would pass
 * the right edge. onMeasure and onLayout walk the children in the same order, skip GONE ones, and
 * use the same wrapping rule: onMeasure works from zero and onLayout works from the padding edges.
 * As a result, layout places children on the rows that measuring assumed. Each child's own
 * LayoutParams give the gap after it and the extra height it adds below its row.
 */
package com.alnoro.caraffinity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them onto a new row when the width runs out.
 * Each child's LayoutParams give the space after it and below its row.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         * Builds params in code; the child always sizes to wrap its content.
         */
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        /**
         * Inflated params read the width and height from XML but always get zero spacing.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            horizontalSpacing = 0;
            verticalSpacing = 0;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // When the parent gives no width limit, rows never wrap and the view's width becomes its
        // widest row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The child may be as wide as the content area but no wider, while its height is left
            // free.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The x > 0 test keeps the first child of a row in place even when it alone is wider
            // than maxWidth. For example, with maxWidth 100 and three children each 40 wide with
            // spacing 10, the second child fits at 50 (50 + 40 = 90), but the third, at x = 100,
            // moves to a new row.
            if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // The width is taken before the spacing is added, so a row's trailing gap does not
            // widen the view.
            widest = Math.max(widest, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            // A row is as tall as its tallest child plus that child's vertical spacing. This is
            // also true of the last row, so its spacing adds to the total height.
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
        int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit is measured from this view's left edge, to match the offsets that
        // child.layout uses.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // This mirrors the check in onMeasure, shifted by the left padding.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxX) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children whose params fail this check have their params replaced through
        // generateLayoutParams, so the casts in onMeasure and onLayout hold.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The sizes of the given params are not carried over; the replacement wraps content and
        // has no spacing.
        return new LayoutParams(0, 0);
    }
}
