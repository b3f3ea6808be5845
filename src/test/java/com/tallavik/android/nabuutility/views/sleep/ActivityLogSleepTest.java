package com.tallavik.android.nabuutility.views.sleep;

import static com.tallavik.android.nabuutility.views.main.ActivityMainTest.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tallavik.android.nabu.base.db.models.SleepDetails;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.database.DatabaseProvider;
import com.tallavik.android.nabu.controller.services.FitnessUploadService;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMainTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Logging and editing a sleep span by hand (H2). Nothing in the app starts ActivityLogSleep (no menu, button or
 * request code names it), so the test opens it as a caller would: a day to log, or a stored span to edit.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogSleepTest {
    private Application app;
    private Screens screens;

    private List<SleepDetails> stored(long day) {
        return DatabaseProvider.getInstance().getHeartRateDao(app).getDetailsBetween(day - 86400000L, day + 86400000L);
    }

    /** Whether FitnessUploadService was started since the last look (the upload of the modified sleep range). */
    static boolean uploadStarted(Application app) {
        boolean started = false;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started |= FitnessUploadService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    private void save() {
        screens.current.findViewById(R.id.btnSave).performClick();
        screens.await(() -> screens.current.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screens.current).getResultCode());
        assertTrue(uploadStarted(app));
    }

    @Test
    public void logsANightAndEditsItsStart() {
        app = RuntimeEnvironment.getApplication();
        ActivityMainTest.signIn(app);
        long day = daysAgo(app, 3);
        // a new entry for a day runs from 23:00 the evening before to 10:00
        screens = new Screens().open(new Intent(app, ActivityLogSleep.class).putExtra(PrefKeys.extraStartTime, day));
        assertTrue(screens.describe(), screens.shows(app.getString(R.string.previous_day_cap)));
        save();
        List<SleepDetails> spans = stored(day);
        assertEquals(1, spans.size());
        assertEquals(day - 3600000L, spans.get(0).startTime);
        assertEquals(day + 10 * 3600000L, spans.get(0).endTime);
        assertEquals(660, spans.get(0).getData().size());

        screens.open(new Intent(app, ActivityLogSleep.class).putExtra(PrefKeys.extraStartTime, spans.get(0).startTime)
                .putExtra(PrefKeys.extraEndTime, spans.get(0).endTime));
        assertTrue(screens.shows(app.getString(R.string.edit_sleep)));
        screens.current.findViewById(R.id.rlStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle();
        save();
        spans = stored(day);
        assertEquals(1, spans.size());
        assertEquals(day + 90 * 60000L, spans.get(0).startTime);
        assertEquals(510, spans.get(0).getData().size());
    }
}
