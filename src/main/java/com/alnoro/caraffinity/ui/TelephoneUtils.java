/*
 * Reads the SIM's line number from TelephonyManager. When the number starts with neither "+" nor
 * "0", it is prefixed with what Iso2Prefix.getPhone returns for the SIM country code. An empty or
 * unreadable number comes back as null.
 */
package com.alnoro.caraffinity.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class TelephoneUtils {

    public static String getSimPhoneNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String areaCodePrefix = "";
        // The prefix stays empty when the SIM reports no country code, so "5551234" is then
        // returned unchanged.
        if (tMgr.getSimCountryIso() != null) {
            String iso = tMgr.getSimCountryIso();
            if (!TextUtils.isEmpty(iso)) {
                areaCodePrefix = Iso2Prefix.getPhone(iso);
            }
        }
        Log.d("SIM_COUNTRY_ISO", String.valueOf(tMgr.getSimCountryIso()));
        Log.d("SIM_OPERATOR", tMgr.getSimOperator());
        Log.d("SIM_NUMBER", readPhoneNumber(tMgr));
        String mPhoneNumber = readPhoneNumber(tMgr);
        if(!TextUtils.isEmpty(mPhoneNumber)) {
            if (mPhoneNumber.startsWith("+") || mPhoneNumber.startsWith("0")) {
                //NOOP
            } else {
                mPhoneNumber = areaCodePrefix + mPhoneNumber;
            }
        }else {
            mPhoneNumber = null;
        }
        return mPhoneNumber;
    }

    /**
     * Any exception from getLine1Number, and any null or empty result, becomes an empty string, so
     * callers never get null from this method.
     */
    static String readPhoneNumber(TelephonyManager tmg) {
        String simPhoneNumber = "";
        try {
            simPhoneNumber = tmg.getLine1Number();
            if (TextUtils.isEmpty(simPhoneNumber)) {
                simPhoneNumber = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            simPhoneNumber = "";
        }
        return simPhoneNumber;
    }
}
