/*
 * Extends TextView to draw text in one of three Titillium Web weights loaded through the shared
 * Typefaces cache, and to add extra space below the text. Instances inflated from XML read the
 * font weight and the extra space from attributes in init. The context-only constructor applies
 * the bold weight and adds no extra space. setCarAffinityFont can switch the font later.
 */
package com.alnoro.caraffinity.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.ui.Typefaces;

/**
 * TextView that draws text with the default Car Affinity font.
 */
public class CarAffinityTextView extends TextView {
    
    public static final String REGULAR = "fonts/TitilliumWeb-Regular.ttf";
    public static final String BOLD = "fonts/TitilliumWeb-Bold.ttf";
    public static final String BLACK = "fonts/TitilliumWeb-Black.ttf";

    private static final String TAG = "CATextView";
    /**
     * Pixels added to the measured height in onMeasure. It stays 0 unless the ca_last_line_margin
     * attribute sets it.
     */
    private int mLastLineMargin;

    public CarAffinityTextView(Context context) {
        super(context);
        setCarAffinityFont(context);
    }

    public CarAffinityTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarAffinityTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Used only by the context-only constructor, so views built in code default to BOLD while
     * views from XML default to REGULAR.
     */
    private void setCarAffinityFont(Context ctx) {
        Typeface tf = null;
        try {
            tf = Typefaces.get(ctx, BOLD);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
        }
        if (tf != null) {
            setTypeface(tf);
        }
    }

    public void setCarAffinityFont(Context ctx, String font) {
        Typeface tf = null;
        try {
            tf = Typefaces.get(ctx, font);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
        }
        if (tf != null) {
            setTypeface(tf);
        }
    }

    private void init(Context ctx, AttributeSet attrs) {
        TypedArray a=ctx.getTheme().obtainStyledAttributes(attrs,R.styleable.CarAffinityTextView,0,0);
        try {
            Integer fontType = a.getInteger(R.styleable.CarAffinityTextView_ca_font_type, 0);
            mLastLineMargin = a.getDimensionPixelSize(R.styleable.CarAffinityTextView_ca_last_line_margin, 0);
            String font;
            // Maps the attribute's integer to a font: 1 gives BOLD, 2 gives BLACK, and 0 or any
            // other value gives REGULAR.
            switch (fontType) {
                case 1:
                    font = BOLD;
                    break;
                case 2:
                    font = BLACK;
                    break;
                case 0:
                default:
                    font = REGULAR;
                    break;
            }
            setCarAffinityFont(ctx, font);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Adds the margin after TextView has measured itself, so a view measured at 40 px with a 6
        // px margin reports 46 px.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + mLastLineMargin);
    }
}
