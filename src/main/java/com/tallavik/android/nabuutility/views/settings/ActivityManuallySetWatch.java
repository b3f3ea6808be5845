/*
 * Lets the user read and manually set a watch's date, time, time format, watch time zone and world
 * time zone, then send them to the device. onCreate requests world time and watch time for
 * currentDevice; the DeviceTimeInfo handler fills watchCalendar and the labels and starts a Timer
 * whose ClockTickTask advances watchCalendar each second and redraws tvWatchTime. Date, time and
 * format dialogs and the time-zone picker activity edit watchCalendar or the GMT strings,
 * re-record timeDriftMillis where the instant changes, and call updateSaveButtonState.
 * onSaveClicked persists settings and sends flags, watch time and world time, while a disconnect,
 * or the device leaving the pending addresses, finishes the activity.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.controller.event.DeviceTimeInfo;
import com.tallavik.android.nabu.controller.event.DeviceTimeZoneInfo;
import com.tallavik.android.nabu.controller.event.StatusFlagsEvent;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityManuallySetWatch extends BaseSettingActivity {


    @Bind(R.id.tvWatchDate)
    TextView tvWatchDate;
    @Bind(R.id.tvWatchTime)
    TextView tvWatchTime;
    @Bind(R.id.tvTimeFormatStatus)
    TextView tvTimeFormatStatus;
    @Bind(R.id.tvWatchTimeZone)
    TextView tvWatchTimeZone;
    @Bind(R.id.tvWorldTime)
    TextView tvWorldTime;
    @Bind(R.id.btnSave)
    Button btnSave;
    @Bind(R.id.pgBar)
    ProgressBar pgBar;

    /**
     * Replaced by startTimer on each call and cancelled in onDestroy.
     */
    Timer clockTimer;
    TimerTask clockTimerTask;
    /**
     * dateFormat keeps the default time zone, matching the default-zone dateCalendar it formats;
     * the two time formatters are switched to the watch's zone on every visible tick.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
    DateFormat timeFormat12h = new SimpleDateFormat("hh:mm a");
    DateFormat timeFormat24h = new SimpleDateFormat("HH:mm");
    ProgressDialog progressDialog;
    /**
     * Both GMT strings take the form "GMT " + sign + "hh:mm"; e.g. sign "+", 5 hours and 30
     * minutes give "GMT +05:30", and the space is stripped to "GMT+05:30" before
     * TimeZone.getTimeZone.
     */
    private String worldTimeZoneGmt;
    private String watchTimeZoneGmt;
    String[] timeFormatLabels;
    /**
     * Holds the watch's clock in the watch's zone; until a DeviceTimeInfo arrives it is simply the
     * phone's current time.
     */
    Calendar watchCalendar = Calendar.getInstance();
    /**
     * Used both as the Timer period and as the amount added to watchCalendar per tick, so the two
     * stay equal.
     */
    private int tickIntervalMillis = 1000;

    /**
     * Request codes tell onActivityResult which of the two time-zone pickers returned.
     */
    private final int worldTimeRequestCode = 100;
    private final int watchTimeZoneRequestCode = 200;
    /**
     * Set in onResume and onPause; ClockTickTask reads it to skip label updates while the screen
     * is hidden.
     */
    boolean isActivityVisible = true;
    /**
     * Signed gap, phone clock minus watchCalendar, recorded whenever watchCalendar is
     * set. ClockTickTask compares against it to catch up after lagging ticks.
     */
    long timeDriftMillis;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_manually_set_watch);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ButterKnife.bind(this);

        timeFormatLabels = new String[]{
                getString(R.string._12_hours),
                getString(R.string._24_hours)
        };

        // WatchTimeFormat 1 means 12-hour and maps to label index 0; any other value maps to index
        // 1, the 24-hour label.
        int tf_selected = (nabuSettings.WatchTimeFormat == 1) ? 0 : 1;
        tvTimeFormatStatus.setText(timeFormatLabels[tf_selected]);
        // Save starts disabled; only updateSaveButtonState, run after a user edit, turns it on.
        btnSave.setEnabled(false);

        progressDialog = new ProgressDialog(ActivityManuallySetWatch.this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        //fill up the data
        requestWorldTime(currentDevice.address);
        requestWatchTime(currentDevice.address);
        progressDialog.show();
        // Fallback: if the DeviceTimeInfo handler has not dismissed the dialog, it is closed after
        // 7000 ms; the null check covers onDestroy having already cleared it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        }, 7000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        // Leaves the screen once the device's address is no longer among deviceManager's pending
        // addresses; onActivityResult applies the same check.
        if (!deviceManager.getPendingAddresses().contains(currentDevice.address))
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;

    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cancelling the Timer stops ClockTickTask from posting further work to the destroyed
        // activity.
        if (clockTimer != null)
            clockTimer.cancel();

    }

    @OnClick(R.id.rlSetWatchTime)
    public void onWatchTimeClick() {
        showTimePicker();
    }

    @OnClick(R.id.rlSetWatchDate)
    public void onWatchDateClick() {
        showDatePicker();
    }

    @OnClick(R.id.rlTimeFormat)
    public void onTimeFormatClick() {
        showTimeFormatDialog();
    }

    @OnClick(R.id.rlSetWorldTime)
    public void onWorldTimeClick() {
        Intent i = new Intent(ActivityManuallySetWatch.this, ActivityTimeZonePicker.class);
        // The picker receives the current zone string under "GMT" and returns the chosen one under
        // the same key, read in onActivityResult.
        i.putExtra("GMT", worldTimeZoneGmt);
        i.putExtra("TITLE", getString(R.string.world_time_send_time_zone));
        startActivityForResult(i, worldTimeRequestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored unless the picker returned RESULT_OK and the device is still
        // pending.
        if (resultCode == Activity.RESULT_OK && deviceManager.getPendingAddresses().contains(currentDevice.address)) {
            if (requestCode == worldTimeRequestCode) {
                worldTimeZoneGmt = data.getStringExtra("GMT");
                tvWorldTime.setText(worldTimeZoneGmt);
            } else if (requestCode == watchTimeZoneRequestCode) {
                watchTimeZoneGmt = data.getStringExtra("GMT");
                tvWatchTimeZone.setText(watchTimeZoneGmt);

                // TimeZone.getTimeZone falls back to GMT for an ID it cannot parse.
                TimeZone watchTimeZone = TimeZone.getTimeZone(watchTimeZoneGmt.replace(" ", ""));
                try {

                    // Wall-clock fields are read before the zone changes and written back after
                    // it, so the shown date and time stay the same and the instant moves instead;
                    // e.g. 10:00 at GMT+01:00 switched to GMT+03:00 still reads 10:00, two hours
                    // earlier in absolute time.
                    int hour24hrs = watchCalendar.get(Calendar.HOUR_OF_DAY);
                    int minutes = watchCalendar.get(Calendar.MINUTE);
                    int seconds = watchCalendar.get(Calendar.SECOND);

                    int day = watchCalendar.get(Calendar.DAY_OF_MONTH);
                    int month = watchCalendar.get(Calendar.MONTH);
                    int year = watchCalendar.get(Calendar.YEAR);

                    watchCalendar.setTimeZone(watchTimeZone);
                    watchCalendar.set(Calendar.HOUR_OF_DAY, hour24hrs);
                    watchCalendar.set(Calendar.MINUTE, minutes);
                    watchCalendar.set(Calendar.SECOND, seconds);
                    watchCalendar.set(Calendar.DAY_OF_MONTH, day);
                    watchCalendar.set(Calendar.MONTH, month);
                    watchCalendar.set(Calendar.YEAR, year);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The instant just moved, so the drift baseline must be re-recorded or the next
                // tick would treat the shift as lag.
                timeDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();
            }
            // Runs for either request code, since either zone label may be the last one needed to
            // enable Save.
            updateSaveButtonState();
        }
    }

    @OnClick(R.id.rlSetWatchTimeZone)
    public void onWatchTimeZoneClick() {
        Intent i = new Intent(ActivityManuallySetWatch.this, ActivityTimeZonePicker.class);
        i.putExtra("GMT", watchTimeZoneGmt);
        i.putExtra("TITLE", getString(R.string.watch_time_zone));
        startActivityForResult(i, watchTimeZoneRequestCode);
    }

    /**
     * Calendar.MONTH counts from 0 and onSaveClicked adds 1 when sending, so the device's month
     * value is stored here unchanged and used as zero-based.
     */
    public void onEventMainThread(DeviceTimeInfo timeInfo) {
        if (progressDialog != null)
            progressDialog.dismiss();

        int hour24hrs = timeInfo.getHour();
        int minutes = timeInfo.getMinute();
        int seconds = timeInfo.getSecond();

        int day = timeInfo.getDay();
        int month = timeInfo.getMonth();
        int year = timeInfo.getYear();

        watchTimeZoneGmt = String.format("GMT %s%02d:%02d",
                timeInfo.getTimeZoneSign(),
                timeInfo.getTimeZoneHours(),
                timeInfo.getTimeZoneMinutes()
        );
        tvWatchTimeZone.setText(watchTimeZoneGmt);

        TimeZone watchTimeZone = TimeZone.getTimeZone(watchTimeZoneGmt.replace(" ", ""));

        // The zone is set before the fields so that they are interpreted as the watch's own
        // wall-clock time.
        watchCalendar.setTimeZone(watchTimeZone);
        watchCalendar.set(Calendar.HOUR_OF_DAY, hour24hrs);
        watchCalendar.set(Calendar.MINUTE, minutes);
        watchCalendar.set(Calendar.SECOND, seconds);
        watchCalendar.set(Calendar.DAY_OF_MONTH, day);
        watchCalendar.set(Calendar.MONTH, month);
        watchCalendar.set(Calendar.YEAR, year);

        timeDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();

        // A separate default-zone calendar is used only to render the date label with dateFormat.
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.set(year, month, day);
        tvWatchDate.setText(dateFormat.format(dateCalendar.getTime()));

        // The first tick comes after tickIntervalMillis; tvWatchTime stays empty until then, so
        // Save cannot be enabled before the clock has drawn once.
        startTimer(tickIntervalMillis);

    }

    /**
     * Only the world-zone string and its label change; watchCalendar is untouched.
     */
    public void onEventMainThread(DeviceTimeZoneInfo timeZoneInfo) {
        worldTimeZoneGmt = String.format("GMT %s%02d:%02d",
                timeZoneInfo.getTimeZoneSign(),
                timeZoneInfo.getTimeZoneHours(),
                timeZoneInfo.getTimeZoneMinutes()
        );
        Logger.e("String offset " + worldTimeZoneGmt);
        tvWorldTime.setText(worldTimeZoneGmt);
    }

    /**
     * Mirrors device flags into settings: bit 10 sets chime on (1) or off (0), and a bit-20 value
     * of 0 selects 12-hour (1), anything else 24-hour (2); then persists and refreshes the format
     * label.
     */
    public void onEventMainThread(StatusFlagsEvent event) {
        nabuSettings.WatchChime = event.isBit10Flag() ? 1 : 0;
        nabuSettings.WatchTimeFormat = event.getBit20Flag() == 0 ? 1 : 2; // 0 is 12 hour format
        persistSettings();

        int tf_selected = (nabuSettings.WatchTimeFormat == 1) ? 0 : 1;
        tvTimeFormatStatus.setText(timeFormatLabels[tf_selected]);
    }

    private void showDatePicker() {
        new DatePickerDialog(this, R.style.CalendarDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change; the time of day is kept, and the dialog opens
                // on watchCalendar's current date.
                watchCalendar.set(year, monthOfYear, dayOfMonth);
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.set(year, monthOfYear, dayOfMonth);
                tvWatchDate.setText(dateFormat.format(dateCalendar.getTime()));
                timeDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();
                updateSaveButtonState();
            }
        },
                watchCalendar.get(Calendar.YEAR),
                watchCalendar.get(Calendar.MONTH),
                watchCalendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    private void showTimeFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        int tf_selected = (nabuSettings.WatchTimeFormat == 1) ? 0 : 1;

        builder.setSingleChoiceItems(timeFormatLabels, tf_selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvTimeFormatStatus.setText(timeFormatLabels[which]);
                // The choice is stored in nabuSettings in memory; the next clock tick redraws in
                // the new format and persistSettings runs on Save.
                nabuSettings.WatchTimeFormat = (which == 0) ? 1 : 2; // 1 = 12hrs, 2 = 24hrs
                dialog.dismiss();
                updateSaveButtonState();
            }
        });

        builder.show();
    }

    @OnClick(R.id.btnSave)
    public void onSaveClicked() {
        // The year is reduced to two digits by parsing it with "yyyy" and reformatting with "yy",
        // which keeps the last two digits.
        SimpleDateFormat yearFormater = new SimpleDateFormat("yyyy", Locale.UK);
        Date date = null;
        try {
            date = yearFormater.parse(String.valueOf(watchCalendar.get(Calendar.YEAR)));
            yearFormater = new SimpleDateFormat("yy", Locale.UK);

            int year_two_digits = Integer.valueOf(yearFormater.format(date));
            // Converts Calendar's zero-based month to 1–12, and DAY_OF_WEEK's 1–7 (Sunday = 1) to
            // 0–6 for the device.
            int month = watchCalendar.get(Calendar.MONTH) + 1;
            int day = watchCalendar.get(Calendar.DAY_OF_MONTH);
            int hour = watchCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = watchCalendar.get(Calendar.MINUTE);
            int seconds = watchCalendar.get(Calendar.SECOND);

            int dayOfWeek = watchCalendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0 on the device

            // Settings are persisted before sending so the stored values match what goes to the
            // watch.
            persistSettings();
            // The format flag sent is 0 for 12-hour and 1 for 24-hour, the reverse-offset of the
            // 1/2 stored in WatchTimeFormat.
            setWatchFlags(currentDevice.address, (nabuSettings.AutomaticTimeSync == 1), CommonUtils.getDateOrderFlag(ActivityManuallySetWatch.this), (nabuSettings.WatchTimeFormat == 1) ? 0 : 1, (nabuSettings.WatchChime == 1));
            setWatchTime(currentDevice.address, year_two_digits, month, day, hour, minutes, seconds, dayOfWeek, watchCalendar.getTimeZone());
            // World time is derived from the same watchCalendar instant, so both clocks are sent
            // consistently.
            sendWorldTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Save is disabled and the toast shown even when a ParseException was caught and nothing
        // was sent.
        btnSave.setEnabled(false);
        Toast.makeText(ActivityManuallySetWatch.this, R.string.saved_to_watch, Toast.LENGTH_LONG).show();
    }

    private void sendWorldTime() {
        // Copies watchCalendar's instant, then switches zone, so the fields read are that same
        // moment in the world zone; e.g. watch 10:00 at GMT+01:00 with world GMT+03:00 sends
        // 12:00. worldTimeZoneGmt is set whenever tvWorldTime has text, which Save requires.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(watchCalendar.getTimeInMillis());
        calendar.setTimeZone(TimeZone.getTimeZone(worldTimeZoneGmt.replace(" ", "")));

        SimpleDateFormat yearFormater = new SimpleDateFormat("yyyy", Locale.UK);
        Date date = null;
        try {
            date = yearFormater.parse(String.valueOf(calendar.get(Calendar.YEAR)));
            yearFormater = new SimpleDateFormat("yy", Locale.UK);

            int year_two_digits = Integer.valueOf(yearFormater.format(date));
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 0 on the device


            setWorldTime(currentDevice.address, year_two_digits, month, day, hour, minutes, seconds, dayOfWeek, calendar.getTimeZone());

        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    private void showTimePicker() {
        // The dialog opens at the phone's current hour and minute, not at watchCalendar's, and
        // uses the 24-hour view when WatchTimeFormat is 2.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.CalendarDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                watchCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                watchCalendar.set(Calendar.MINUTE, minute);
                // Seconds reset to 0, and the timer restarts so ticks count from the moment the
                // new time was chosen.
                watchCalendar.set(Calendar.SECOND, 0);

                timeDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();
                startTimer(tickIntervalMillis);
                updateSaveButtonState();
            }
        }, currentHour, currentMinute, (nabuSettings.WatchTimeFormat == 2));
        timePickerDialog.show();

    }

    /**
     * Enables only, never disables; all four labels must have text, and tvWatchTime gets text only
     * from a clock tick.
     */
    private void updateSaveButtonState() {
        if (!TextUtils.isEmpty(tvWatchTimeZone.getText().toString())
                && !TextUtils.isEmpty(tvWorldTime.getText().toString())
                && !TextUtils.isEmpty(tvTimeFormatStatus.getText().toString())
                && !TextUtils.isEmpty(tvWatchTime.getText())
                ) {
            btnSave.setEnabled(true);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The old Timer is cancelled first so only one task ticks; two would advance watchCalendar
     * twice per second. A cancelled Timer cannot be rescheduled, hence a new one.
     */
    public void startTimer(int startDelayMillis) {
        if (clockTimer != null)
            clockTimer.cancel();
        clockTimer = new Timer();
        clockTimerTask = new ClockTickTask();
        clockTimer.schedule(clockTimerTask, startDelayMillis, tickIntervalMillis); // tick every tickIntervalMillis
    }

    /**
     * Runs on the Timer thread. It posts the advance of watchCalendar to the main thread on every
     * tick, even while hidden, and posts the label update to the main thread only when visible.
     */
    private class ClockTickTask extends TimerTask {
        @Override
        public void run() {
            // This advance is posted even while hidden, so watchCalendar keeps counting while the
            // screen is paused.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    watchCalendar.add(Calendar.MILLISECOND, tickIntervalMillis);
                }
            });

            if (isActivityVisible) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Catch-up for lagging ticks: with a recorded drift of 0, if 10 s of real
                        // time pass but only 8 ticks applied, current drift is 2000, 0 − 2000 <
                        // −1000, so 2000 ms are added and drift is reset to 0. Lag of 1000 ms or
                        // less, or a clock running ahead, is left as is.
                        long currentDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();

                        if ((timeDriftMillis - currentDriftMillis) < -1000) {
                            watchCalendar.add(Calendar.MILLISECOND, (int) Math.abs(currentDriftMillis - timeDriftMillis));
                            timeDriftMillis = System.currentTimeMillis() - watchCalendar.getTimeInMillis();
                        }

                        // Formatting in the watch's zone makes the label show the watch's wall
                        // time rather than the phone's.
                        if (!TextUtils.isEmpty(watchTimeZoneGmt)) {
                            TimeZone watchTimeZone = TimeZone.getTimeZone(watchTimeZoneGmt.replace(" ", ""));
                            timeFormat12h.setTimeZone(watchTimeZone);
                            timeFormat24h.setTimeZone(watchTimeZone);
                        }

                        // Visibility is checked again here because it may have changed between
                        // posting and running on the main thread.
                        if (isActivityVisible) {
                            if (nabuSettings.WatchTimeFormat == 1) {
                                tvWatchTime.setText(timeFormat12h.format(watchCalendar.getTime()));
                            } else {
                                tvWatchTime.setText(timeFormat24h.format(watchCalendar.getTime()));
                            }
                        }


                    }
                });
            }
        }
    }

    /**
     * A disconnect finishes the screen; every other connection state is ignored.
     */
    public void onEventMainThread(GattConnectionStateChangedEvent event){
        switch (event.getNewState()){
            case BluetoothGatt.STATE_DISCONNECTED:
                finish();
                break;
            default:
                break;
        }
    }
}
