/*
 * Each constructor lets Button finish its own setup first and then applies the regular Titillium
 * Web font through the shared Typefaces cache. Buttons built in code and buttons inflated from XML
 * therefore look the same.
 */
package com.alnoro.caraffinity.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.alnoro.caraffinity.ui.Typefaces;

/**
 * Button that draws text with the default Car Affinity font.
 */
public class CarAffinityButton extends Button {
    private static final String TAG = "CAButton";

    public CarAffinityButton(Context context) {
        super(context);
        setCarAffinityFont(context);
    }

    public CarAffinityButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCarAffinityFont(context);
    }

    public CarAffinityButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCarAffinityFont(context);
    }

    private void setCarAffinityFont(Context ctx) {
        Typeface tf = null;
        try {
            tf = Typefaces.get(ctx, "fonts/TitilliumWeb-Regular.ttf");
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
        }
        if (tf != null) {
            setTypeface(tf);
        }
    }

}
