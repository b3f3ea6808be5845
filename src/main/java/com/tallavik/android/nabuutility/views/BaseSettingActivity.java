/*
 * Base for device settings screens. onCreate resolves the selected device from PairingManager and
 * loads its stored settings. If there is no device or no settings, it shows a dialog whose OK
 * button finishes the activity. Subclasses edit nabuSettings, save them with persistSettings, then
 * pass them to publishSettings with a SyncTopic.
 */
package com.tallavik.android.nabuutility.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.settings.SyncTopic;

public class BaseSettingActivity extends BaseBLEActivity {
    protected NabuSettings nabuSettings = null;
    /**
     * Both fields stay null when the lookups fail; onCreate still returns normally, so subclasses
     * should check them before use.
     */
    protected WearableDevice currentDevice = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        currentDevice = PairingManager.getInstance().getSelectedDevice(this);
        // Settings are keyed by the device's deviceId; without a device nothing is loaded and
        // nabuSettings keeps its null.
        if(currentDevice!=null){
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            // A device with no stored settings gets a different message from a missing device.
            if(nabuSettings==null){
                DialogHelper.showMessageWithListener(this, R.string.nabu_setting_not_found, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }else
            DialogHelper.showMessageWithListener(this, R.string.nabu_not_found, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home just finishes, without setting a result.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requires currentDevice to be non-null, since its deviceId keys the saved settings.
     */
    protected void persistSettings()
    {
        NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, true);
    }

    /**
     * Publishes settings that were already persisted to the given topic for the current device.
     */
    protected void publishSettings(SyncTopic topic, NabuSettings settings) {
        topic.publish(this, currentDevice, settings);
    }
}
