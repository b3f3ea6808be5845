/*
 * Shows the device menu for the inherited currentDevice and opens a settings screen from each row.
 * onCreate picks the layout and title from the device's type and model and binds the views.
 * onResume either finishes, if the device was marked as removed, or reloads nabuSettings and the
 * WeChat link flag and refreshes subtitles and title colours. While wechatLinked is true, the
 * notification, social and connected-apps rows open the WeChat link screen instead. The double-tap
 * dialog translates between stored action codes and label positions, then saves and sends the
 * choice.
 */
package com.tallavik.android.nabuutility.views.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.alarms.ActivityAlarm;
import com.tallavik.android.nabuutility.views.remote_control.ActivityRemoteControl;
import com.tallavik.android.nabuutility.views.settings.ActivityActivities;
import com.tallavik.android.nabuutility.views.settings.ActivityConnectedApps;
import com.tallavik.android.nabuutility.views.settings.ActivityDeviceDetail;
import com.tallavik.android.nabuutility.views.settings.ActivityDisplaySettings;
import com.tallavik.android.nabuutility.views.settings.ActivityNotificationSettings;
import com.tallavik.android.nabuutility.views.settings.ActivityNotificationSettingsX;
import com.tallavik.android.nabuutility.views.settings.ActivitySleepSetting;
import com.tallavik.android.nabuutility.views.settings.ActivitySocialSettings;
import com.tallavik.android.nabuutility.views.settings.ActivityWatchSettings;
import com.tallavik.android.nabuutility.views.wechat.ActivityWeChatLinkStart;

import java.util.List;

public class ActivityDevice extends BaseSettingActivity {
    @Bind(R.id.tvAlarmSub)
    TextView tvAlarmStatus;
    @Nullable
    @Bind(R.id.tvDoubleTapSub)
    TextView tvDoubleTapStatus;
    @Bind(R.id.tvSleepSub)
    TextView tvSleepStatus;
    @Nullable
    @Bind(R.id.llWatchSettings)
    LinearLayout llwatchSettings;

