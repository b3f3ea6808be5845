/*
 * Shows and edits one alarm from the current device's settings, which are held in nabuSettings and
 * currentDevice inherited from BaseSettingActivity. onCreate resolves the alarm from the optional
 * "EXTRA_ALARM_INDEX" extra and picks the watch or silent layout. refreshUi then pushes the
 * alarm's values into the widgets with listenersEnabled cleared. While editing, calendar holds the
 * time, and isWeeklyMode plus weeklyDayIndex hold the watch repeat choice. onSaveClicked copies
 * everything back, marks the alarm unsynced, hands the settings to NabuSettingsManager, sets the
 * alarm-sync preference and finishes. deleteAlarm removes the alarm and renumbers the rest.
 */
package com.tallavik.android.nabuutility.views.alarms;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.models.Alarm;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityAlarmDetails extends BaseSettingActivity
{

    /**
     * Only HOUR_OF_DAY and MINUTE are read. New alarms start from the time the screen opened.
     */
    Calendar calendar;
    Alarm alarm;
    @Bind(R.id.swAlarm)
    SwitchCompat swAlarm;
    @Bind(R.id.swRepeats)
    SwitchCompat swRepeats;
    @Bind(R.id.tvClock)
    TextView tvClock;
    @Bind(R.id.llSilentAlarm)
    LinearLayout llSilentAlarm;
    @Bind(R.id.llWatchAlarm)
    LinearLayout llWatchAlarm;
    @Bind(R.id.tvLegend)
    TextView tvLegend;
    @Bind(R.id.rdRepeatEveryday)
    RadioButton rdRepeatEveryday;
    @Bind(R.id.rdRepeatEveryWeek)
    RadioButton rdRepeatWeekly;
    @Bind({R.id.tbSun, R.id.tbMon, R.id.tbTue, R.id.tbWed, R.id.tbThu, R.id.tbFri, R.id.tbSat})
    List<ToggleButton> repeatViews;
    @Bind({R.id.tbSun2, R.id.tbMon2, R.id.tbTue2, R.id.tbWed2, R.id.tbThu2, R.id.tbFri2, R.id.tbSat2})
    List<ToggleButton> repeatWeekly;
    /**
     * -1 means no index was passed. For a new alarm onCreate replaces it with the list size, so
     * with 3 alarms the new one gets index 3, its position once appended on save.
     */
    private int alarmIndex = -1;
    /**
     * listenersEnabled is cleared around programmatic setChecked calls. Handlers that check it
     * then skip the changes the code makes itself instead of treating them as user input.
     */
    boolean hasExistingAlarm = false, listenersEnabled = true;

    SimpleDateFormat timeFormat;
    /**
     * isWeeklyMode applies to watch alarms: true means the alarm repeats on the single day
     * weeklyDayIndex, false means every day.
     */
    boolean is24HourFormat = false, isWatchAlarm = false, isWeeklyMode = false;

    /**
     * weeklyDayIndex runs from 0 for Sunday to 6 for Saturday and indexes both alarm.Repeat and
     * repeatWeekly.
     */
    int weeklyDayIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_alarm_details);
        ButterKnife.bind(this);
        calendar = Calendar.getInstance();

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ALARM_INDEX")) {
            alarmIndex = getIntent().getIntExtra("EXTRA_ALARM_INDEX", -1);
        }

        if (alarmIndex < 0) {
            hasExistingAlarm = false;

            // If nabuSettings is null the index stays -1.
            if (nabuSettings != null) {
                alarmIndex = nabuSettings.Alarms.List.size();
            }
            alarm = new Alarm();
            alarm.Index = alarmIndex;
        } else {
            // The object fetched here is the list entry itself, so save writes into it directly.
            // alarmIndex must be below the list size or get throws. An empty list logs an error
            // and uses a fresh Alarm; hasExistingAlarm stays false, so save appends that alarm.
            if (nabuSettings != null && nabuSettings.Alarms.List != null && nabuSettings.Alarms.List.size() > 0) {
                hasExistingAlarm = true;
                alarm = nabuSettings.Alarms.List.get(alarmIndex);
            } else {
                Logger.e("Settings is null");
                alarm = new Alarm();
            }
        }

        // initialize calendar based on alarm
        if (hasExistingAlarm) {
            calendar.set(Calendar.HOUR_OF_DAY, alarm.Hour);
            calendar.set(Calendar.MINUTE, alarm.Minute);
        }

        // The first three slots on a device whose model string is "04" are treated as watch
        // alarms. Indices 0, 1 and 2 get titles 1, 2 and 3; any other index under 3, such as -1,
        // falls to title 1.
        if (currentDevice.model.equals("04") && alarm.Index < 3) {
            isWatchAlarm = true;
            switch (alarm.Index) {
                case 0:
                    setTitle(getString(R.string.watch_alarm) + " " + getString(R.string._1));
                    break;
                case 1:
                    setTitle(getString(R.string.watch_alarm) + " " + getString(R.string._2));
                    break;
                case 2:
                    setTitle(getString(R.string.watch_alarm) + " " + getString(R.string._3));
                    break;
                default:
                    setTitle(getString(R.string.watch_alarm) + " " + getString(R.string._1));
                    break;
            }

            // Watch alarms hide the repeat switch and day toggles and show the daily-or-weekly
            // block instead.
            swRepeats.setVisibility(View.GONE);
            llSilentAlarm.setVisibility(View.GONE);
            llWatchAlarm.setVisibility(View.VISIBLE);
            tvLegend.setText(R.string.watch_alarm_use_watch_beep);
        }

        // The day toggles follow the repeat switch when the user flips it. During refreshUi the
        // guard skips this, and refreshUi applies the same enabling itself.
        swRepeats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (listenersEnabled) {
                    ButterKnife.apply(repeatViews, enabledSetter, isChecked);
                }
            }
        });

        // The format follows the system 12/24-hour setting. For example 14:05 shows as "14:05", or
        // as "02:05" followed by the locale's PM marker.
        is24HourFormat = DateFormat.is24HourFormat(this);
        if (is24HourFormat) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        // refreshUi must come after timeFormat is set, because formatClock uses it.
        refreshUi();
    }

    private void refreshUi()
    {
        if (alarm != null) {
            // Cleared so the setChecked calls below do not run onSWAlarmCheckedChanged or the
            // repeat-switch listener.
            listenersEnabled = false;
            swAlarm.setChecked(alarm.Status == 1);
            tvClock.setText(formatClock());

            if (hasExistingAlarm && !isWatchAlarm) { // silent alarm only

                boolean hasRepeats = false;

                // Any day set to 1 turns the repeat switch on. For example Repeat {0,1,0,0,0,0,0}
                // checks Monday only and enables the toggles.
                for (int i = 0; i < 7; i++) {
                    boolean isChecked = alarm.Repeat[i] == 1;

                    repeatViews.get(i).setChecked(isChecked);

                    if (isChecked) {
                        hasRepeats = true;
                    }
                }

                swRepeats.setChecked(hasRepeats);
                ButterKnife.apply(repeatViews, enabledSetter, hasRepeats);
            } else if (hasExistingAlarm && isWatchAlarm) {
                // The sum assumes entries are 0 or 1, and weeklyDayIndex ends on the last set day.
                // {0,0,0,1,0,0,0} gives sum 1 and index 3, which is weekly mode on Wednesday. A
                // sum of 0 or 7 leaves daily mode with the default index.
                int sum = 0;
                for (int i = 0; i < 7; i++) {
                    sum += alarm.Repeat[i];

                    if (alarm.Repeat[i] == 1) {
                        weeklyDayIndex = i;
                    }
                }

                if (sum > 0 && sum < 7) {
                    isWeeklyMode = true;
                }

                if (isWeeklyMode) {
                    rdRepeatEveryday.setChecked(false);
                    rdRepeatWeekly.setChecked(true);

                    // reset first!
                    ButterKnife.apply(repeatWeekly, backgroundSetter, R.drawable.check_weekdays);
                    ButterKnife.apply(repeatWeekly, checkedSetter, false);

                    // Only the stored day is checked, matching the single-day rule
                    // onRepeatWeeklyClicked enforces.
                    repeatWeekly.get(weeklyDayIndex).setChecked(true);
                }
            }

            // enable or disable the controls to match the alarm switch
            setControlsEnabled(swAlarm.isChecked());

            listenersEnabled = true;
        }
    }

    /**
     * Day toggles are enabled only when both the alarm switch and the repeat switch are on. The
     * weekly toggles and radios follow the alarm switch alone. Text colours switch between black
     * and gray to match.
     */
    private void setControlsEnabled(boolean enabled)
    {
        tvClock.setEnabled(enabled);

        swRepeats.setEnabled(enabled);
        ButterKnife.apply(repeatViews, enabledSetter, enabled && swRepeats.isChecked());


        ButterKnife.apply(repeatWeekly, enabledSetter, enabled);
        rdRepeatEveryday.setEnabled(enabled);
        rdRepeatWeekly.setEnabled(enabled);

        if (enabled) {
            tvClock.setTextColor(getResources().getColor(R.color.black));
            rdRepeatEveryday.setTextColor(getResources().getColor(R.color.black));
            rdRepeatWeekly.setTextColor(getResources().getColor(R.color.black));
        } else {
            tvClock.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            rdRepeatEveryday.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            rdRepeatWeekly.setTextColor(getResources().getColor(R.color.text_dark_gray2));
        }
    }

    @OnCheckedChanged(R.id.swAlarm)
    public void onSWAlarmCheckedChanged(boolean isEnabled)
    {
        // The guard avoids reacting while refreshUi sets the switch. The flag is held clear while
        // the controls are updated.
        if (listenersEnabled) {
            listenersEnabled = false;

            setControlsEnabled(isEnabled);

            listenersEnabled = true;
        }
    }

    @OnClick(R.id.tvClock)
    public void onClockClick()
    {
        // The picker starts from the edited time, not the clock. Its callback updates only
        // calendar and the label; nothing reaches the alarm until Save. The dialog title shows the
        // current time.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.CalendarDialogTheme, new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                tvClock.setText(formatClock());
            }
        }, hour, minute, is24HourFormat);
        timePickerDialog.setTitle(timeFormat.format(new Date()));
        timePickerDialog.show();
    }

    /**
     * The checked argument is ignored: each call flips isWeeklyMode and sets both radios to match.
     * The guard stops those setChecked calls from flipping the mode back. Daily mode changes only
     * the toggle backgrounds; the checked day and weeklyDayIndex are kept for a later switch back.
     */
    @OnCheckedChanged({R.id.rdRepeatEveryday, R.id.rdRepeatEveryWeek})
    public void onRepeatDaillyClicked(boolean checked)
    {
        if (listenersEnabled) {
            listenersEnabled = false;

            if (isWeeklyMode) {
                isWeeklyMode = false;
                rdRepeatWeekly.setChecked(false);
                rdRepeatEveryday.setChecked(true);

                ButterKnife.apply(repeatWeekly, backgroundSetter, R.drawable.repeat_weekdays_selected);
            } else {
                isWeeklyMode = true;
                rdRepeatEveryday.setChecked(false);
                rdRepeatWeekly.setChecked(true);

                ButterKnife.apply(repeatWeekly, backgroundSetter, R.drawable.check_weekdays);
            }

            listenersEnabled = true;
        }
    }

    @OnClick(R.id.tvRepeatEverydaySub)
    public void onRepeatDailySubClicked()
    {
        // Tapping the label selects daily only from weekly mode and only while the radio is
        // enabled, that is, while the alarm switch is on.
        listenersEnabled = false;

        if (isWeeklyMode && rdRepeatEveryday.isEnabled()) {
            isWeeklyMode = false;
            rdRepeatEveryday.setChecked(true);
            rdRepeatWeekly.setChecked(false);
            ButterKnife.apply(repeatWeekly, backgroundSetter, R.drawable.repeat_weekdays_selected);
        }

        listenersEnabled = true;
    }

    @OnClick({R.id.tbSun2, R.id.tbMon2, R.id.tbTue2, R.id.tbWed2, R.id.tbThu2, R.id.tbFri2, R.id.tbSat2})
    public void onRepeatWeeklyClicked(ToggleButton tb)
    {
        // Picking a day first switches into weekly mode if needed. Then it works as single-choice:
        // all toggles are cleared and only the clicked one is checked. indexOf maps Sunday to 0
        // through Saturday to 6.
        listenersEnabled = false;

        if (!isWeeklyMode) {
            isWeeklyMode = true;
            rdRepeatEveryday.setChecked(false);
            rdRepeatWeekly.setChecked(true);

            ButterKnife.apply(repeatWeekly, backgroundSetter, R.drawable.check_weekdays);
        }

        // clear all first
        ButterKnife.apply(repeatWeekly, checkedSetter, false);
        weeklyDayIndex = repeatWeekly.indexOf(tb);
        tb.setChecked(true);

        listenersEnabled = true;
    }

    @OnClick(R.id.tvSave)
    public void onSaveClicked()
    {
        if (alarm != null) {
            alarm.Index = alarmIndex;
            alarm.Status = swAlarm.isChecked() ? 1 : 0;
            alarm.Hour = calendar.get(Calendar.HOUR_OF_DAY);
            alarm.Minute = calendar.get(Calendar.MINUTE);
            alarm.IsSynced = 0; //force sync

            // For a watch alarm the array is rebuilt. Weekly mode with index 3 gives
            // {0,0,0,1,0,0,0}; daily mode sets all seven days.
            if (isWatchAlarm) {
                if (isWeeklyMode) {
                    alarm.Repeat = new int[]{0, 0, 0, 0, 0, 0, 0}; //clear old repeats
                    alarm.Repeat[weeklyDayIndex] = 1;
                } else {
                    alarm.Repeat = new int[]{1, 1, 1, 1, 1, 1, 1};
                }
            } else {
                if (swRepeats.isChecked()) {
                    // Silent alarms are written into the existing Repeat array, one slot per
                    // toggle, Sunday first.
                    for (int i = 0; i < repeatViews.size(); i++) {
                        alarm.Repeat[i] = repeatViews.get(i).isChecked() ? 1 : 0;
                    }
                } else {
                    alarm.Repeat = new int[]{0, 0, 0, 0, 0, 0, 0}; //clear old repeats
                }
            }

            // Existing alarms need no add, because alarm is already the list's own element.
            if (!hasExistingAlarm) { //only add to the list if new
                nabuSettings.Alarms.List.add(alarm);
            }

            // The sync preference is set after saving for the same device id; finish then closes
            // the screen.
            NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, true);
            UserPrefs.setAlarmSync(this, currentDevice.deviceId, true);

            finish();
        }
    }

    /**
     * The result depends on timeFormat, so this must not run before onCreate sets it.
     */
    private String formatClock()
    {
        return timeFormat.format(calendar.getTime());
    }


    /**
     * These setters are applied to whole toggle lists through ButterKnife.apply; the index
     * argument is not used.
     */
    static final ButterKnife.Setter<View, Boolean> enabledSetter = new ButterKnife.Setter<View, Boolean>()
    {
        @Override
        public void set(View view, Boolean value, int index) {
            view.setEnabled(value);
        }
    };

    static final ButterKnife.Setter<ToggleButton, Boolean> checkedSetter = new ButterKnife.Setter<ToggleButton, Boolean>()
    {
        @Override
        public void set(ToggleButton view, Boolean value, int index) {
            view.setChecked(value);
        }
    };

    static final ButterKnife.Setter<ToggleButton, Integer> backgroundSetter = new ButterKnife.Setter<ToggleButton, Integer>()
    {
        @Override
        public void set(ToggleButton view, Integer value, int index) {
            view.setBackgroundResource(value);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (hasExistingAlarm && !isWatchAlarm) {
            getMenuInflater().inflate(R.menu.menu_activity_notification_details_x, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.delete_notification:
                if (hasExistingAlarm)
                    deleteAlarm(alarm);
                // The menu is rebuilt after the delete.
                invalidateOptionsMenu();
                retVal = true;
                break;
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    private void deleteAlarm(Alarm alarm)
    {
        // This removes the field this.alarm, which is the same object the only caller passes in.
        nabuSettings.Alarms.List.remove(this.alarm);

        // Remaining alarms are renumbered to their list positions and marked unsynced. Removing
        // index 1 from three alarms leaves two, numbered 0 and 1.
        for (int i = 0; i < nabuSettings.Alarms.List.size(); i++) {
            nabuSettings.Alarms.List.get(i).Index = i;
            nabuSettings.Alarms.List.get(i).IsSynced = 0; //force resync
        }

        NabuSettingsManager.getInstance().saveSettings(this, currentDevice.deviceId, nabuSettings, true);
        UserPrefs.setAlarmSync(this, currentDevice.deviceId, true);

        finish();
    }
}
