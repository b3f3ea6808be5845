/*
 * Tests WeChat sign-in under a Chinese locale, with Robolectric standing in for the phone and the
 * stub server for WeChat's OAuth host. installWeChat makes the SDK see an installed, correctly
 * signed WeChat. weChatCallsBack delivers a SendAuth response to the app the way WeChat does and
 * hands back the intent that delivery started. The first test clicks the WeChat button, checks the
 * request sent to WeChat, registers the code with the stub server, then opens the callback and
 * waits for the main screen. The second test delivers a cancelled answer and expects the welcome
 * screen with nobody signed in. Each test calls Accounts.newProcess before any screen opens.
 */
package com.tallavik.android.nabuutility.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.signin.ActivitySignIn;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sign in with WeChat, from ActivitySignIn's WeChat button through WeChat's callback to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WXEntryActivityTest {

    /** Puts the WeChat app, with its signing certificate as the SDK checks it, on the phone. */
    public static void installWeChat(Context context) throws Exception {
        // The expected certificate is read from the SDK's own constant by reflection, so the fake
        // package's signature always equals what the SDK compares it with.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x25000000);
        // The package becomes visible only through the shadow package manager, which is where the
        // SDK's install and signature checks look.
        shadowOf(context.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's callback after the user agreed: a SendAuth response with the code, as WeChat sends it; returns the started intent. */
    public static Intent weChatCallsBack(Application app, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // A null code stands for the user refusing: the response carries ERR_USER_CANCEL and no
        // code; any other value gives ERR_OK with that code.
        resp.errCode = code == null ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "none";
        MMessageActV2.Args callback = new MMessageActV2.Args();
        callback.targetPkgName = app.getPackageName();
        callback.bundle = new Bundle();
        resp.toBundle(callback.bundle);
        callback.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The wrapper reports WeChat's package name, so the message goes out as sent by
        // com.tencent.mm to the app's package.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, callback);
        // Robolectric only records the started activity; the caller must open the returned intent
        // itself for the entry activity to run.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theWeChatButtonAsksWeChatAndItsCodeSignsInTheLinkedAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // This must happen before the click: the request the button starts is addressed to
        // WeChat's package, as the assertion below checks.
        installWeChat(app);
        Accounts.newProcess();
        State.Account account = Accounts.register(true);
        // The third value, "union-<id>", is the same one the stub server maps the code to below,
        // so exchanging "code-<id>" resolves to this account and no other.
        account.extraLogins.add(new String[]{"", "wechat", "union-" + account.id});

        Screens screens = new Screens().open(new Intent(app, ActivitySignIn.class));
        View button = screens.current.findViewById(R.id.btnWeChat);
        assertTrue(button.isShown());
        button.performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // WeChat's part: the user agrees, WeChat's OAuth host issues a code, and WeChat calls the app back.
        StubServer.state().wechatCodes.put("code-" + account.id, "union-" + account.id);
        screens.open(weChatCallsBack(app, "code-" + account.id));
        assertTrue(screens.current instanceof WXEntryActivity);
        // Each poll advances the main looper by 10 ms of fake time and stops once any activity has
        // been started. peekNextStartedActivity leaves that intent queued for the assertion that
        // follows.
        screens.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The stored user's id equals the registered account's id, which shows the code signed in
        // the linked account.
        assertEquals(account.id, PairingManager.getInstance().getUserData(app).GetRazerId());
    }

    @Test
    public void aCancelledWeChatAnswerReturnsToWelcomeSignedOut() {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.newProcess();
        // No WeChat install or account is needed here, because the callback is delivered to the
        // app directly.
        Screens screens = new Screens().open(weChatCallsBack(app, null));
        assertEquals(ActivityWelcome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.wechat_login_not_successful), ShadowToast.getTextOfLatestToast());
        // After redirecting, the entry activity has finished itself.
        assertTrue(screens.current.isFinishing());
        // Null user data means the cancelled answer stored no signed-in user.
        assertNull(PairingManager.getInstance().getUserData(app));
    }
}