    /**
     * Titles of the three rows that can lead to the WeChat link screen; refreshStatus recolours
     * them together through titleColorSetter.
     */
    @Bind({R.id.tvNotification, R.id.tvSocialSettings, R.id.tvConnectedApps})
    List<TextView> titleList;
    /**
     * Used with ButterKnife.apply: true paints a TextView text_dark_gray and false paints it
     * text_dark_gray2. Views of other types are left alone, the index is ignored, and an exception
     * while resolving the colour is printed rather than thrown.
     */
    static final ButterKnife.Setter<View, Boolean> titleColorSetter = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean value, int index) {
            applyTitleColor(view, value, index);
        }

        public void applyTitleColor(View view, Boolean value, int index) {
            if (view instanceof TextView) {
                try {
                    TextView tv = (TextView) view;
                    if (value) {
                        tv.setTextColor(view.getContext().getResources().getColor(R.color.text_dark_gray));
                    } else {
                        tv.setTextColor(view.getContext().getResources().getColor(R.color.text_dark_gray2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Read from the WECHAT_LOGIN preference on each onResume; it decides where three rows lead and
     * how their titles are coloured.
     */
    boolean wechatLinked = false;
    /**
     * Set once the user confirms the notification-access prompt, whether or not the system
     * settings screen could be opened.
     */
    boolean notificationPromptShown = false;
    /**
     * Set only in onCreate; it picks the X notification screen and turns on the double-tap
     * subtitle in refreshStatus.
     */
    boolean isNabuX = false;
    /**
     * Labels in dialog order: position 0 goes with action code 1, position 1 with code 2 and
     * position 2 with code 0.
     */
    private String[] doubleTapLabels = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled before any click or onResume can index it. The order of the three strings must
        // match the code-to-position mapping in onDoubleTapClicked and refreshStatus.
        doubleTapLabels = new String[]{getString(R.string.show_main_goal), getString(R.string.show_battery), getString(R.string.do_nothing)};
        // This type/model pair alone selects a_device_x and turns on the isNabuX paths.
        if (currentDevice != null && TextUtils.equals(currentDevice.type, "01") && TextUtils.equals(currentDevice.model, "02")) { //NabuX
            isNabuX = true;
            setContentView(R.layout.a_device_x);
            setTitle(R.string.razer_nabu_x);
        } else {
            setContentView(R.layout.a_device);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Binding has to follow setContentView, because the views are looked up in whichever
        // layout was just chosen.
        ButterKnife.bind(this);
        // Model 04 is checked regardless of type and sets the watch title. A NabuX keeps the title
        // set above, and any other device, or a null currentDevice, gets the generic one.
        if (currentDevice != null && TextUtils.equals(currentDevice.model, "04")) {
            setTitle(R.string.nabu_watch);
            llwatchSettings.setVisibility(View.VISIBLE);
        } else if (!isNabuX) {
            setTitle(R.string.nabu);
        }
    }

    @OnClick(R.id.rlNotification)
    public void onNotificationClicked() {
        // Without notification-listener access the user gets a dialog that back or outside taps
        // cannot dismiss, and the notification settings screen is not opened on this click. The
        // row has to be tapped again after access is granted.
        boolean enabled = CommonUtils.isNotificationListenerEnabled(this);
        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.system_notification_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The action string names the system notification-listener
                                // settings screen; if starting it throws, a short toast is shown
                                // instead.
                                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                Toast.makeText(ActivityDevice.this, R.string.please_enable_nabu, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(ActivityDevice.this, "Action Notification is not available.", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            notificationPromptShown = true;
                        }
                    }).show();
        } else {
            openNotificationSettings();
        }
    }

    private void openNotificationSettings() {
        // WeChat linking takes precedence over device type: with wechatLinked true, even a NabuX
        // goes to the link screen.
        if (wechatLinked) {
            openWeChatLink();
        } else {
            if (isNabuX) {
                startActivity(new Intent(this, ActivityNotificationSettingsX.class));
            } else {
                startActivity(new Intent(this, ActivityNotificationSettings.class));
            }
        }
    }

    @Nullable
    @OnClick(R.id.llActivities)
    public void showActivity() {
        Intent intent = new Intent(this, ActivityActivities.class);
        startActivity(intent);
    }

    @Nullable
    @OnClick(R.id.llWatchSettings)
    public void showWatchSettings() {
        Intent intent = new Intent(this, ActivityWatchSettings.class);
        startActivity(intent);
    }


    @OnClick({R.id.rlSleep, R.id.rlDetail, R.id.rlAlarm, R.id.rlSocilaSettings, R.id.rlConnectedApps})
    public void onBtnClicked(View v) {
        // intent stays null when the WeChat link screen was already started or no case matched,
        // which the check at the end relies on.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rlSleep:
                intent = new Intent(this, ActivitySleepSetting.class);
                break;
            case R.id.rlDetail:
                intent = new Intent(this, ActivityDeviceDetail.class);
                break;
            case R.id.rlAlarm:
                intent = new Intent(this, ActivityAlarm.class);
                break;
            case R.id.rlSocilaSettings:
                if (wechatLinked) {
                    openWeChatLink();
                } else {
                    intent = new Intent(this, ActivitySocialSettings.class);
                }
                break;
            case R.id.rlConnectedApps:
                if (wechatLinked) {
                    openWeChatLink();
                } else {
                    intent = new Intent(this, ActivityConnectedApps.class);
                }
                break;
        }
        if (intent != null)
            startActivity(intent);
    }

    @Nullable
    @OnClick(R.id.rlDisplaySettings)
    public void onDisplaySettingsClicked() {
        Intent intent = new Intent(this, ActivityDisplaySettings.class);
        startActivity(intent);
    }

    @Nullable
    @OnClick(R.id.rlDoubleTap)
    public void onDoubleTapClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // map the stored action to the position of its label
        int checkedItemID = 0;
        // Example: a stored DoubleTapAction of 0 preselects position 2, the do_nothing label; a
        // code other than 0, 1 or 2 leaves position 0 checked.
        switch (nabuSettings.DoubleTapAction) {
            case 1:
                checkedItemID = 0;
                break;
            case 2:
                checkedItemID = 1;
                break;
            case 0:
                checkedItemID = 2;
                break;
        }
        builder.setSingleChoiceItems(doubleTapLabels, checkedItemID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Inverse of the mapping above, so picking position 1 stores action code 2.
                switch (which) {
                    case 0:
                        nabuSettings.DoubleTapAction = 1;
                        break;
                    case 1:
                        nabuSettings.DoubleTapAction = 2;
                        break;
                    case 2:
                        nabuSettings.DoubleTapAction = 0;
                        break;
                }
                // Updates the subtitle at once rather than waiting for the next onResume.
                tvDoubleTapStatus.setText(doubleTapLabels[which]);
                dialog.dismiss();
                // Saved locally before being sent. setDoubleTapAction reads currentDevice.address, so
                // currentDevice must be non-null here.
                persistSettings();
                setDoubleTapAction(currentDevice.address, nabuSettings);
            }
        });
        builder.show();
    }

    @Nullable
    @OnClick(R.id.rlRemoteControl)
    public void onRemoteControlClicked() {
        Intent intent = new Intent(this, ActivityRemoteControl.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If this device's id was stored as removed, the screen closes instead of loading settings
        // for it.
        String removedDeviceID = NabuPrefs.getString2(this, PrefKeys.deviceRemovedKey);
        if(currentDevice != null && TextUtils.equals(currentDevice.deviceId, removedDeviceID))
            finish();
        else if (currentDevice != null) {
            // Reloaded on every resume so that changes saved in child settings screens show when
            // the user returns.
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            wechatLinked = NabuPrefs.getBoolean2(this, "WECHAT_LOGIN");
            refreshStatus();
        }
    }

    private void refreshStatus() {
        // A null list and an empty list both count as no alarms.
        if (nabuSettings.Alarms.List == null || nabuSettings.Alarms.List.size() <= 0) {
            tvAlarmStatus.setText(getString(R.string.no_alarms_set));
        } else {
            tvAlarmStatus.setText(getString(R.string.manage_your_alarm));
        }

        // Only the value 1 means tracking is on; any other value shows the not-tracking text.
        if (nabuSettings.AutomaticSleepTracking == 1) {
            tvSleepStatus.setText(R.string.tracking_your_sleep);
        } else {
            tvSleepStatus.setText(R.string.not_tracking_your_sleep);
        }

        // When WeChat is linked, false paints the three titles text_dark_gray2; otherwise true
        // paints them text_dark_gray.
        if (wechatLinked) {
            ButterKnife.apply(titleList, titleColorSetter, false);
        } else {
            ButterKnife.apply(titleList, titleColorSetter, true);
        }

        // The double-tap subtitle is filled only for a NabuX; for example, DoubleTapAction 2 shows
        // doubleTapLabels[1], the battery label.
        if(isNabuX) {
            int checkedItemID = 0;
            switch (nabuSettings.DoubleTapAction) {
                case 1:
                    checkedItemID = 0;
                    break;
                case 2:
                    checkedItemID = 1;
                    break;
                case 0:
                    checkedItemID = 2;
                    break;
            }
            tvDoubleTapStatus.setText(doubleTapLabels[checkedItemID]);
        }
    }

    @Override
    protected void onDestroy() {
        // Asks NabuSettingsManager to start its settings service each time this screen is
        // destroyed, before the base class runs its own onDestroy.
        NabuSettingsManager.getInstance().startSettingsService(this);
        super.onDestroy();
    }

    /**
     * Shared by the notification, social settings and connected-apps rows while wechatLinked is
     * true.
     */
    private void openWeChatLink() {
        Intent intent = new Intent(this, ActivityWeChatLinkStart.class);
        startActivity(intent);
    }
}
