/*
 * Runs the goal sync twice. In the first run no local change is pending, so the server's goals
 * JSON is downloaded into the stored goals. In the second run USER_GOALS_CHANGED is set, so the
 * local goals are uploaded, and the flag is cleared once the server holds them.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background goal sync downloads the server's goals, or uploads local changes first. */
@RunWith(RobolectricTestRunner.class)
public class SyncGoalServiceTest {

    @Test
    public void downloadsTheServerGoalsButUploadsUnsentLocalChangesInstead() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        // A main_goal of "calorie" is expected to map to Goals.MAIN_GOAL_CALORIES after download.
        account.goalsJson = "{\"step\":12000,\"distance\":9000.0,\"calorie\":2500,\"active_minute\":45,\"main_goal\":\"calorie\"}";

        CloudRun.start(SyncGoalService.class);
        CloudRun.await("goals download", () -> PairingManager.getInstance().getGoals(app).steps == 12000);
        Goals goals = PairingManager.getInstance().getGoals(app);
        assertEquals(Goals.MAIN_GOAL_CALORIES, goals.mainGoal);
        assertEquals(45, goals.activeMinutes);

        goals.steps = 15000;
        PairingManager.getInstance().setGoals(app, goals);
        // This flag makes the next run upload instead of download.
        NabuPrefs.setBoolean(app, "USER_GOALS_CHANGED", true);
        CloudRun.start(SyncGoalService.class);
        CloudRun.await("goals upload", () -> !NabuPrefs.getBoolean2(app, "USER_GOALS_CHANGED"));
        assertTrue(account.goalsJson, account.goalsJson.contains("\"step\":15000"));
        // The local 15000 survives, so the upload run does not overwrite it with server values.
        assertEquals(15000, PairingManager.getInstance().getGoals(app).steps);
    }
}
