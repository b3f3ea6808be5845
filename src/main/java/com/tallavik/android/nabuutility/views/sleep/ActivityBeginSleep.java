/*
 * Times a sleep session that starts when the activity is created and ends when the awake button is
 * pressed, showing whole minutes elapsed. While sleeping, onResume schedules tickRunnable to fire
 * on each minute boundary, and onPause removes it, so ticks run only in the foreground. On waking,
 * the duration is truncated to whole minutes and the summary panel is shown. Sessions of at least
 * one minute go to a sync task, and a successful sync starts an upload service when online.
 */
package com.tallavik.android.nabuutility.views.sleep;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabu.controller.tasks.SleepSyncTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class ActivityBeginSleep extends BaseActivity {

    @Bind(R.id.rlSleep)
    View rlSleep;
    @Bind(R.id.rlSummary)
    View rlSummary;
    @Bind(R.id.tvSleepTime)
    TextView tvSleepTime;
    @Bind(R.id.tvSummaryTime)
    TextView tvSummaryTime;

    /**
     * endTime is the end of the shown interval; between resumes it is advanced one minute per tick
     * instead of being read from the clock.
     */
    Calendar startTime, endTime;
    Handler handler;
    boolean sleeping = false;
    SleepSyncTask uploadTask = null;

    /**
     * Starts the upload service only after a successful sync and only if the network is connected
     * at that moment; otherwise nothing happens.
     */
    SleepSyncTask.SleepSyncListener uploadListener = new SleepSyncTask.SleepSyncListener() {
        @Override
        public void onResult(boolean result) {
            if(result) {
                if(CommonUtils.isNetworkConnected(ActivityBeginSleep.this)) {
                    Intent intent = new Intent(ActivityBeginSleep.this, FitnessUploadService.class);
                    startService(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_begin_sleep);
        ButterKnife.bind(this);
        handler = new Handler();

        //start sleep
        startTime = DateTimeUtils.getCalendar(this);
        // Both calendars start at about the same moment, so the first display is zero minutes;
        // onResume, which runs after onCreate, then starts the ticking.
        endTime = DateTimeUtils.getCalendar(this);
        tvSleepTime.setText("0 "+getString(R.string.min));
        sleeping = true;
    }

    @OnClick(R.id.btnAwake)
    public void onAwakeBtnClicked() {
        endTime = DateTimeUtils.getCalendar(this);
        if(startTime == null || endTime == null) {
            Toast.makeText(this, getString(R.string.sleep_could_not_be_logged), Toast.LENGTH_SHORT).show();
            sleeping = false;
            return;
        }

        // truncate sleep calendars
        int min = (int)(endTime.getTimeInMillis() - startTime.getTimeInMillis()) / (60 * 1000);
        endTime.setTimeInMillis(startTime.getTimeInMillis() + (min*60 * 1000));

        sleeping = false;
        // With sleeping false, later onResume calls no longer reschedule ticks.
        handler.removeCallbacks(tickRunnable);

        //show summary
        rlSummary.setVisibility(View.VISIBLE);
        updateSleepText();

        //only upload if sleep lasted at least one minute
        if(min<1) {
            // A session under one minute appears in the summary but is not uploaded.
            Toast.makeText(this, getString(R.string.only_sleep_time_exceeding_minute_will_be_recorded), Toast.LENGTH_SHORT).show();
        } else {
            // upload sleep record
            uploadTask = new SleepSyncTask(new WeakReference<Context>(ActivityBeginSleep.this),
                    startTime.getTimeInMillis(), endTime.getTimeInMillis(), 1, uploadListener);
            uploadTask.execute();
        }
    }

    @OnClick(R.id.btnViewSummary)
    public void onViewSummaryClicked() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        if(sleeping) {
            // The delay is what remains until the next full minute. For example, 150,000 ms
            // elapsed leaves a remainder of 30,000 and a delay of 30,000 ms, so the first tick
            // lands at the three-minute mark and each later tick follows a minute after.
            endTime = DateTimeUtils.getCalendar(this);
            // milliseconds elapsed since the last full minute of sleep
            int millisDifferenceToCurrentTime = (int)((endTime.getTimeInMillis() - startTime.getTimeInMillis())
                    % (60 * 1000));

            // calculate how much milliseconds left to the next minute in realtime
            int millisToTick = (60*1000) - millisDifferenceToCurrentTime;

            //start a new runnable
            handler.postDelayed(tickRunnable, millisToTick);

            //update sleep text view to current sleep duration
            updateSleepText();
        }
        super.onResume();
    }

    /**
     * endTime was set to the current time on resume, so adding one minute per tick keeps the shown
     * count equal to whole minutes since the start. The runnable reposts itself, so only
     * removeCallbacks stops it.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // advance the end time by one minute
            endTime.add(Calendar.MINUTE, 1);

            // update sleeping text view with elapsed time from start
            updateSleepText();
            // continue ticking through handler every one minute
            handler.postDelayed(tickRunnable, 1000 * 60);
        }
    };

    @Override
    protected void onPause() {
        if (tickRunnable != null) {
            // With pending ticks removed, the count freezes in the background, and onResume
            // recomputes endTime from the clock.
            handler.removeCallbacks(tickRunnable);
        }
        super.onPause();
    }

    /**
     * Shows the whole minutes between startTime and endTime in both the live and summary labels,
     * and returns early if either calendar or the live label is null.
     */
    public void updateSleepText() {
        if(startTime == null || endTime == null || tvSleepTime == null)
            return;
        int min = (int)(endTime.getTimeInMillis() - startTime.getTimeInMillis()) / (60 * 1000);
        tvSleepTime.setText(min + " "+getString(R.string.min));
        tvSummaryTime.setText(min + " "+getString(R.string.min));
    }

    @Override
    public void onBackPressed() {
        // While sleeping, back does nothing, so the session can only end through the awake button;
        // after that, back returns RESULT_OK just like the summary button.
        if(!sleeping) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }
}
