/*
 * Settings screen with one switch for automatic sleep tracking, stored in the shared nabuSettings
 * as 1 or 0. onCreate binds the views and copies the stored value onto the switch. User toggles
 * write the value back, persist it and publish it on the settings topic.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;

public class ActivitySleepSetting extends BaseSettingActivity {

    @Bind(R.id.swAutoSleep)
    SwitchCompat swAutoSleep;
    @Bind(R.id.tvSleep_status)
    TextView tvStatus;

    /**
     * The change handler acts only while this is true. syncSwitchState lowers it around its own
     * setChecked, so loading the stored value is not saved back as a user change.
     */
    boolean ignoreCheckChanges = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sleep_setting);
        ButterKnife.bind(this);

        syncSwitchState();
    }


    public void syncSwitchState() {
        if (nabuSettings == null) {
            return;
        }

        ignoreCheckChanges = false;
        swAutoSleep.setChecked(nabuSettings.AutomaticSleepTracking == 1);
        ignoreCheckChanges = true;
    }

    @OnCheckedChanged(R.id.swAutoSleep)
    public void onAutoSleepCheckedChanged(boolean checked) {
        if (ignoreCheckChanges && nabuSettings != null) {
            Logger.d("Auto Sleep Checked changed to " + checked);

            nabuSettings.AutomaticSleepTracking = checked ? 1 : 0;
            persistSettings();

            publishSettings(SyncTopic.SETTINGS, nabuSettings);
        }
    }

}
