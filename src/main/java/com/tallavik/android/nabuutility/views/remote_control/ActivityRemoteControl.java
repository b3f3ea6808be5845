/*
 * Remote-control screen for the current device. On each resume it reloads the device's settings,
 * fills in a default action if none is set, and shows the switch state, a status text, and an icon
 * and label for the chosen action, in green when enabled. Toggling the switch persists the new
 * state, redraws, and sends it to the device; tapping the action row opens ActivityRCDetail only
 * while remote control is on. The ready flag keeps the redraw's own setChecked call from being
 * treated as a user toggle.
 */
package com.tallavik.android.nabuutility.views.remote_control;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;

public class ActivityRemoteControl extends BaseSettingActivity {

    @Bind(R.id.swRemoteControl) SwitchCompat swRemoteControl;
    @Bind(R.id.tvAction) TextView tvAction;
    @Bind(R.id.tvStatus) TextView tvRCStatus;
    @Bind(R.id.imgAction) ImageView imgAction;
    /**
     * Set to false for the whole of refreshState and restored only when a device and settings
     * exist; until then switch changes are ignored.
     */
    boolean ready = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_remote_control);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    private void refreshState() {
        ready = false;
        // Without a current device the existing nabuSettings is kept rather than reloaded.
        nabuSettings = currentDevice != null ? NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId) : nabuSettings;
        if (currentDevice != null && nabuSettings != null) {
            // Read before the default below, which does not touch RemoteControl.
            boolean remoteControlEnabled = (nabuSettings.RemoteControl == 1);
            // RemoteControlApp 0 counts as unset; action 2 maps to the next-track icon and text in
            // the switches below.
            if (nabuSettings.RemoteControlApp == 0) {
                // no remote control app set yet: enable it with a default action
                nabuSettings.RemoteControlApp = 1;
                nabuSettings.RemoteControlAction = 2;
                NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, true);
            }
            // Runs while ready is false, so the checked-change listener's call into
            // onControlChanged does nothing.
            swRemoteControl.setChecked(remoteControlEnabled);
            if (remoteControlEnabled) {
                // Remote Control is ON
                tvRCStatus.setText(getString(R.string.phone_remote_control_is_enabled));
                // Actions 0 to 3 are camera, play/pause, next track and previous track; any other
                // value falls back to the camera display.
                switch (nabuSettings.RemoteControlAction) {
                    case 0:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_camera_green);
                        tvAction.setText(R.string.snap_photo);
                        break;
                    case 1:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_play_green);
                        tvAction.setText(getString(R.string.play_pause));
                        break;
                    case 2:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_nexttrack_green);
                        tvAction.setText(getString(R.string.next_track));
                        break;
                    case 3:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_previoustrack_green);
                        tvAction.setText(getString(R.string.previous_track));
                        break;
                    default:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_camera_green);
                        tvAction.setText(R.string.snap_photo);
                        break;
                }
            } else {
                // Remote Control is OFF
                tvRCStatus.setText(getString(R.string.remote_control_disabled));
                // Same mapping as above with the gray or plain drawables for the disabled state.
                switch (nabuSettings.RemoteControlAction) {
                    case 0:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_camera_gray);
                        tvAction.setText(R.string.snap_photo);
                        break;
                    case 1:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_play);
                        tvAction.setText(getString(R.string.play_pause));
                        break;
                    case 2:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_nexttrack);
                        tvAction.setText(getString(R.string.next_track));
                        break;
                    case 3:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_previoustrack);
                        tvAction.setText(getString(R.string.previous_track));
                        break;
                    default:
                        imgAction.setImageResource(R.drawable.phone_remote_ctrl_camera_gray);
                        tvAction.setText(R.string.snap_photo);
                        break;
                }
            }
            ready = true;
        }
    }

    @OnCheckedChanged(R.id.swRemoteControl)
    public void onControlChanged(boolean isChecked) {
        if (ready) {
            // The new state is persisted, then the screen redraws, which reloads nabuSettings when
            // a device is present, and the resulting object is sent to the device.
            nabuSettings.RemoteControl = isChecked ? 1 : 0;
            persistSettings();
            refreshState();
            // ready is true only after a refresh that found a current device, so the address is
            // available here.
            super.setRemoteControl(currentDevice.address, nabuSettings);
        }
    }

    @OnClick(R.id.rlAction)
    public void onActionClicked() {
        // The detail screen opens only while remote control is on (1); otherwise the tap does
        // nothing.
        if (nabuSettings.RemoteControl == 1) {
            startActivity(new Intent(this, ActivityRCDetail.class));
        }
    }
}
