/*
 * Opens ActivityBadges with a badge from BadgeUtils.createBadge and presses the three share
 * buttons in turn. Each started activity is read back from the shadow application. The zh-rCN
 * qualifier runs the screen in Simplified Chinese, where the WeChat button is expected to be
 * shown. INTERNET is granted, the ads identifier service is made unbindable and WeChat is
 * installed, all before the screen opens.
 */
package com.tallavik.android.nabuutility.views.badges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.tallavik.android.nabu.controller.models.Badge;
import com.tallavik.android.nabu.controller.utils.BadgeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.wxapi.WXEntryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing: an earned badge shared through Twitter, WeChat and Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ActivityBadgesTest {

    @Test
    public void anEarnedBadgeIsSharedThroughTwitterWeChatAndFacebook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // With this action declared unbindable, a bind to that service fails at once in the test.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        WXEntryActivityTest.installWeChat(app);
        // The share texts below are checked against this badge's description and url.
        Badge badge = BadgeUtils.createBadge(50, 60.0);
        Screens screens = new Screens().open(new Intent(app, ActivityBadges.class).putExtra(ActivityBadges.EXTRA_BADGE, badge));
        assertTrue(screens.shows(app.getString(R.string.congratulations)));

        screens.current.findViewById(R.id.btnShareTwitter).performClick();
        // settle runs the posted work, so the share has started its activity before it is read.
        screens.settle();
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, tweet.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text is the description
        // and the url joined by one space.
        assertEquals(badge.description + " " + badge.url,
                ((Intent) tweet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Checked before the click, so a button that is hidden under this locale fails here rather
        // than later.
        assertTrue(screens.current.findViewById(R.id.btnShareWeChat).isShown());
        screens.current.findViewById(R.id.btnShareWeChat).performClick();
        screens.settle();
        Intent weChat = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity returns started activities in order, so each share is read right
        // after its own click.
        assertEquals("com.tencent.mm", weChat.getComponent().getPackageName());
        assertEquals(badge.description, weChat.getStringExtra("_wxobject_description"));

        screens.current.findViewById(R.id.btnShareFB).performClick();
        screens.settle();
        // The Facebook share is checked only as far as the class name of the activity it starts.
        assertEquals("com.facebook.FacebookActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
