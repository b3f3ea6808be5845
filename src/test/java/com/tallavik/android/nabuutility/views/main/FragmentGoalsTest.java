package com.tallavik.android.nabuutility.views.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.tallavik.android.nabu.api.CloudRun;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1: the Goals screen saves the daily goals on the phone and on the fitness server. */
@RunWith(RobolectricTestRunner.class)
public class FragmentGoalsTest {

    @Test
    public void saveStoresTheGoalsLocallyAndOnTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        CloudRun.newProcess();
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        Screens screens = new Screens().open(new Intent(app, ActivityMain.class));
        screens.current.findViewById(R.id.tvGoals).performClick();
        screens.settle();

        ((TextView) screens.current.findViewById(R.id.etSteps)).setText("12345");
        ((TextView) screens.current.findViewById(R.id.etCalories)).setText("2222");
        ((TextView) screens.current.findViewById(R.id.etActiveMinutes)).setText("50");
        screens.current.findViewById(R.id.btnSave).performClick();

        CloudRun.await("goals on the server", () -> account.goalsJson != null);
        assertTrue(account.goalsJson, account.goalsJson.contains("\"step\":12345"));
        assertTrue(account.goalsJson, account.goalsJson.contains("\"calorie\":2222"));
        assertEquals(50, PairingManager.getInstance().getGoals(app).activeMinutes);
        assertFalse(NabuPrefs.getBoolean2(app, "USER_GOALS_CHANGED"));
    }
}
