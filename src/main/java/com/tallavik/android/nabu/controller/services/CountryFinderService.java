package com.tallavik.android.nabu.controller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;

/**
 * Finds the country of the mobile network the phone is registered on and stores it as
 * LAST_KNOWN_COUNTRYCODE, the value CommonUtils.getCountryCode falls back on when the SIM gives
 * none. An empty network country (no cell network, e.g. Wi-Fi only) keeps the stored value.
 */
public class CountryFinderService extends IntentService {
    boolean debug = false;

    public CountryFinderService() {
        super("CountryFinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String code = "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getNetworkCountryIso();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(code)) {
            NabuPrefs.setString(this, "LAST_KNOWN_COUNTRYCODE", code);
            if (debug) Logger.d("Country code from network: " + code);
        }
    }
}
