/*
 * Loads font files from the app's assets by path and caches each Typeface under that path, so
 * repeated requests share one instance.
 */
package com.alnoro.caraffinity.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

    private static final Hashtable<String, Typeface> mCache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String name) {
        // Locking the map makes the check-then-load step atomic, so two threads never load the
        // same font twice.
        synchronized(mCache) {
            if (!mCache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(), name);
                mCache.put(name, t);
            }
            return mCache.get(name);
        }
    }
}
