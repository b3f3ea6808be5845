/*
 * Shows the alarm list of the selected band and keeps it in step with the device. onCreate binds
 * views and loads the stored ".alarm" notification config, whose intervals drive three wheels and
 * whose durations set the vibration pattern. onResume reloads nabuSettings, seeds three default
 * alarms on an empty model "04", and starts a sync when UserPrefs marks one pending. Edits save
 * locally first and are then pushed to the device, through startSync for alarms and persistConfig
 * for the notification config. The onEventMainThread handlers update the sync bar and the list.
 * The synced flag is shared by these handlers and the adapter, which shows a syncing label only
 * while it is false.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.event.DeviceConnectedEvent;
import com.tallavik.android.nabu.controller.event.DeviceDisconnectEvent;
import com.tallavik.android.nabu.controller.event.DeviceRemovedEvent;
import com.tallavik.android.nabu.controller.event.SyncSuccessEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.custom_ui.wheel.WheelChangeListener;
import com.tallavik.android.nabuutility.views.custom_ui.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * currentDevice and nabuSettings are inherited from BaseSettingActivity; most methods here read
 * currentDevice without a null check.
 */
public class ActivityAlarm extends BaseSettingActivity
{
    @Bind(R.id.rlMain) 
    RelativeLayout rlMain;
    @Bind(R.id.tvEmpty) 
    TextView tvEmptyAlarm;
    @Bind(R.id.imgSilentAlarm) 
    ImageView imgEmptyAlarm;
    @Bind(R.id.lvAlarm) 
    ListView lvList;
    @Bind(R.id.imgVibration) 
    ImageView imgVibration;
    @Bind(R.id.llSync) 
    View llSync;
    @Bind(R.id.pgSync)
    ProgressBar pgSync;
    @Bind(R.id.imgSync) 
    ImageView imgSync;
    @Bind(R.id.btnAdd) 
    Button btnAdd;
    @Bind(R.id.llAlarmBase) 
    LinearLayout llAlarmBase;
    @Bind(R.id.slot_1) 
    WheelView wv1;
    @Bind(R.id.slot_2) 
    WheelView wv2;
    @Bind(R.id.slot_3) 
    WheelView wv3;
    /**
     * refreshAlarmList replaces this with the same list object as nabuSettings.Alarms.List, so
     * edits through either one are seen by the adapter. The empty start list keeps the count at
     * zero before the first refresh.
     */
    List<Alarm> alarms = new ArrayList<>(2);
    AlarmAdapter alarmAdapter;
    int[] slotValues = new int[3];
    /**
     * Used for alarms that are on (Status 1), so the first entry turns the alarm off;
     * alarmOnLabels is the reverse.
     */
    String[] alarmOffLabels;
    String[] alarmOnLabels;
    /**
     * The alarm notification config: intervals holds the three wheel positions, and durations
     * holds the three-entry vibration pattern.
     */
    NotificationItemConfig config;
    SimpleDateFormat timeFormat;
    /**
     * False while a sync is running or pending. The adapter and the disconnect and removal
     * handlers read it to decide whether to show sync progress.
     */
    boolean synced = false;
    boolean is24Hour = false;
    /**
     * Only the end of a scroll saves, so a fling through several positions writes and sends the
     * config once.
     */
    WheelChangeListener wheelListener = new WheelChangeListener()
    {
        @Override
        public void onChanged(WheelView finalWheel)
        {
        }

        @Override
        public void onScrollFinished(WheelView wheel)
        {
            saveSlots();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_alarm);
        ButterKnife.bind(this);

        // A fresh config with this name serves as the lookup key and as the fallback when nothing
        // is stored yet.
        config = new NotificationItemConfig(".alarm", getString(R.string.alarms));
        config = findExistingConfig(this, config);

        setupWheel(wv1);
        setupWheel(wv2);
        setupWheel(wv3);
        // Each wheel starts at the position saved in the matching intervals entry, so intervals
        // must hold at least three values.
        wv1.setCurrentItem(config.intervals[0]);
        wv2.setCurrentItem(config.intervals[1]);
        wv3.setCurrentItem(config.intervals[2]);

        // Example: 14:05 displays as "14:05" in 24-hour mode, or "02:05 PM" otherwise. onResume
        // repeats this check because the system setting can change while the screen is paused.
        is24Hour = DateFormat.is24HourFormat(this);

        if (is24Hour)
        {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        else
        {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        alarmAdapter = new AlarmAdapter();
        lvList.setAdapter(alarmAdapter);
        alarmOffLabels = new String[] {
                getString(R.string.turn_alarm_off),
                getString(R.string.edit_alarm),
                getString(R.string.delete_alarm)
        };
        alarmOnLabels = new String[] {
                getString(R.string.turn_alarm_on),
                getString(R.string.edit_alarm),
                getString(R.string.delete_alarm)
        };
        // For model "04", the alarms in slots 0, 1 and 2 are read from the band on every creation of this screen.
        if (currentDevice != null)
        {
            if(currentDevice.model.equals("04"))
            {
                requestAlarm(currentDevice.address, 0);
                requestAlarm(currentDevice.address, 1);
                requestAlarm(currentDevice.address, 2);
            }
        }
    }

    /**
     * Loads every stored NotificationItemConfig and returns the first one equal to defaultConfig.
     * If none matches, or the store is empty, it returns defaultConfig itself without saving it.
     */
    private NotificationItemConfig findExistingConfig(Context context, NotificationItemConfig defaultConfig)
    {
        AvroStore avroStore = AvroStore.getInstance(context);
        List<NotificationItemConfig> configs = avroStore.load(new NotificationItemConfig());
        for(NotificationItemConfig config : configs)
        {
            if (config.equals(defaultConfig))
            {
                return config;
            }
        }
        return defaultConfig;
    }

    private void setupWheel(WheelView view)
    {
        // Every wheel gets the same four dot images and shares one listener, so a scroll on any
        // wheel ends in saveSlots.
        view.setImageResource(new int[]{R.drawable.red_dot, R.drawable.blue_dot, R.drawable.green_dot, R.drawable.gray_dot});
        view.addChangeListener(wheelListener);
    }

    private void saveSlots()
    {
        // A new array replaces intervals, taking each wheel's current item in order 1, 2, 3,
        // before the config is saved and sent.
        config.intervals = new int[] { wv1.getCurrentItem(), wv2.getCurrentItem(), wv3.getCurrentItem() };
        persistConfig(this, config);
    }

    /**
     * Saves the given config to AvroStore, then sends the activity's config field to
     * currentDevice's address, so currentDevice must be set.
     */
    private void persistConfig(Context context, NotificationItemConfig config) {
        AvroStore avroStore = AvroStore.getInstance(context);
        avroStore.save(config);
        sendNotificationConfig(currentDevice.address, this.config);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloaded on every resume, so alarms changed on the details or tutorial screens show up
        // when the user comes back.
        nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
        is24Hour = DateFormat.is24HourFormat(this);
        if (is24Hour)
        {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        else
        {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        if(currentDevice != null)
        {
            // A pending flag from an earlier edit restarts the sync. Without it the list counts as
            // synced, and the adapter hides the syncing labels.
            if (UserPrefs.isAlarmSync(this, currentDevice.deviceId))
                startSync();
            else
                synced = true;
        }
        // A model "04" device with no alarms gets three alarms that are off, at 8:00, 9:00 and
        // 10:00 in slots 0 to 2. These are the slots that getView names as watch alarms and
        // showAlarmOptions will not delete.
        if (TextUtils.equals(currentDevice.model, "04") && nabuSettings.Alarms.List.size() == 0)
        {
            Alarm alarm = new Alarm();
            alarm.Index = 0;
            alarm.Hour = 8;
            alarm.Status = 0; //off by default
            nabuSettings.Alarms.List.add(alarm);

            alarm = new Alarm();
            alarm.Index = 1;
            alarm.Hour = 9;
            alarm.Status = 0; //off by default
            nabuSettings.Alarms.List.add(alarm);

            alarm = new Alarm();
            alarm.Index = 2;
            alarm.Hour = 10;
            alarm.Status = 0; //off by default
            nabuSettings.Alarms.List.add(alarm);

            NabuSettingsManager.getInstance().saveSettingsLegacy(this, nabuSettings, true);
        }
        refreshAlarmList();
        updateVibrationIcon();
    }

    @OnClick(R.id.rlSendTestNotification)
    public void sendTestNotification()
    {
        // Uses the address from PairingManager's selection, not currentDevice, and sends the
        // config as it stands, with nothing saved first.
        setNotificationConfig(PairingManager.getInstance().getSelectedAddress(this), config);
    }

    @OnClick(R.id.rlVibration)
    public void onVibrationClick()
    {
        showVibrationPicker();
    }
    private void showVibrationPicker()
    {
        // Picking a radio button only sends a preview config to the band. Only OK changes and
        // saves the activity's config; Cancel just closes the dialog.
        final Dialog dialog = new Dialog(this, R.style.AlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.vibration_picker);
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rgVibration);
        RadioButton rbLLL = (RadioButton) dialog.findViewById(R.id.rbLLL);
        RadioButton rbLSL = (RadioButton) dialog.findViewById(R.id.rbLSL);
        RadioButton rbSLL = (RadioButton) dialog.findViewById(R.id.rbSLL);
        RadioButton rbSLS = (RadioButton) dialog.findViewById(R.id.rbSLS);
        RadioButton rbSSS = (RadioButton) dialog.findViewById(R.id.rbSSS);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);

        // The checked button follows the stored pattern: for example {2,0,2} checks rbSLS. Any
        // pattern not among the five listed checks rbLLL.
        if(config.durations[0] == 0 && config.durations[1] == 0 && config.durations[2] == 0)
            rbLLL.setChecked(true);
        else if(config.durations[0] == 0 && config.durations[1] == 2 && config.durations[2] == 0)
            rbLSL.setChecked(true);
        else if(config.durations[0] == 2 && config.durations[1] == 0 && config.durations[2] == 0)
            rbSLL.setChecked(true);
        else if(config.durations[0] == 2 && config.durations[1] == 0 && config.durations[2] == 2)
            rbSLS.setChecked(true);
        else if(config.durations[0] == 2 && config.durations[1] == 2 && config.durations[2] == 2)
            rbSSS.setChecked(true);
        else
            rbLLL.setChecked(true);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int[] selectedPattern = vibrationPatternForId(checkedId);
                // The preview copy shares the intervals array with config and is forced enabled,
                // while config keeps its old durations.
                NotificationItemConfig newConfig = new NotificationItemConfig(config.name, config.description);
                newConfig.intervals = config.intervals;
                newConfig.durations = selectedPattern;
                newConfig.enabled = true;
                enableNotifications(PairingManager.getInstance().getSelectedAddress(ActivityAlarm.this), newConfig);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Reads the checked id when OK is pressed, stores a new pattern array, refreshes
                // the icon, then saves and sends through persistConfig. The extra send runs only
                // when the config's name is ".alarm".
                int[] selectedPattern = vibrationPatternForId(group.getCheckedRadioButtonId());
                config.durations = selectedPattern;
                updateVibrationIcon();
                persistConfig(ActivityAlarm.this, config);
                dialog.dismiss();
                if (config.name.equals(".alarm"))
                {
                    sendNotificationConfig(PairingManager.getInstance().getSelectedAddress(ActivityAlarm.this), config);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns a new three-entry array for each call, so storing it in a config never shares it
     * with another config. An id not listed, such as -1 when nothing is checked, gives {0,0,0}.
     */
    private int[] vibrationPatternForId(int checkedId) {
        int[] selectedPattern = new int[] { 0, 0, 0};
        switch (checkedId)
        {
            case R.id.rbLLL:
                selectedPattern = new int[] { 0, 0, 0};
                break;
            case R.id.rbLSL:
                selectedPattern = new int[] { 0, 2, 0};
                break;
            case R.id.rbSLL:
                selectedPattern = new int[] { 2, 0, 0};
                break;
            case R.id.rbSLS:
                selectedPattern = new int[] { 2, 0, 2};
                break;
            case R.id.rbSSS:
                selectedPattern = new int[] { 2, 2, 2};
                break;
        }
        return selectedPattern;
    }

    /**
     * Uses the same five patterns as the picker's preselection; any other durations array shows
     * the vibration_lll image.
     */
    private void updateVibrationIcon()
    {
        if(config.durations[0] == 0 && config.durations[1] == 0 && config.durations[2] == 0)
            imgVibration.setImageResource(R.drawable.vibration_lll);
        else if(config.durations[0] == 0 && config.durations[1] == 2 && config.durations[2] == 0)
            imgVibration.setImageResource(R.drawable.vibration_lsl);
        else if(config.durations[0] == 2 && config.durations[1] == 0 && config.durations[2] == 0)
            imgVibration.setImageResource(R.drawable.vibration_sll);
        else if(config.durations[0] == 2 && config.durations[1] == 0 && config.durations[2] == 2)
            imgVibration.setImageResource(R.drawable.vibration_sls);
        else if(config.durations[0] == 2 && config.durations[1] == 2 && config.durations[2] == 2)
            imgVibration.setImageResource(R.drawable.vibration_sss);
        else
            imgVibration.setImageResource(R.drawable.vibration_lll);
    }
    /**
     * Does nothing until both currentDevice and nabuSettings are set. With no alarms it shows the
     * empty placeholder and gradient, shows the add button and hides the wheel panel.
     */
    public void refreshAlarmList()
    {
        if (currentDevice != null && nabuSettings != null)
        {
            alarms = nabuSettings.Alarms.List;
            alarmAdapter.notifyDataSetChanged();
            if (alarms.size() > 0)
            {
                tvEmptyAlarm.setVisibility(View.GONE);
                imgEmptyAlarm.setVisibility(View.GONE);
                // Example: on model "04" with four alarms the add button is hidden, while with
                // three it stays visible.
                if (currentDevice.model.equals("04") && alarms.size() > 3)
                    btnAdd.setVisibility(View.GONE);
                else btnAdd.setVisibility(View.VISIBLE);
                // The wheel panel llAlarmBase is shown only for model "02" devices that have at
                // least one alarm.
                if (currentDevice.model.equals("02"))
                {
                    llAlarmBase.setVisibility(View.VISIBLE);
                }
                else llAlarmBase.setVisibility(View.GONE);
                rlMain.setBackgroundResource(R.color.white);
            }
            else
            {
                tvEmptyAlarm.setVisibility(View.VISIBLE);
                imgEmptyAlarm.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.VISIBLE);
                llAlarmBase.setVisibility(View.GONE);
                rlMain.setBackgroundResource(R.drawable.white_gradient);
            }
        }
    }

    @OnClick(R.id.btnAdd)
    public void onAddClick()
    {
        openNewAlarm();
    }

    @OnItemClick(R.id.lvAlarm)
    public void onDeviceClicked(int position)
    {
        Intent intent = new Intent(ActivityAlarm.this, ActivityAlarmDetails.class);
        // The details screen receives the alarm's Index field, not its list position.
        intent.putExtra("EXTRA_ALARM_INDEX", alarms.get(position).Index);
        startActivity(intent);
    }

    @OnItemLongClick(R.id.lvAlarm)
    public boolean onLongClick(int position)
    {
        showAlarmOptions(alarms.get(position));
        return true;
    }

    private void openNewAlarm()
    {
        // Adding is allowed below 8 alarms, or below 11 on model "04"; for example a ninth alarm
        // on model "02" shows the limit message instead.
        int maxAlarmCount = 8;
        if (TextUtils.equals(nabuSettings.Model, "04"))
        {
            maxAlarmCount = 11;
        }
        if (nabuSettings.Alarms.List.size() < maxAlarmCount)
        {
            // The first add for each model family opens a tutorial, and the flag is set before the
            // tutorial starts, so later adds go straight to the details screen. Model "02" uses
            // its own tutorial and flag; every other model uses ActivityAlarmTutorial1.
            if (TextUtils.equals(nabuSettings.Model, "02"))
            {
                if (NabuPrefs.getBoolean2(this, "HAS_USER_LEARNED_ALARM_NABU_X")) {
                    startActivity(new Intent(this, ActivityAlarmDetails.class));
                }
                else {
                    NabuPrefs.setBoolean(this, "HAS_USER_LEARNED_ALARM_NABU_X", true);
                    startActivity(new Intent(this, ActivityAlarmTutorialX1.class));
                }
            }
            else if (TextUtils.equals(nabuSettings.Model, "04"))
            {
                if (NabuPrefs.getBoolean2(this, "HAS_USER_LEARNED_ALARM_NABU_WATCH")) {
                    startActivity(new Intent(this, ActivityAlarmDetails.class));
                }
                else {
                    NabuPrefs.setBoolean(this, "HAS_USER_LEARNED_ALARM_NABU_WATCH", true);
                    startActivity(new Intent(this, ActivityAlarmTutorial1.class));
                }
            }
            else
            {
                if (NabuPrefs.getBoolean2(this, "HAS_USER_LEARNED_ALARM_NABU_R")) {
                    startActivity(new Intent(this, ActivityAlarmDetails.class));
                }
                else {
                    NabuPrefs.setBoolean(this, "HAS_USER_LEARNED_ALARM_NABU_R", true);
                    startActivity(new Intent(this, ActivityAlarmTutorial1.class));
                }
            }
        }
        else {
            DialogHelper.showMessage(this, getString(R.string.add_alarm_reach_limit_message));
        }
    }

    /**
     * Discovery is needed when the device's address is not among PairingManager's pending
     * addresses. The sync bar shows a spinner and is disabled until an event or the Bluetooth
     * check re-enables it. A device already pending gets the alarms at once through setAlarms.
     */
    private void startSync()
    {
        boolean needDiscover = !PairingManager.getInstance().getPendingAddresses().contains(currentDevice.address);
        {
            synced = false;
            llSync.setVisibility(View.VISIBLE);
            pgSync.setVisibility(View.VISIBLE);
            imgSync.setVisibility(View.GONE);
            llSync.setEnabled(false);

            if (needDiscover)
            {
                if(CommonUtils.isBluetoothEnabled(this))
                {
                    pairDevice(currentDevice.address, currentDevice.getUuid());
                }
                else
                {
                    // With Bluetooth off, the sync button is restored right away so the user can
                    // retry after turning it on.
                    pgSync.setVisibility(View.GONE);
                    imgSync.setVisibility(View.VISIBLE);
                    llSync.setEnabled(true);
                    DialogHelper.showMessageRes(this, R.string.device_bluetooth_is_not_enabled_);
                }
            }
            else setAlarms(currentDevice.address, nabuSettings);
        }
    }

    @OnClick(R.id.llSync)
    public void onSyncClicked()
    {
        startSync();
    }

    public void onEventMainThread(SyncSuccessEvent response)
    {
        Logger.d("Sync alarmConfig Success.");
        // Only status codes of 7 or more, from the current device's address, count as success.
        // They mark every alarm synced, hide the sync bar, save the settings, clear the pending
        // flag and redraw the list.
        if (response.getStatusCode() >= 7)
        {
            if(TextUtils.equals(response.getAddress(), currentDevice.address)) {
                for (Alarm alarm : alarms) {
                    alarm.IsSynced = 1;
                }
                synced = true;
                llSync.setVisibility(View.GONE);
                NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, false);
                UserPrefs.setAlarmSync(this, currentDevice.deviceId, false);
                refreshAlarmList();
            }
        }
    }

    public void onEventMainThread(DeviceDisconnectEvent response) {
        Logger.d("Sync alarmConfig failed.");
        // After a disconnect the sync button is restored for a retry only if the sync had not
        // finished; once synced, nothing changes.
        if (TextUtils.equals(response.getAddress(), currentDevice.address))
        {
            if(!synced) {
                pgSync.setVisibility(View.GONE);
                imgSync.setVisibility(View.VISIBLE);
                llSync.setEnabled(true);
            }
        }
    }
    public void onEventMainThread(DeviceRemovedEvent response)
    {
        if (TextUtils.equals(response.getAddress(), currentDevice.address))
        {
            if (!synced)
            {
                Logger.d("On Connection failed");
                pgSync.setVisibility(View.GONE);
                imgSync.setVisibility(View.VISIBLE);
                llSync.setEnabled(true);
            }
        }
    }

    public void onEventMainThread(DeviceConnectedEvent response)
    {
        // This handler does not check the event's address; any connect reloads this device's
        // settings and redraws the list.
        nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
        refreshAlarmList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        // The toolbar's new action follows the same limit and tutorial checks as the add button.
        if (item.getItemId() == R.id.action_new)
        {
            openNewAlarm();
            ret = true;
        }
        else ret = super.onOptionsItemSelected(item);
        return ret;
    }

    public void showAlarmOptions(final Alarm alarm)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        String[] labels = (alarm.Status == 1) ? alarmOffLabels : alarmOnLabels;

        String[] options;
        // Option positions map to the switch below as 0 toggle, 1 edit and 2 delete, so dropping
        // the last entry makes delete impossible to choose.
        if (TextUtils.equals(currentDevice.model, "04") && alarm.Index < 3)
        {
            //no delete option for the watch's first three alarms
            options = new String[2];
            options[0] = labels[0];
            options[1] = labels[1];
        }
        else
        {
            options = labels;
        }
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                switch (which)
                {
                    case 0:
                        // Flips Status 1 to 0, and any other value to 1. The alarm is then marked
                        // unsynced, saved, and sent by startSync before the list is redrawn.
                        if (alarm.Status == 1) alarm.Status = 0;
                        else alarm.Status = 1;
                        alarm.IsSynced = 0;
                        NabuSettingsManager.getInstance().saveSettings(ActivityAlarm.this, currentDevice.deviceId, nabuSettings, true);
                        startSync();
                        refreshAlarmList();
                        break;
                    case 1:
                        Intent intent = new Intent(ActivityAlarm.this, ActivityAlarmDetails.class);
                        intent.putExtra("EXTRA_ALARM_INDEX", alarm.Index);
                        startActivity(intent);
                        break;
                    case 2:
                        confirmDelete(alarm);
                        break;
                }
            }
        });
        builder.setTitle(formatAlarmTime(alarm));
        builder.show();
    }

    private void confirmDelete(final Alarm alarm)
    {
        DialogHelper.showConfirmDialog(this, "", getString(R.string.delete_alarm_message), getString(R.string.ok), getString(R.string.cancel_),
                new DialogHelper.DialogCallback()
                {
                    @Override
                    public void onPositive()
                    {
                        // After removal, Index is renumbered to the list position so indexes stay
                        // 0..n-1. For example, deleting Index 1 from [0,1,2] leaves indexes 0 and
                        // 1. Every remaining alarm is marked unsynced, and the pending flag makes
                        // the next resume retry if this sync does not finish.
                        nabuSettings.Alarms.List.remove(alarm);
                        for (int i = 0; i < nabuSettings.Alarms.List.size(); i++) {
                            nabuSettings.Alarms.List.get(i).Index = i;
                            nabuSettings.Alarms.List.get(i).IsSynced = 0;
                        }
                        NabuSettingsManager.getInstance().saveSettings(ActivityAlarm.this, currentDevice.deviceId, nabuSettings, true);
                        UserPrefs.setAlarmSync(ActivityAlarm.this, currentDevice.deviceId, true);
                        startSync();
                        refreshAlarmList();
                    }

                    @Override
                    public void onNegative()
                    {

                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        // The settings service is started before super.onDestroy runs.
        NabuSettingsManager.getInstance().startSettingsService(this);
        super.onDestroy();
    }

    /**
     * Takes today's date with the alarm's hour and minute and formats it with timeFormat. For
     * example Hour 7, Minute 5 gives "07:05", or "07:05 AM" in 12-hour mode.
     */
    private String formatAlarmTime(Alarm alarm)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.Hour);
        cal.set(Calendar.MINUTE, alarm.Minute);
        return timeFormat.format(cal.getTime());
    }

    /**
     * Reads the activity's alarms list directly. getItem and getItemId return placeholders, so the
     * click handlers look alarms up by position instead.
     */
    private class AlarmAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return alarms.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated and bound.
            if (convertView != null)
             {
                 holder = (ViewHolder)convertView.getTag();
             }
            else
            {
                convertView = getLayoutInflater().inflate(R.layout.cell_alarm, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Alarm alarm = alarms.get(position);
            if (alarm != null)
            {
                // On model "04" the alarms with Index 0 to 2 are named watch alarm 1 to 3; every
                // other alarm is labelled as a silent alarm with the signal icon.
                if (alarm.Index == 0 && TextUtils.equals(currentDevice.model, "04"))
                {
                    holder.imgType.setImageResource(R.drawable.alarmicon_alarm);
                    holder.tvName.setText(getString(R.string.watch_alarm) + " " + getString(R.string._1));
                }
                else if (alarm.Index == 1 && TextUtils.equals(currentDevice.model, "04"))
                {
                    holder.imgType.setImageResource(R.drawable.alarmicon_alarm);
                    holder.tvName.setText(getString(R.string.watch_alarm) + " " + getString(R.string._2));
                }
                else if (alarm.Index == 2 && TextUtils.equals(currentDevice.model, "04"))
                {
                    holder.imgType.setImageResource(R.drawable.alarmicon_alarm);
                    holder.tvName.setText(getString(R.string.watch_alarm) + " " + getString(R.string._3));
                }
                else
                {
                    holder.imgType.setImageResource(R.drawable.signal);
                    holder.tvName.setText(R.string.silent_alarm);
                }

                holder.tvTime.setText(formatAlarmTime(alarm));
                holder.tbAlarm.setChecked(alarm.Status == 1);
                //get list of enabled days from alarm
                String repeatDays = formatRepeatDays(alarm.Repeat);
                // An alarm with no repeat days is a one-off. It reads "tomorrow" when today's
                // alarm time has passed: at 10:00, an alarm set for 09:30 shows tomorrow and one
                // for 10:30 shows today.
                if (!TextUtils.isEmpty(repeatDays))
                {
                    holder.tvRepeat.setText(repeatDays);
                    holder.tvRepeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_repeat, 0, 0, 0);
                }
                else
                {
                    holder.tvRepeat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    Calendar now = Calendar.getInstance();
                    long timeNow = now.getTimeInMillis();
                    now.set(Calendar.HOUR_OF_DAY, alarm.Hour);
                    now.set(Calendar.MINUTE, alarm.Minute);
                    now.set(Calendar.SECOND, 0);
                    long time = now.getTimeInMillis();
                    if (time < timeNow)
                    {
                        holder.tvRepeat.setText(getString(R.string.tomorrow));
                    }
                    else
                    {
                        holder.tvRepeat.setText(getString(R.string.today));
                    }
                }

                // The syncing label shows only for an alarm not yet synced and only while no sync
                // has succeeded.
                if (alarm.IsSynced == 0 && !synced) holder.tvSyncing.setVisibility(View.VISIBLE);
                else holder.tvSyncing.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Index 0 of repeats is Sunday and index 6 is Saturday, and only the value 1 marks a day,
         * so the array needs seven entries. For example {0,1,0,1,0,0,0} builds "Mon, Wed, " and
         * returns "Mon, Wed" in an English locale.
         */
        private String formatRepeatDays(int[] repeats)
        {
            StringBuilder result = new StringBuilder();
            int counter = 0;
            if (repeats[0] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }

            if (repeats[1] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }

            if (repeats[2] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }

            if (repeats[3] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }

            if (repeats[4] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }

            if (repeats[5] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_SHORT)).append(", ");
            }
            if (repeats[6] == 1)
            {
                counter++;
                result.append(DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_SHORT));
            }

            // All seven days read as every day, and none gives an empty string. Otherwise a trailing
            // ", " is cut off; Saturday adds no separator, so nothing is cut when Saturday is set.
            if (counter == 7)
            {
                result = new StringBuilder().append(getString(R.string.every_day));
            }
            else
            {
                if (result.toString().trim().endsWith(","))
                {
                    return result.substring(0, result.length() - 2);
                }
            }
            return result.toString();
        }
    }

    /**
     * Holds the six views of one list cell; the constructor binds them from the cell view through
     * ButterKnife.
     */
    static class ViewHolder
    {
        @Bind(R.id.imgAlarmType) ImageView imgType;
        @Bind(R.id.tvName) TextView tvName;
        @Bind(R.id.tvTime) TextView tvTime;
        @Bind(R.id.tvRepeat) TextView tvRepeat;
        @Bind(R.id.tvSyncing) TextView tvSyncing;
        @Bind(R.id.tbAlarm) ToggleButton tbAlarm;
        public ViewHolder(View v) 
        {
            ButterKnife.bind(this, v);
        }
    }
}
