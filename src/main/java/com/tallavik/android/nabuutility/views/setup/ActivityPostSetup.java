/*
 * Final setup screen for a selected band. onCreate shows a picture that depends on the model, and
 * pushes the stored configuration over BLE only if the device is still pending setup. It then
 * starts SyncService. The BLE calls go through the inherited bleController. Settings are looked up
 * by device id but written to the device address. The done button only closes the screen.
 */
package com.tallavik.android.nabuutility.views.setup;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;

public class ActivityPostSetup extends BaseBLEActivity
{
    int setupState = 0;

    @Bind(R.id.imageView)
    ImageView imgBand;

    /**
     * Set once in onCreate; applyDeviceSettings is reached only when it is non-null, so it can
     * read its id and address without checks.
     */
    WearableDevice currentDevice;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post_setup);
        // Must follow setContentView, because binding looks up views in the inflated layout;
        // imgBand is null until then.
        ButterKnife.bind(this);
        // Read as an int with default 0; any value other than 1 or 2, including a missing extra,
        // leaves the layout's own image in place.
        int selectedModel = getIntent().getIntExtra(PrefKeys.extraModel, 0);
        if(selectedModel == 1)
        {
            imgBand.setImageResource(R.drawable.setupx_1);
        }
        else if(selectedModel == 2)
        {
            imgBand.setImageResource(R.drawable.nemo_setup_1);
        }

        currentDevice = PairingManager.getInstance().getSelectedDevice(this);
        if(currentDevice!=null)
        {
            // Only devices still pending setup get the stored settings pushed
            if(PairingManager.getInstance().getPendingAddresses().contains(currentDevice.address))
            {
                applyDeviceSettings();
            }
            // Started for every non-null device, whether or not settings were pushed above.
            startService(new Intent(this, SyncService.class));
        }
        else
        {
            Logger.e("Current device is null!?");
        }
    }

    private void applyDeviceSettings()
    {
        // When no settings are stored for this device id, nothing is written to the band and no
        // sync alarm is scheduled.
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
        if (settings != null)
        {
            // The band is prepared and its live data started before the time, settings, profile and goals are
            // written, all to the same address.
            bleController.prepareDevice(this, currentDevice.address);
            bleController.startLiveData(this, currentDevice.address);
            bleController.syncDeviceTime(this, currentDevice.address);
            pushSettings(currentDevice.address, settings);
            setUserProfile(currentDevice.address, PairingManager.getInstance().getUserData(this));
            setGoals(currentDevice.address, PairingManager.getInstance().getGoals(this));
            // The periodic sync alarm is set only on this path, after all writes have been
            // requested.
            AppUtils.scheduleSyncAlarm(this);
        }
    }

    @OnClick(R.id.btnDone)
    public void onSetupDone()
    {
        finish();
    }
}
