package com.tallavik.android.nabuutility.views.settings;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;

/**
 * Where a settings screen publishes a change it has already persisted locally.
 */
public enum SyncTopic {
    /** The device settings: written to the band and uploaded to the server for that device. */
    SETTINGS;

    public void publish(BaseBLEActivity activity, WearableDevice device, NabuSettings settings) {
        activity.pushSettings(device.address, settings);
        NabuSettingsManager.getInstance().uploadSettings(activity, device.deviceId);
    }
}
