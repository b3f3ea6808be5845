package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTimeZonePickerTest {

    /**
     * The zone picker (opened by the manual watch setting with the zone shown there): the hour
     * steps wrap from +14 to -12, quarter hours are offered only between them, and the picked
     * zone goes back as the result.
     */
    @Test
    public void hourStepsWrapAndThePickedZoneIsReturned() {
        Screens s = new Screens().open(new Intent(RuntimeEnvironment.getApplication(), ActivityTimeZonePicker.class)
                .putExtra("GMT", "GMT +14:00"));
        assertFalse(s.current.findViewById(R.id.btn30).isEnabled());
        s.current.findViewById(R.id.btnPlus).performClick();
        s.settle();
        assertEquals("GMT -12:00", shadowOf(s.current).getResultIntent().getStringExtra("GMT"));
        s.current.findViewById(R.id.btnPlus).performClick();
        s.settle();
        s.current.findViewById(R.id.btn30).performClick();
        s.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(s.current).getResultCode());
        assertEquals("GMT -11:30", shadowOf(s.current).getResultIntent().getStringExtra("GMT"));
    }
}
