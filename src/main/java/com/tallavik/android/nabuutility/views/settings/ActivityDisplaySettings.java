/*
 * Shows and edits the band's display settings: clock style, brightness, screen timeout, wrist
 * placement, wake-on screen and the gesture switch. onCreate builds the label arrays, picks the
 * wake-on labels for the current band model, binds the views and fills them through refreshViews.
 * Each row opens a single-choice dialog that maps between the chosen list index and the value
 * stored in the inherited nabuSettings. The dialog then saves with persistSettings and sends the
 * settings to the band at currentDevice's address, mostly through setDoubleTapAction; brightness
 * and timeout use their own calls.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;

import java.util.Map;

public class ActivityDisplaySettings extends BaseSettingActivity {

    /**
     * Each array's order is the index that the dialogs and refreshViews use. ClockFormat,
     * WristPlacement and ClockReturn index their arrays directly, while brightness and screen
     * timeout are translated through switch statements.
     */
    String[] brightnessLabels;
    String[] screenTimeoutLabels;
    String[] wakeOnLabels;
    String[] clockStyleLabels;
    String[] wristPlacementLabels;
    @Bind(R.id.tvClockStyleValue)
    TextView tvClockStyleValue;
    @Bind(R.id.tvBrightnessValue)
    TextView tvBrightnessValue;
    @Bind(R.id.tvScreenTimeoutValue)
    TextView tvScreenTimeoutValue;
    @Bind(R.id.tvWristplacementValue)
    TextView tvWristplacementValue;
    @Bind(R.id.tvWakeOnValue)
    TextView tvWakeOnValue;
    @Bind(R.id.swGesture)
    SwitchCompat swGesture;
    /**
     * refreshViews turns this off while it fills the views and back on at its end. Setting the
     * gesture switch from saved settings is therefore never saved or sent as a user change.
     */
    boolean syncListenerEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_display_settings);

        // Labels are built before refreshViews, which looks values up in them. Brightness runs
        // from high to low, and timeout from 15 down to 3 seconds.
        brightnessLabels = new String[]{getString(R.string.high), getString(R.string.medium), getString(R.string.low)};
        screenTimeoutLabels = new String[]{getString(R.string._15_second), getString(R.string._10_seconds), getString(R.string._5_seconds), getString(R.string._3_seconds)};
        // Default wake-on labels: index 0 is clock and index 1 is last viewed screen. The check
        // below may replace them for one model.
        wakeOnLabels = new String[]{getString(R.string.clock), getString(R.string.last_viewed_screen)};
        // Requires nabuSettings and currentDevice to be non-null here, along with type and model.
        Map<String, String> menus = nabuSettings.getMenu().getClock();
        // For type "02" model "04", the first wake-on choice reads as first activity unless
        // the clock menu maps key "1" to "1". Other devices always show clock.
        if (currentDevice.type.equals("02") && currentDevice.model.equals("04")) {
            if (menus == null || !menus.containsKey("1") || !menus.get("1").equals("1")) {
                wakeOnLabels = new String[]{getString(R.string.first_activity), getString(R.string.last_viewed_screen)};
            } else {
                wakeOnLabels = new String[]{getString(R.string.clock), getString(R.string.last_viewed_screen)};
            }
        }
        clockStyleLabels = new String[]{getString(R.string.auto), getString(R.string._12_hours), getString(R.string._24_hours)};
        wristPlacementLabels = new String[]{getString(R.string.left), getString(R.string.right)};
        // Binding comes after setContentView and before refreshViews, which writes into the bound
        // views.
        ButterKnife.bind(this);
        refreshViews();
        // A user toggle stores 1 or 0 in Gesture, saves, and sends the settings to the band
        // through setDoubleTapAction.
        swGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (syncListenerEnabled) {
                    if (nabuSettings != null) {
                        nabuSettings.Gesture = isChecked ? 1 : 0;
                        persistSettings();
                        setDoubleTapAction(currentDevice.address, nabuSettings);
                    }
                }
            }
        });
    }

    /**
     * Stored values must be in range: ClockFormat 0 to 2, and WristPlacement and ClockReturn 0 or
     * 1. They index the label arrays directly, and a larger value throws.
     */
    private void refreshViews() {
        syncListenerEnabled = false;
        if (nabuSettings != null) {
            tvClockStyleValue.setText(clockStyleLabels[nabuSettings.ClockFormat]);

            int brightIndex;
            // Brightness 3 is high at index 0, 2 is medium at 1 and 1 is low at 2. Any other value
            // shows as medium.
            switch (nabuSettings.Brightness) {
                case 1:
                    brightIndex = 2;
                    break;
                case 2:
                    brightIndex = 1;
                    break;
                case 3:
                    brightIndex = 0;
                    break;
                default:
                    brightIndex = 1;
                    break;
            }
            tvBrightnessValue.setText(brightnessLabels[brightIndex]);

            // A timeout other than 3, 5, 10 or 15 is reset to 3 and saved at once, e.g. a stored 7
            // becomes and shows as 3 seconds.
            if (nabuSettings.ScreenTimeOut != 3 && nabuSettings.ScreenTimeOut != 5 && nabuSettings.ScreenTimeOut != 10 && nabuSettings.ScreenTimeOut != 15) {
                nabuSettings.ScreenTimeOut = 3;
                persistSettings();
            }
            tvScreenTimeoutValue.setText(nabuSettings.ScreenTimeOut + " " + getString(R.string.seconds));
            swGesture.setChecked(nabuSettings.Gesture == 1);
            tvWristplacementValue.setText(wristPlacementLabels[nabuSettings.WristPlacement]);
            tvWakeOnValue.setText(wakeOnLabels[nabuSettings.ClockReturn]);
        }
        // Turned back on even with no settings loaded, so later user toggles are handled.
        syncListenerEnabled = true;
    }

    /**
     * The dialog preselects the stored ClockFormat. A choice stores its index unchanged, updates
     * the label, closes the dialog, saves and sends.
     */
    @OnClick(R.id.llClockStyle)
    public void clockStyle() {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setSingleChoiceItems(
                clockStyleLabels, nabuSettings.ClockFormat,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        nabuSettings.ClockFormat = which;
                        tvClockStyleValue.setText(clockStyleLabels[which]);
                        dialog.dismiss();
                        persistSettings();
                        setDoubleTapAction(currentDevice.address, nabuSettings);
                    }
                });
        // Settings change only when a row is picked, so backing out of the dialog keeps the old
        // value.
        builder.show();
    }

    @OnClick(R.id.llBrightness)
    public void screenBrightness() {
        // Preselection defaults to medium when Brightness is outside 1 to 3, matching
        // refreshViews.
        int which = 1;
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        if (nabuSettings.Brightness == 3) {
            which = 0;
        } else if (nabuSettings.Brightness == 2) {
            which = 1;
        } else if (nabuSettings.Brightness == 1) {
            which = 2;
        }
        builder.setSingleChoiceItems(
                brightnessLabels, which,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The reverse mapping: index 0 (high) stores 3, index 1 stores 2, and
                        // index 2 (low) stores 1.
                        switch (which) {
                            case 0:
                                nabuSettings.Brightness = 3;
                                break;
                            case 1:
                                nabuSettings.Brightness = 2;
                                break;
                            case 2:
                                nabuSettings.Brightness = 1;
                                break;
                        }
                        // The label follows the chosen index directly. The dialog closes before
                        // the settings are saved and sent to the band.
                        tvBrightnessValue.setText(brightnessLabels[which]);
                        dialog.dismiss();
                        persistSettings();
                        // Brightness goes out through applyModelSettings rather than the full
                        // setDoubleTapAction.
                        applyModelSettings(currentDevice.address, nabuSettings);
                    }
                });

        builder.show();
    }

    @OnClick(R.id.llScreenTimeout)
    public void screenTimeOut() {
        // Preselects the matching row: 15 s is index 0, 10 s is 1, 5 s is 2 and 3 s is 3. Index 3
        // is also the default.
        int which = 3;
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        if (nabuSettings.ScreenTimeOut == 3) {
            which = 3;
        } else if (nabuSettings.ScreenTimeOut == 5) {
            which = 2;
        } else if (nabuSettings.ScreenTimeOut == 10) {
            which = 1;
        } else if (nabuSettings.ScreenTimeOut == 15) {
            which = 0;
        }
        builder.setSingleChoiceItems(
                screenTimeoutLabels, which,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Maps the index back to seconds, e.g. picking index 1 stores 10.
                        switch (which) {
                            case 0:
                                nabuSettings.ScreenTimeOut = 15;
                                break;
                            case 1:
                                nabuSettings.ScreenTimeOut = 10;
                                break;
                            case 2:
                                nabuSettings.ScreenTimeOut = 5;
                                break;
                            case 3:
                                nabuSettings.ScreenTimeOut = 3;
                                break;
                        }
                        if (nabuSettings.ScreenTimeOut == 0)
                            nabuSettings.ScreenTimeOut = 3;

                        tvScreenTimeoutValue.setText(nabuSettings.ScreenTimeOut + " " + getString(R.string.seconds));
                        dialog.dismiss();
                        persistSettings();
                        // The timeout is sent on its own through setScreenTimeout.
                        setScreenTimeout(currentDevice.address, nabuSettings);
                    }
                });
        builder.show();
    }

    @OnClick(R.id.llWristPlacement)
    public void wristPlacement() {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // Preselects the stored WristPlacement, 0 for left or 1 for right, and stores the chosen
        // index as is.
        builder.setSingleChoiceItems(
                wristPlacementLabels, nabuSettings.WristPlacement,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        nabuSettings.WristPlacement = which;
                        tvWristplacementValue.setText(wristPlacementLabels[which]);
                        dialog.dismiss();
                        persistSettings();
                        setDoubleTapAction(currentDevice.address, nabuSettings);
                    }
                });
        builder.show();
    }

    @OnClick(R.id.llWakeOn)
    public void wakeOn() {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setSingleChoiceItems(
                wakeOnLabels, nabuSettings.ClockReturn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The list has two rows, so which is 0 or 1 and is stored as ClockReturn.
                        // The label then comes from wakeOnLabels, which may read first activity
                        // instead of clock.
                        if (which == 0) {
                            nabuSettings.ClockReturn = 0;
                        } else if (which == 1) {
                            nabuSettings.ClockReturn = 1;
                        }
                        tvWakeOnValue.setText(wakeOnLabels[which]);
                        dialog.dismiss();
                        persistSettings();
                        setDoubleTapAction(currentDevice.address, nabuSettings);
                    }
                });

        builder.show();
    }
}
