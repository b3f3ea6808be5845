/*
 * Offers a choice after a linking step: open the sign-up or sign-in screen for a result, or skip
 * straight into the main screen. Clicks are routed through onClick by comparing the clicked view
 * against the three stored views. Every path that enters the app goes through loadDevicesAndEnter.
 * It starts profile, goal and settings work, fetches the band list, then replaces this screen with
 * ActivityMain whether the fetch succeeds or fails. A successful sign-in or sign-up result also
 * clears the stored WECHAT_LOGIN flag and starts push registration first.
 */
package com.tallavik.android.nabuutility.views.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.services.RegisterPushServicesService;
import com.tallavik.android.nabu.controller.services.SyncGoalService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.signin.ActivitySignIn;
import com.tallavik.android.nabuutility.views.signup.ActivitySignUp;

public class ActivityWeChatLinkStart extends Activity implements View.OnClickListener{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * must stay distinct so the two results can be told apart.
     */
    public static int signInRequestCode = 1201;
    public static int signUpRequestCode = 1202;

    Button createRazerIdButton;
    Button loginButton;
    TextView skipText;

    @Override
    public void onBackPressed() {
        // The default handling finishes this screen, and the main screen is then started with
        // CLEAR_TOP, so if it is already in the task the activities above it are closed rather
        // than a second copy being stacked.
        super.onBackPressed();
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_we_chat_link_start);
        super.onCreate(savedInstanceState);

        createRazerIdButton = (Button) findViewById(R.id.btnCreateRazerId);
        loginButton = (Button) findViewById(R.id.btnLogin);
        skipText = (TextView) findViewById(R.id.tvSkip);

        createRazerIdButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        skipText.setOnClickListener(this);

        // When opened with this extra set to true, only the skip label changes to the cancel text;
        // the click still does the same thing.
        if(getIntent().getBooleanExtra("FROMCREATERAZERID",false)) {
            skipText.setText(R.string.cancel_);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference, so a click from any other view falls through every
        // branch and does nothing.
        if (view == createRazerIdButton) {
            Intent intent = new Intent(this, ActivitySignUp.class);
            // Marks the launch with WECHAT_LOGIN as an extra; the outcome comes back to
            // onActivityResult under signUpRequestCode.
            intent.putExtra("WECHAT_LOGIN", true);
            startActivityForResult(intent, signUpRequestCode);
        } else if (view == loginButton) {
            Intent intent = new Intent(this, ActivitySignIn.class);
            intent.putExtra("WECHAT_LOGIN", true);
            startActivityForResult(intent, signInRequestCode);
        } else if(view == skipText) {
            loadDevicesAndEnter();
        }
    }

    private void registerPushAndContinue() {
        // Push registration is started before entering, and only on this path, which
        // onActivityResult uses after a successful sign-in or sign-up.
        startService(new Intent(this, RegisterPushServicesService.class));
        loadDevicesAndEnter();
    }

    private void loadDevicesAndEnter() {
        startService(new Intent(this, UserProfileService.class));
        startService(new Intent(this, SyncGoalService.class));
        NabuSettingsManager.getInstance().startSettingsService(this);
        // Both callbacks end the same way, so the main screen opens even when the band fetch
        // fails; only success stores the returned bands first.
        ServiceLocator.getInstance().getServiceProvider().getBandDetailsRequest().fetchBandDetails(this, new Callback<NabuBand[]>() {
            @Override
            public void onSuccess(NabuBand[] devices) {
                Logger.d("Get device list from server");
                DeviceDataUtils.saveBands(ActivityWeChatLinkStart.this, devices);
                Intent intent = new Intent(ActivityWeChatLinkStart.this, ActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String exception) {
                Logger.d(exception);

                Intent intent = new Intent(ActivityWeChatLinkStart.this, ActivityMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as backing out of sign-in, still enters the app, just without
        // push registration. An OK result with an unknown request code finishes without opening
        // the main screen.
        if (resultCode == RESULT_OK) {
            if(requestCode == signInRequestCode) {
                NabuPrefs.setBoolean(this, "WECHAT_LOGIN", false);
                registerPushAndContinue();
            } else if(requestCode == signUpRequestCode) {
                NabuPrefs.setBoolean(this, "WECHAT_LOGIN", false);
                registerPushAndContinue();
            } else {
                finish();
            }
        } else {
            loadDevicesAndEnter();
        }
    }
}
