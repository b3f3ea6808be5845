/*
 * Covers the social settings screen in two ways. The first test syncs a band and turns both
 * switches on. It then waits until the band's settings and the stub server's stored band settings
 * agree. The second test saves settings with handshakes on before the screen opens. It links
 * Facebook by delivering a login result built through reflection. It links Twitter by driving the
 * web view's client to the callback URL. Each link is checked in the account's snsSettings on the
 * stub server.
 */
package com.tallavik.android.nabuutility.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** The handshake and pulse switches, and the Facebook and Twitter links for handshakes. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySocialSettingsTest {

    /** Both switches on: the band then holds them in its settings (0x66, third byte, top two bits), and they are backed up. */
    @Test
    public void handshakeAndPulseReachTheBandAndTheCloud() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBand band = new StandInBand("C0:FF:EE:00:00:45", "03", "1234");
        PairedBand.synced(app, band);
        // The server account is found by the signed-in user's id. Its bandSettings map, keyed by
        // band serial, shows what the app has backed up.
        State.Account account = StubServer.state().accountsById.get(PairingManager.getInstance().getUserData(app).GetRazerId());

        Screens screens = new Screens().open(new Intent(app, ActivitySocialSettings.class));
        ((CompoundButton) screens.current.findViewById(R.id.swHandShake)).setChecked(true);
        ((CompoundButton) screens.current.findViewById(R.id.swPulse)).setChecked(true);
        // Both conditions are polled together for up to thirty seconds because the band write and
        // the cloud upload finish independently. String.valueOf turns a missing entry into "null"
        // instead of throwing before the first upload arrives.
        assertTrue(BandPhone.runUntil(30000, () -> band.kept(0x66)[2] == (byte) 0xC0
                && String.valueOf(account.bandSettings.get(band.serial)).contains("<Pulse>1</Pulse>")));
        assertTrue(account.bandSettings.get(band.serial).contains("<Handshake>1</Handshake>"));
    }

    @Test
    public void withHandshakesOnFacebookAndTwitterGetLinked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // INTERNET and fine location are granted up front. The ads identifier service action is
        // declared unbindable, so binding to it returns false instead of connecting.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        String email = Accounts.signedIn(app);
        State.Account account = StubServer.state().accountsByEmail.get(email);
        WearableDevice band = new WearableDevice();
        band.address = "C0:11:22:33:44:55";
        band.deviceId = "band-1";
        PairingManager.getInstance().selectDevice(app, band);
        NabuSettings settings = new NabuSettings();
        settings.DeviceID = band.deviceId;
        settings.Handshake = 1;
        // Handshake = 1 is saved for the selected device before the screen opens. This is the
        // state that makes the handshake switch checked and the Facebook switch enabled below.
        NabuSettingsManager.getInstance().saveSettings(app, band.deviceId, settings, true);

        Screens screens = new Screens().open(new Intent(app, ActivitySocialSettings.class));
        Activity screen = screens.current;
        // The screen loads settings behind a progress bar, so the checks wait until it is hidden.
        screens.await(() -> screen.findViewById(R.id.pgBar).getVisibility() == View.GONE);
        assertTrue(((CompoundButton) screen.findViewById(R.id.swHandShake)).isChecked());
        assertTrue(screen.findViewById(R.id.swFacebookHandshake).isEnabled());

        // Facebook: its login screen is Facebook's part; it answers with a token for the app.
        screen.findViewById(R.id.swFacebookHandshake).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // The login request is taken from the launched intent, so the result built below answers
        // that same request.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", "YOUR_FACEBOOK_APP_ID", "fb-user", Arrays.asList("public_profile"),
                Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000L), new Date());
        // createTokenResult is looked up by reflection using the request's runtime class and made
        // accessible. Its return value is parceled into the result intent under the key the SDK
        // reads back.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        // Facebook counts as linked once the server's snsSettings show it with status 1 and a
        // token, and facebookToken[1] holds the token string that was sent.
        screens.await(() -> account.snsSettings.toString().contains("\"app_id\":\"facebook\",\"status\":1,\"has_token\":1"));
        assertEquals("fb-token", account.facebookToken[1]);

        // Twitter: the sign-in web page is Twitter's part; it ends on the callback URL.
        screens.settle();
        screen.findViewById(R.id.swTwitterHandshake).performClick();
        screens.settle();
        WebView web = screens.root().findViewById(R.id.webView1);
        // The sign-in page must be loaded with the account's id in its uuid parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://sync.example/auth/twitter?uuid=" + account.id));
        // Reporting a page start at the callback URL to the screen's WebViewClient signals that
        // the sign-in finished.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://sync.example/auth/twitter/callback?ok=1", null);
        screens.await(() -> account.snsSettings.toString().contains("\"app_id\":\"twitter\",\"status\":1,\"has_token\":1"));
        // The Facebook link must still be recorded after Twitter is linked.
        assertTrue(account.snsSettings.toString().contains("\"app_id\":\"facebook\",\"status\":1,\"has_token\":1"));
    }
}
