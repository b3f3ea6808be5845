/*
 * Shows and edits one device's notification settings: do-not-disturb, vibration level, scroll
 * speed and the dismiss action. onCreate builds the label arrays, fills the views from the
 * inherited nabuSettings and then attaches the switch listener. Each row opens a single-choice
 * dialog that maps between list position and stored value, updates the label, calls
 * persistSettings and sends the change to the device at currentDevice.address. A PairingEvent for
 * that address reloads the settings and refreshes the views again.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.event.PairingEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;

public class ActivityNotificationSettings extends BaseSettingActivity {
    @Bind(R.id.swDND)
    SwitchCompat swDND;
    @Bind(R.id.tvDND_status)
    TextView tvDNDStatus;
    @Bind(R.id.rlDND)
    RelativeLayout rlDND;
    @Bind(R.id.rlSendTestNotification)
    RelativeLayout rlSendTestNotification;

    @Bind(R.id.tvVibrationStatus)
    TextView tvVibrationStatus;
    @Bind(R.id.tvScrollSpeedStatus)
    TextView tvScrollSpeedStatus;
    @Bind(R.id.tvShakeToDismissStatus)
    TextView tvActionToDismissStatus;

    /**
     * The order of entries in these arrays is the list order in the dialogs, and each index is
     * mapped to a stored value in the click handlers below.
     */
    String[] scrollSpeedLabels;
    String[] vibrationLabels;
    String[] dismissLabels;

    // False while the views are filled from the stored settings, so the switch listener ignores those changes
    boolean updatingUi = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notification_settings);
        ButterKnife.bind(this);
        // The arrays are filled here, after the layout is set and before updateViews, because
        // updateViews and every dialog index into them.
        scrollSpeedLabels = new String[]{getString(R.string.fast),getString(R.string.normal),getString(R.string.slow)};
        dismissLabels = new String[]{getString(R.string.press_button),getString(R.string.shake_to_dismiss)};
        vibrationLabels = new String[]{getString(R.string.high),getString(R.string.medium),getString(R.string.low),getString(R.string.off_small)};

        // updateViews runs before the listener is attached, so the first setChecked can't fire it.
        // Later refreshes from onEventMainThread run with the listener attached and rely on the
        // flag to skip writing back.
        updateViews();
        swDND.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early when the change came from updateViews rather than from the user.
                if (!updatingUi) return;
                if (nabuSettings!=null) {
                    nabuSettings.DND = isChecked ? 1 : 0;
                    if (isChecked)
                        tvDNDStatus.setText(getString(R.string.notification_are_block));
                    else
                        tvDNDStatus.setText(getString(R.string.notification_not_blocked));

                    // A user toggle shows the DND notification for this device, then saves and
                    // sends the settings, in that order.
                    NotificationHelper.showDndNotification(ActivityNotificationSettings.this, currentDevice.address, isChecked);
                    persistSettings();
                    setLocaleSettings(currentDevice.address, nabuSettings);
                }
            }
        });
    }

    private void updateViews() {
        // The flag is cleared for the whole method and set again at the end, covering every
        // programmatic change to the views.
        updatingUi = false;
        if (nabuSettings != null) {
            boolean dndChecked = nabuSettings.DND == 1;
            swDND.setChecked(dndChecked);

            if (dndChecked) {
                tvDNDStatus.setText(R.string.notification_are_block);
            } else {
                tvDNDStatus.setText(R.string.notification_not_blocked);
            }

            // Labels run from fast to slow, the stored value from slow (0) to fast (2)
            if (nabuSettings.ScrollingSpeed==0)
                tvScrollSpeedStatus.setText(scrollSpeedLabels[2]);
            else if (nabuSettings.ScrollingSpeed==1)
                tvScrollSpeedStatus.setText(scrollSpeedLabels[1]);
            else if (nabuSettings.ScrollingSpeed==2)
                tvScrollSpeedStatus.setText(scrollSpeedLabels[0]);

            // Labels run from high to off, the stored value from off (0) to high (3)
            if (nabuSettings.Vibration==3)
                tvVibrationStatus.setText(vibrationLabels[0]);
            else if (nabuSettings.Vibration==2)
                tvVibrationStatus.setText(vibrationLabels[1]);
            else if (nabuSettings.Vibration==1)
                tvVibrationStatus.setText(vibrationLabels[2]);
            else if (nabuSettings.Vibration==0)
                tvVibrationStatus.setText(vibrationLabels[3]);

            // Values other than 0 or 1 leave the dismiss label as it was, just as unmatched speed
            // or vibration values do above.
            if (nabuSettings.ShakeToDismiss==0)
                tvActionToDismissStatus.setText(getString(R.string.press_button));
            else if (nabuSettings.ShakeToDismiss==1)
                tvActionToDismissStatus.setText(R.string.shake_to_dismiss);
        }
        updatingUi = true;
    }

    @OnClick(R.id.rlFilterNotification)
    public void filterNotification()
    {
        startActivity(new Intent(this, ActivityFilterNotification.class));
    }

    @OnClick(R.id.rlSendTestNotification)
    public void sendTestNotification()
    {
        // The confirmation message is shown first, and then the notification itself is posted
        // through NotificationHelper.
        DialogHelper.showMessage(this, getString(R.string.a_test_notification_has_been_sent_to_your_nabu));
        NotificationHelper.showNotification(this, getString(R.string.app_name), CommonUtils.concat(getString(R.string.test), " ", getString(R.string.message)));
    }

    @OnClick(R.id.rlVibration)
    public void vibration()
    {
        // With no settings loaded, the dialog isn't opened at all.
        if (nabuSettings == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // The stored value is turned into a list position in reverse: for example Vibration 1
        // gives position 2, the "low" label. Any value outside 0 to 3 leaves position 0 selected.
        int checkedItem = 0;
        if (nabuSettings.Vibration== 0)
            checkedItem = 3;
        else if (nabuSettings.Vibration== 1)
            checkedItem = 2;
        else if (nabuSettings.Vibration== 2)
            checkedItem = 1;
        else if (nabuSettings.Vibration== 3)
            checkedItem = 0;
        builder.setSingleChoiceItems(vibrationLabels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The choice is mapped back the other way: picking position 0 ("high") stores 3,
                // and picking position 3 ("off") stores 0.
                if (which == 3)
                    nabuSettings.Vibration = 0;
                else if (which == 2)
                    nabuSettings.Vibration = 1;
                else if (which == 1)
                    nabuSettings.Vibration = 2;
                else if (which == 0)
                    nabuSettings.Vibration = 3;
                tvVibrationStatus.setText(vibrationLabels[which]);
                persistSettings();
                // Vibration changes are sent with setLocaleAndVibrationSettings, not setLocaleSettings like
                // the other options.
                setLocaleAndVibrationSettings(currentDevice.address, nabuSettings);
            }
        });
        builder.show();
    }

    @OnClick(R.id.rlScrollSpeed)
    public void scrollingSpeed()
    {
        if (nabuSettings == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // Speed uses the same reversed mapping over three entries: stored 2 is position 0
        // ("fast"), stored 0 is position 2 ("slow").
        int checkedItem = 0;
        if (nabuSettings.ScrollingSpeed== 2)
            checkedItem = 0;
        else if (nabuSettings.ScrollingSpeed== 1)
            checkedItem = 1;
        else if (nabuSettings.ScrollingSpeed== 0)
            checkedItem = 2;
        builder.setSingleChoiceItems(scrollSpeedLabels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0)
                    nabuSettings.ScrollingSpeed = 2;
                else if (which == 1)
                    nabuSettings.ScrollingSpeed = 1;
                else if (which == 2)
                    nabuSettings.ScrollingSpeed = 0;
                tvScrollSpeedStatus.setText(scrollSpeedLabels[which]);
                persistSettings();
                // Scroll speed changes are sent with setScrollingSpeed, unlike the other options.
                setScrollingSpeed(currentDevice.address, nabuSettings);
            }
        });
        builder.show();
    }

    @OnClick(R.id.rlShake)
    public void actionToDismiss()
    {
        if (nabuSettings == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // Dismiss values match list positions directly: 0 is press button and 1 is shake.
        int checkedItem = 0;
        if (nabuSettings.ShakeToDismiss== 0)
            checkedItem = 0;
        else if (nabuSettings.ShakeToDismiss== 1)
            checkedItem = 1;
        builder.setSingleChoiceItems(dismissLabels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0)
                    nabuSettings.ShakeToDismiss = 0;
                else if (which == 1)
                    nabuSettings.ShakeToDismiss = 1;
                // The label is taken from the same array the dialog showed, so the text matches
                // the chosen entry.
                tvActionToDismissStatus.setText(dismissLabels[which]);
                persistSettings();
                setLocaleSettings(currentDevice.address, nabuSettings);
            }
        });
        builder.show();
    }

    public void onEventMainThread(PairingEvent event) {
        // Events for other device addresses are ignored, so only the device being edited gets
        // refreshed.
        if (event.getAddress().equals(currentDevice.address)) {
            // Settings are reloaded by deviceId, replacing the object that the dialogs and the
            // switch write into, before the views are filled again.
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            updateViews();
        }
    }
}
