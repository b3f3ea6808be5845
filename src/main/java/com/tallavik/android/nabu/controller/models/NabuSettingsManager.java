/*
 * Shared singleton that saves and reads NabuSettings per device through AvroStore and starts
 * SettingsService. Locally made settings get model and serial number from PairingManager before
 * saving. Loading scans all stored records for a matching DeviceID and otherwise falls back to
 * defaults built from the selected device. Log calls run only when debugLogging is set, and it
 * starts false.
 */
package com.tallavik.android.nabu.controller.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.controller.services.SettingsService;
import com.tallavik.android.nabu.controller.utils.UserPrefs;

import java.util.ArrayList;

public class NabuSettingsManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile NabuSettingsManager instance;
    boolean debugLogging = false;

    private NabuSettingsManager() {
    }

    public static NabuSettingsManager getInstance() {
        if (instance == null) {
            synchronized (NabuSettingsManager.class) {
                if (instance == null) {
                    instance = new NabuSettingsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Saves against the key PairingManager reports as selected; if that key is null or empty,
     * saveSettings returns without saving.
     */
    @Deprecated
    public void saveSettingsLegacy(Context context, NabuSettings settings, boolean fromServer) {
        saveSettings(context, PairingManager.getInstance().getSelectedKey(context), settings, fromServer);
    }

    /**
     * Returns without saving when settings is null or deviceId is empty, and also skips saving
     * when settings has no DeviceID of its own. deviceId is used only for the pairing lookups and
     * the UserPrefs flag and is never written into settings.
     */
    public void saveSettings(Context context, String deviceId, NabuSettings settings, boolean fromServer) {
        if (settings == null) {
            if (debugLogging) {
                Logger.e("onSaveSettings: settings is null");
            }
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            if (debugLogging) {
                Logger.i("onSaveSettings: Device ID null");
            }
            return;
        }
        if (TextUtils.isEmpty(settings.DeviceID)) {
            if (debugLogging) {
                Logger.i("onSaveSettings: settings deviceId is null");
            }

        } else {

            // Local settings take model and serial number from the pairing record of deviceId, and
            // an empty lookup leaves the existing field alone; settings from the server are saved
            // as they came.
            if (!fromServer) {
                String model = PairingManager.getInstance().getModelByKey(context, deviceId);
                String serialNumber = PairingManager.getInstance().getNameByKey(context, deviceId);

                if (!TextUtils.isEmpty(model)) {
                    settings.Model = model;
                }
                if (!TextUtils.isEmpty(serialNumber)) {
                    settings.SerialNumber = serialNumber;
                }
            }

            AvroStore.getInstance(context).save(settings);

            // Marks in UserPrefs that this device's settings came from the server; local saves
            // leave the flag untouched.
            if (fromServer)
                UserPrefs.setSetting(context, deviceId, fromServer);
        }
    }

    /**
     * With no selected device this returns a fresh NabuSettings rather than null.
     */
    public NabuSettings getSettings(Context context) {
        if (PairingManager.getInstance().hasSelectedDevice(context)) {
            String deviceId = PairingManager.getInstance().getSelectedKey(context);
            return loadSettings(context, deviceId);
        }
        return new NabuSettings();
    }

    public NabuSettings loadSettings(Context context, String deviceId) {

        if (TextUtils.isEmpty(deviceId)) {
            if (debugLogging) {
                Logger.d("onLoadSetting, DeviceId is null");
            }
            return null;
        }
        // Default result when no stored record matches: it carries deviceId, but the model and
        // serial number of the currently selected device.
        NabuSettings currentSettings = new NabuSettings();
        currentSettings.DeviceID = deviceId;
        currentSettings.Model = PairingManager.getInstance().getSelectedModel(context);
        currentSettings.SerialNumber = PairingManager.getInstance().getSelectedName(context);
        try {
            // Loads every stored record and returns the first whose DeviceID equals deviceId
            // exactly (case-sensitive); a record with a null DeviceID never matches.
            ArrayList<NabuSettings> settings = AvroStore.getInstance(context).load(new NabuSettings());
            if (settings != null && settings.size() > 0) {
                for (NabuSettings setting : settings) {
                    if (deviceId.equals(setting.DeviceID)) {
                        currentSettings = setting;
                        if (debugLogging)
                            Logger.i("Load Setting from db: " + currentSettings.toString());
                        return currentSettings;
                    }
                }
                if (debugLogging) {
                    Logger.i("no setting is find in db");
                }

            }

        } catch (final NullPointerException e) {

            // A NullPointerException while loading is swallowed, and the defaults built above are
            // returned.
            if (debugLogging) {
                Logger.d(e.getMessage());
            }
        }
        return currentSettings;
    }

    /**
     * Removes the stored settings of every device, not just one; any failure is printed and
     * ignored.
     */
    public void clearSettings(Context context) {
        try {
            AvroStore.getInstance(context).truncate(new NabuSettings());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSettingsService(Context context) {
        Intent intent = new Intent(context, SettingsService.class);
        context.startService(intent);
    }

    /**
     * Passes the id under EXTRA_DEVICE_ID with UPLOAD_SETTINGS set to true, whereas
     * startSettingsService sends no extras.
     */
    public void uploadSettings(Context context, String deviceId) {
        Bundle data = new Bundle();
        data.putString("EXTRA_DEVICE_ID", deviceId);
        data.putBoolean("UPLOAD_SETTINGS", true);
        Intent reg = new Intent(context, SettingsService.class);
        reg.putExtras(data);
        context.startService(reg);
    }
}
