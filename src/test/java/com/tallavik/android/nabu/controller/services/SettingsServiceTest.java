/*
 * Changes a paired band's brightness locally and marks it as changed, then starts the settings
 * service. The test waits until the change flag clears and checks that the cloud copy holds the
 * new value. It then edits the cloud copy and starts the service again; with the flag now clear,
 * the cloud value is written back into the local settings.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Band settings are backed up to the cloud when changed here, and restored from it otherwise. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    @Test
    public void changedSettingsAreBackedUpAndOtherwiseRestoredFromTheCloud() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        WearableDevice band = new WearableDevice();
        band.deviceId = "B1";
        band.address = "AA:BB:CC:DD:EE:01";
        band.model = "03";
        PairingManager.getInstance().addDevice(app, band);
        NabuSettingsManager settings = NabuSettingsManager.getInstance();
        NabuSettings changed = settings.loadSettings(app, "B1");
        changed.Brightness = 4;
        // Passing true marks the band's settings as changed here, which UserPrefs.isSetting
        // reports. That flag is what picks a backup over a restore.
        settings.saveSettings(app, "B1", changed, true);

        // as the start screen does: each paired band is synced in the direction its flag says
        settings.startSettingsService(app);
        CloudRun.requested(true);
        // The flag clears once the backup has gone through.
        CloudRun.await("settings backup", () -> !UserPrefs.isSetting(app, "B1"));
        // The backup is stored as XML text, one element per setting.
        String backup = account.bandSettings.get("B1");
        assertTrue(backup, backup.contains("<Brightness>4</Brightness>"));
        assertTrue(settings.loadSettings(app, "B1").LastSyncTime > 0);

        // Only the cloud copy changes, to brightness 1; the local flag is already clear, so the
        // next run restores.
        account.bandSettings.put("B1", backup.replace("<Brightness>4</Brightness>", "<Brightness>1</Brightness>"));
        settings.startSettingsService(app);
        CloudRun.requested(true);
        CloudRun.await("settings restore", () -> settings.loadSettings(app, "B1").Brightness == 1);
        assertFalse(UserPrefs.isSetting(app, "B1"));
        // The restore keeps the band's DeviceID.
        assertEquals("B1", settings.loadSettings(app, "B1").DeviceID);
    }
}
