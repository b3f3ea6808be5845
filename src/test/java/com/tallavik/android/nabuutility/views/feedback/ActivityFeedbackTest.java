/*
 * Runs ActivityFeedback against the stub server started by Cloud.start. A submit with a category
 * chosen but no description must show the empty-description message and send nothing. A submit
 * with text must finish the screen, toast a thank-you and add exactly one report. Counting the
 * server's feedback list before and after keeps the test valid when earlier reports already exist.
 */
package com.tallavik.android.nabuutility.views.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.Cloud;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A feedback report reaches the feedback service; an empty description is refused on screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedbackTest {
    @Test
    public void aProblemReportIsSubmittedAndAnEmptyOneIsNot() {
        Cloud.start();
        Application app = RuntimeEnvironment.getApplication();
        Accounts.signedIn(app);
        Screens screens = new Screens().open(new Intent(app, ActivityFeedback.class));
        // Counted before either submit, so the final size check shows that exactly one report
        // arrived across both attempts.
        int reports = StubServer.state().feedback.size();

        ((RadioButton) screens.current.findViewById(R.id.radio1)).setChecked(true);
        // radio1 is chosen first, so the refusal can come only from the empty description.
        screens.current.findViewById(R.id.btnSubmit).performClick();
        assertTrue(screens.shows(app.getString(R.string.description_should_not_be_empty)));

        ((TextView) screens.current.findViewById(R.id.etComment)).setText("The band stops counting steps at noon.");
        // settle lets the typed text reach the screen before the second submit.
        screens.settle();
        screens.current.findViewById(R.id.btnSubmit).performClick();
        // Finishing is taken as the end of the upload, and the server's list is read only after
        // it.
        screens.await(() -> screens.current.isFinishing());
        assertEquals(app.getString(R.string.thank_you_your_feedback_has_been_submitted), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> feedback = StubServer.state().feedback;
        assertEquals(reports + 1, feedback.size());
        Map<String, String> report = feedback.get(feedback.size() - 1);
        assertEquals("The band stops counting steps at noon.", report.get("description"));
        // The title holds the text of the chosen radio button, not the typed description.
        assertEquals(app.getString(R.string.i_have_problem), report.get("title"));
    }
}
