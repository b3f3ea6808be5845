/*
 * Drives the authenticator service the way a third-party app's SDK would. Each request is a
 * Message sent to the binder the service returns, with replyTo set to a Messenger on the main
 * looper that copies every reply into replies. The tests then walk the screens the service starts:
 * the authorize screen when signed in, or splash and then welcome when signed out. They check the
 * reply codes and tokens against the stub server's state. The service is created on the first send
 * of a test, reused for later sends, and destroyed after the test.
 */
package com.tallavik.android.nabu.controller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabuutility.Accounts;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.Screens;
import com.tallavik.android.nabuutility.views.main.ActivityAuthorize;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.standin.band.BandPhone;
import com.tallavik.standin.band.PairedBand;
import com.tallavik.standin.band.StandInBand;
import com.tallavik.stubserver.State;
import com.tallavik.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Third-party apps: authorize over the binder (signed out, after the sign-in), push a
 * notification to the tray and the band, ask for the paired bands.
 */
@RunWith(RobolectricTestRunner.class)
public class NabuAuthenticatorServiceTest {
    /**
     * Replies arrive in order, so a test that makes several requests reads them by index: 0 for
     * the first reply, 1 for the second, and so on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept; storing
            // msg itself could leave a reused object whose what and data later change.
            replies.add(Message.obtain(msg));
        }
    });

    /**
     * Null until the first send, so unbind destroys a service only when one was created.
     */
    private ServiceController<NabuAuthenticatorService> bound;

    /** Sends the request to the service that the calling app binds (one for the test), as the app's SDK does. */
    private void send(int what, Bundle data) throws Exception {
        // Creating the service only once keeps later requests in the same test on the same
        // instance, along with whatever it has remembered about earlier requests.
        if (bound == null) {
            bound = Robolectric.buildService(NabuAuthenticatorService.class).create();
        }
        // Each call binds again and wraps the returned binder, which is how a client reaches the
        // service's handler.
        Messenger service = new Messenger(bound.get().onBind(new Intent()));
        Message request = Message.obtain(null, what);
        request.replyTo = client;
        request.setData(data);
        service.send(request);
        // Running the main looper until idle lets the service handle the request, and lets any
        // reply it posts right away reach replies before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unbind() {
        if (bound != null) {
            bound.destroy();
        }
    }

    /**
     * When already signed in, a 199 request opens the authorize screen directly. Tapping authorize
     * answers 299, echoes sessionToken and returns in RESP1 a new token that the stub server ties
     * to the client.
     */
    @Test
    public void anAppThatTheUserAuthorizesGetsItsOwnTokenAndIsListed() throws Exception {
        Accounts.signedIn(app);
        String uid = PairingManager.getInstance().getUserData(app).GetRazerId();
        Bundle data = new Bundle();
        data.putString("clientId", "step-app");
        data.putString("scope", "fitness");
        data.putString("sessionToken", "s1");
        send(199, data);

        Screens screens = new Screens();
        // The activity may start after send returns, so the test polls instead of reading the
        // start once.
        screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent authorize = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAuthorize.class.getName(), authorize.getComponent().getClassName());
        screens.open(authorize).tap(app.getString(R.string.authorize));
        screens.await(() -> !replies.isEmpty());

