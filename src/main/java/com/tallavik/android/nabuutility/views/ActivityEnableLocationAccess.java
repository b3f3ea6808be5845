/*
 * Sends the user to the system location settings and reports back whether location is on. Pressing
 * Next sets a flag, shows a toast and opens the settings screen. When the activity resumes
 * afterwards, onResume checks the GPS and network providers, sets RESULT_OK or RESULT_CANCELED and
 * finishes. Back always returns RESULT_CANCELED.
 */
package com.tallavik.android.nabuutility.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;

public class ActivityEnableLocationAccess extends AppCompatActivity {

    boolean nextClicked = false;
    /**
     * Starts true and is only recomputed on API 23 and above, so on older versions a return from
     * settings always gives RESULT_OK.
     */
    boolean locationEnabled = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_enable_location_access);
        String title = getIntent().getStringExtra("EXTRA_TITLE");
        // TextUtils.equals is null-safe, so a missing extra falls through to the setup title.
        if (TextUtils.equals(title,"UpdateFirmware"))
        {
            setTitle(R.string.title_activity_activity_firmware_update);
        }else
        {
            setTitle(R.string.title_activity_activity_setup);
        }

        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first display; the flag keeps that pass from finishing the screen
        // before Next is pressed.
        if (nextClicked){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                locationEnabled = gps_enabled || network_enabled;
            }

            if(locationEnabled) {
                setResult(Activity.RESULT_OK);
            }else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    @OnClick(R.id.btnNext)
    public void onNext() {
        nextClicked = true;

        Toast.makeText(this, R.string.enable_location_msg, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
