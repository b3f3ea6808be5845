package com.tallavik.android.nabuutility.views.remote_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityRemoteControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The remote control switched on, then "previous track" picked on the music page, is what the band holds. */
    @Test
    public void remoteControlAndMusicActionReachTheBand() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:24", "03", "1234");
        // Sets the band up as paired and synced before the screen opens.
        PairedBand.synced(app, band);
        Screens s = new Screens().open(new Intent(app, ActivityRemoteControl.class));
        ((CompoundButton) s.current.findViewById(R.id.swRemoteControl)).setChecked(true);
        s.current.findViewById(R.id.rlAction).performClick();
        s.settle();
        assertTrue(s.follow());
        // The third action row on the music page.
        s.current.findViewById(R.id.rlAction3).performClick();
        // Waits until the third byte is 3; the whole array is checked on the next line.
        BandPhone.runUntil(5000, () -> band.kept(0x77)[2] == 3);
        assertArrayEquals(new byte[]{2, 2, 3}, band.kept(0x77));
    }

    /** With the remote control on "next track", a press of the band's button during a sync skips the player's track. */
    @Test
    public void theBandsButtonSkipsToTheNextTrack() {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:25", "03", "1234");
        WearableDevice paired = PairedBand.pair(app, band);
        NabuSettings settings = NabuSettingsManager.getInstance().loadSettings(app, paired.deviceId);
        // Written straight into the stored settings for the band's deviceId before the sync, so
        // the sync runs with them.
        settings.RemoteControl = 1;
        settings.RemoteControlApp = 1;
        settings.RemoteControlAction = 2;
        NabuSettingsManager.getInstance().saveSettings(app, paired.deviceId, settings, false);
        PairedBand.sync(app, band);

        band.pressButton();
        // Passes once any broadcast so far has the action com.android.music.musicservicecommand
        // and the command extra "next".
        assertTrue(BandPhone.runUntil(30000, () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.android.music.musicservicecommand".equals(i.getAction()) && "next".equals(i.getStringExtra("command")))));
    }
}