        assertEquals(299, replies.get(0).what);
        assertEquals("s1", replies.get(0).getData().getString("sessionToken"));
        String token = replies.get(0).getData().getString("RESP1");
        assertEquals("step-app", StubServer.state().accessTokens.get(token).clientId);
        // The grant is also stored server-side per user id, under the client id.
        assertTrue(StubServer.state().authorizedApps.get(uid).containsKey("step-app"));
    }

    /** The screen that the splash opened for the request leads to: welcome, for the request's target. */
    private Screens welcomeForTheRequest(Screens screens) {
        // Signed out, the service starts the splash screen. The test then opens welcome itself and
        // passes along the splash's EXTRA_TARGET, so welcome returns to this request after
        // sign-in.
        screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        return screens.open(new Intent(app, ActivityWelcome.class).putExtra("EXTRA_TARGET", splash.getStringExtra("EXTRA_TARGET")));
    }

    @Test
    public void aRequestMadeSignedOutIsRefusedWhenTheUserBacksOutAndAnsweredAfterTheSignIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
        State.Account account = Accounts.register(true);
        Bundle data = new Bundle();
        data.putString("clientId", "step-app");
        data.putString("scope", "fitness");
        Accounts.newProcess();
        send(199, data);
        Screens screens = welcomeForTheRequest(new Screens());
        // Backing out of welcome refuses the request: the reply is 300, with "User Cancelled" in
        // RESP5.
        screens.current.onBackPressed();
        screens.settle();
        assertEquals(300, replies.get(0).what);
        assertEquals("User Cancelled", replies.get(0).getData().getString("RESP5"));

        // The same request repeated; this time the user goes from welcome through sign-in to the
        // authorize screen.
        send(199, data);
        welcomeForTheRequest(screens).tap(app.getString(R.string.sign_in));
        assertTrue(screens.follow());
        ((TextView) screens.current.findViewById(R.id.etEmail)).setText(account.email);
        ((TextView) screens.current.findViewById(R.id.etPassword)).setText(Accounts.PASSWORD);
        screens.current.findViewById(R.id.btnSignIn).performClick();
        // One reply already sits at index 0, so the wait is for a second one.
        screens.open(authorizeScreen(screens)).tap(app.getString(R.string.authorize)).await(() -> replies.size() == 2);
        assertEquals(299, replies.get(1).what);
        // The token returned after sign-in belongs to the account that just signed in.
        assertEquals(account.id, StubServer.state().accessTokens.get(replies.get(1).getData().getString("RESP1")).userId);

        // Signed in, Cancel on the authorize screen is answered the same way, with the request's session token.
        data.putString("sessionToken", "s2");
        // A third request, now carrying session token s2, so its refusal lands at index 2.
        send(199, data);
        screens.open(authorizeScreen(screens)).tap(app.getString(R.string.cancel_));
        assertEquals(300, replies.get(2).what);
        assertEquals("User Cancelled", replies.get(2).getData().getString("RESP5"));
        assertEquals("s2", replies.get(2).getData().getString("sessionToken"));
    }

    /** The authorize screen that the service started, once it has. */
    private Intent authorizeScreen(Screens screens) {
        // A one-element array lets the lambda pass its result out. The loop drains every started
        // intent and keeps the last authorize screen, because sign-in also starts other screens.
        Intent[] authorize = {null};
        screens.await(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (ActivityAuthorize.class.getName().equals(i.getComponent().getClassName())) {
                    authorize[0] = i;
                }
            }
            return authorize[0] != null;
        });
        return authorize[0];
    }

    /**
     * A push request (200) with a notification JSON. All three icons are the base64 text of an 8x8
     * PNG. Because show_in_tray is true, exactly one tray notification is expected, and the band
     * is expected to show its title and message.
     */
    @Test
    public void aPushedNotificationGoesToTheTrayAndTheBand() throws Exception {
        StandInBand band = new StandInBand("C0:FF:EE:00:00:53", "03", "1234");
        PairedBand.synced(app, band);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String icon = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        JSONObject n = new JSONObject().put("title", "Run done").put("message", "5 km in 30 min")
                .put("show_in_tray", true).put("encoded_nabu_icon", icon).put("encoded_small_icon", icon)
                .put("encoded_large_icon", icon).put("content_type", "url").put("content", "https://example.com/run");
        Bundle data = new Bundle();
        data.putString("clientId", "step-app");
        data.putString("packageName", "com.example.steps");
        data.putString("notification", n.toString());
        send(200, data);

        List<Notification> tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, tray.size());
        assertEquals("Run done", tray.get(0).extras.getString(Notification.EXTRA_TITLE));
        // With content_type "url", the content URL becomes the data of the intent the notification
        // opens.
        assertEquals("https://example.com/run", shadowOf(tray.get(0).contentIntent).getSavedIntent().getDataString());
        assertTrue(BandPhone.runUntil(10000, () -> band.kept(0x23) != null));
        assertEquals("Run done", band.shown()[0]);
        assertEquals("5 km in 30 min", band.shown()[1]);
    }

    /**
     * The device-list broadcast is answered with another broadcast whose ADDRESSES extra is JSON,
     * holding band_id and serial_number for the selected band.
     */
    @Test
    public void aBandListRequestIsAnsweredWithThePairedBands() {
        Accounts.newProcess();
        WearableDevice band = new WearableDevice();
        band.address = "C0:11:22:33:44:55";
        band.deviceId = "band-7";
        band.serialNumber = "SN7";
        PairingManager.getInstance().selectDevice(app, band);

        app.sendBroadcast(new Intent("com.tallavik.android.nabu.devicelist.broadcast"));
        shadowOf(Looper.getMainLooper()).idle();

        String json = null;
        // The recorded broadcasts include the request itself, so only one carrying ADDRESSES is
        // taken, the last such one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.hasExtra("ADDRESSES")) {
                json = i.getStringExtra("ADDRESSES");
            }
        }
        // The JSON is passed as the failure message, so a failed check shows what was actually
        // sent.
        assertTrue(json, json.contains("\"band_id\":\"band-7\"") && json.contains("\"serial_number\":\"SN7\""));
    }
}
