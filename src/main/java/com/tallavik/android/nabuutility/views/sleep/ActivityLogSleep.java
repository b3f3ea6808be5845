/*
 * Screen for entering a new sleep interval or editing an existing one passed in through intent
 * extras. onCreate builds two calendars with default times and lets the extras override them, then
 * updateTimeLabels renders them. The two time-picker callbacks shift start or end across days so
 * that start stays before end. The save button hands both times to a SleepSyncTask, whose listener
 * dismisses the progress dialog, starts FitnessUploadService when online, and finishes with
 * RESULT_OK.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabu.controller.tasks.SleepSyncTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.synapsesdk.UserDataV7;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityLogSleep extends BaseActivity {

    @Bind (R.id.tvStartTitle)
    TextView tvStartTitle;
    @Bind (R.id.tvStartTime)
    TextView tvStartTime;
    @Bind (R.id.tvEndTitle)
    TextView tvEndTitle;
    @Bind (R.id.tvEndTime)
    TextView tvEndTime;

    /**
     * The interval currently shown: the pickers change these in place, the labels read them, and
     * save sends their millis.
     */
    Calendar startCalendar;
    Calendar endCalendar;

    /**
     * Times read from the intent extras; when editing they go to SleepSyncTask as the original
     * interval next to the new one, otherwise they stay 0.
     */
    long originalStartMillis = 0;
    long originalEndMillis = 0;

    /**
     * Set only when both the start and end extras are present.
     */
    boolean isEditing = false;

    DateFormat dateFormat;
    SimpleDateFormat timeFormat;
    boolean is24HourFormat = false;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_log_sleep);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        ButterKnife.bind(this);

        dateFormat = AppUtils.getLongDateFormat();
        // The device setting drives both the label pattern and the picker's 24-hour mode.
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
        if (is24HourFormat) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }
        // try to set timezone
        UserDataV7 userData = PairingManager.getInstance().getUserData(this);
        // The user's timezone is applied only to the label formatter, not to the calendars; any
        // exception is swallowed, so the formatter keeps the default zone.
        if (userData != null && userData.GetTimezone() != null) {
            try {
                timeFormat.setTimeZone(TimeZone.getTimeZone(userData.GetTimezone()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // get current time
        startCalendar = DateTimeUtils.getCalendar(this);
        // Default start is 23:00 on the previous day, e.g. opened at 07:30 on day D gives D-1
        // 23:00.
        startCalendar.set(Calendar.HOUR_OF_DAY, 23);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        startCalendar.add(Calendar.DATE, -1);

        endCalendar = DateTimeUtils.getCalendar(this);
        // cap end at 10 AM
        if (endCalendar.get(Calendar.HOUR_OF_DAY) > 10) {
            endCalendar.set(Calendar.HOUR_OF_DAY, 10);
            endCalendar.set(Calendar.MINUTE, 0);
        }
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);
        // A start extra alone picks the night to log; start plus end means an existing entry is
        // being edited.
        if (getIntent() != null && getIntent().hasExtra(PrefKeys.extraStartTime)) {
            originalStartMillis = getIntent().getLongExtra(PrefKeys.extraStartTime, startCalendar.getTimeInMillis());
            startCalendar.setTimeInMillis(originalStartMillis);
            if (getIntent().hasExtra(PrefKeys.extraEndTime)) {
                originalEndMillis = getIntent().getLongExtra(PrefKeys.extraEndTime, endCalendar.getTimeInMillis());
                endCalendar.setTimeInMillis(originalEndMillis);
                endCalendar.set(Calendar.SECOND, 0);
                endCalendar.set(Calendar.MILLISECOND, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                setTitle(getString(R.string.edit_sleep));
                isEditing = true;
            } else {
                // Start extra only: end becomes 10:00 on the start extra's date and start becomes
                // 23:00 the day before; e.g. D 15:00 gives D-1 23:00 to D 10:00.
                startCalendar.set(Calendar.HOUR_OF_DAY, 23);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                endCalendar.set(Calendar.HOUR_OF_DAY, 10);
                startCalendar.add(Calendar.DATE, -1);
            }
        }

        updateTimeLabels();
    }

    /**
     * Called after every change so both titles and times are re-derived from the calendars.
     */
    private void updateTimeLabels() {
        tvStartTitle.setText(getStartTitle());
        tvStartTime.setText(timeFormat.format(startCalendar.getTime()));
        tvEndTitle.setText(getEndTitle());
        tvEndTime.setText(timeFormat.format(endCalendar.getTime()));
    }

    @OnClick (R.id.rlStartTime)
    public void onStartTimeClicked() {
        int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = startCalendar.get(Calendar.MINUTE);
        final TimePickerDialog startDialog = new TimePickerDialog(this, R.style.CalendarDialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        startCalendar.set(Calendar.MINUTE, minute);
                        // check day
                        Calendar day = DateTimeUtils.getCalendar(ActivityLogSleep.this);
                        day.setTimeInMillis(endCalendar.getTimeInMillis());
                        if (startCalendar.get(Calendar.DATE) != endCalendar.get(Calendar.DATE)) {
                            day.add(Calendar.DATE, -1);
                        }
                        if (startCalendar.getTimeInMillis() <= day.getTimeInMillis()) {
                            long millis = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
                            // 86400000 ms = one day
                            startCalendar.add(Calendar.DATE, (int) millis / 86400000);
                        } else {
                            if (startCalendar.getTimeInMillis() > DateTimeUtils.startOfDay(ActivityLogSleep.this,
                                    endCalendar.getTimeInMillis())) {
                                // start time is the day after
                                startCalendar.add(Calendar.DATE, -1);
                            }
                        }
                        // Equal start and end is never kept: end is pushed one minute later.
                        if (startCalendar.getTimeInMillis() == endCalendar.getTimeInMillis()) {
                            endCalendar.add(Calendar.MINUTE, 1);
                        }
                        updateTimeLabels();
                    }
                },
                hour, minute, is24HourFormat);
        startDialog.setTitle(AppUtils.getTimeFormat().format(startCalendar.getTime()));
        startDialog.show();
    }

    @OnClick (R.id.rlEndTime)
    public void onEndTimeClicked() {
        int hour = endCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = endCalendar.get(Calendar.MINUTE);
        final TimePickerDialog endDialog = new TimePickerDialog(this, R.style.CalendarDialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Hour and minute are set; the end date moves forward a day when end would
                        // fall before start.
                        endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        endCalendar.set(Calendar.MINUTE, minute);
                        // End only moves forward, so with start D-1 23:00, picking 23:30 lands on
                        // D 23:30.
                        if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                            endCalendar.add(Calendar.DATE, 1);
                        }
                        if (startCalendar.getTimeInMillis() == endCalendar.getTimeInMillis()) {
                            endCalendar.add(Calendar.MINUTE, 1);
                        }
                        updateTimeLabels();
                    }
                },
                hour, minute, is24HourFormat);
        endDialog.setTitle(AppUtils.getTimeFormat().format(endCalendar.getTime()));
        endDialog.show();
    }

    @OnClick (R.id.btnSave)
    public void onSaveBtn() {
        // Indeterminate dialog that stays up until saveCallback or a back press dismisses it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.save_sleep), true);
        // Editing passes the original interval; a new entry uses the constructor that takes the
        // literal 1 in its place.
        if (isEditing) {
            saveTask = new SleepSyncTask(new WeakReference<Context>(this),
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                    originalStartMillis, originalEndMillis,
                    saveCallback);
        } else {
            saveTask = new SleepSyncTask(new WeakReference<Context>(this),
                    startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                    1,
                    saveCallback);
        }
        // The task is kept in saveTask so that onBackPressed can cancel it.
        saveTask.execute();
    }

    /**
     * When end falls after the start of today, start is labelled Yesterday or Today relative to
     * today; otherwise it is Previous day or Same day relative to the start of end's own day.
     */
    private String getStartTitle() {
        if (endCalendar.getTimeInMillis() > DateTimeUtils.getTodayStart(this)) {
            if (startCalendar.getTimeInMillis() < DateTimeUtils.getTodayStart(this)) {
                return getString(R.string.yesterday_cap);
            } else {
                return getString(R.string.today_cap);
            }
        } else {
            if (startCalendar.getTimeInMillis() <
                    DateTimeUtils.startOfDay(this, endCalendar.getTimeInMillis())) {
                return getString(R.string.previous_day_cap);
            } else {
                return getString(R.string.same_day_cap);
            }
        }
    }

    /**
     * End shows Today when it is after the start of today, otherwise its long date.
     */
    private String getEndTitle() {
        if (endCalendar.getTimeInMillis() > DateTimeUtils.getTodayStart(this)) {
            return getString(R.string.today_cap);
        } else {
            return dateFormat.format(endCalendar.getTime());
        }
    }

    SleepSyncTask saveTask = null;
    /**
     * The boolean result is ignored: the screen finishes with RESULT_OK either way, and the upload
     * service starts only if a network connection is present.
     */
    SleepSyncTask.SleepSyncListener saveCallback = new SleepSyncTask.SleepSyncListener() {
        @Override
        public void onResult(boolean result) {
            progressDialog.dismiss();
            if (CommonUtils.isNetworkConnected(ActivityLogSleep.this)) {
                Intent intent = new Intent(ActivityLogSleep.this, FitnessUploadService.class);
                startService(intent);
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        // The task is cancelled only while the progress dialog is showing, i.e. during a save;
        // RESULT_CANCELED is set before the base class closes the screen.
        if (saveTask != null && progressDialog != null && progressDialog.isShowing()) {
            saveTask.cancel(true);
            progressDialog.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home item finishes with RESULT_CANCELED and returns true to mark it handled; any
        // other item defers to BaseActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
