package com.alnoro.caraffinity;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * The application. It keeps in memory the "People" map of the last login, which the login screens
 * read and update.
 */
public class CarAffinityApplication extends Application {

    private static CarAffinityApplication sInstance;
    private Map<String, Object> mLoginInfoMap;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static CarAffinityApplication getInstance() {
        return sInstance;
    }

    public synchronized Map<String, Object> getLoginInfoMap() {
        return mLoginInfoMap;
    }

    public synchronized void setLoginInfoMap(Map<String, Object> loginInfoMap) {
        mLoginInfoMap = loginInfoMap == null ? null : new HashMap<>(loginInfoMap);
    }
}
