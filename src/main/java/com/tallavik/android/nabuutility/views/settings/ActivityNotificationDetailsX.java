/*
 * Edits one notification's settings: three wheel slots stored as intervals, a vibration pattern
 * stored as durations, and an enabled flag. The item arrives as an intent extra together with a
 * new-config flag. For an existing config, every change is written to AvroStore straight away. For
 * a new config, changes stay in memory until Save writes them and returns RESULT_OK. The vibration
 * dialog previews each radio selection on the selected paired device and commits the choice only
 * on OK. The options menu can delete the config from the store and from the notification
 * whitelist.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.custom_ui.wheel.WheelChangeListener;
import com.tallavik.android.nabuutility.views.custom_ui.wheel.WheelView;

import java.util.Set;

public class ActivityNotificationDetailsX extends BaseBLEActivity{

    @Bind(R.id.slot_1)
    WheelView wv1;
    @Bind(R.id.slot_2)
    WheelView wv2;
    @Bind(R.id.slot_3)
    WheelView wv3;

    @Bind(R.id.imgVibration)
    ImageView imgVibration;

    @Bind(R.id.btnSave)
    Button btnSave;

    @Bind(R.id.swEnable)
    SwitchCompat swEnable;

    @Bind(R.id.vDisable)
    View vDisable;

    /**
     * Set from the IS_NEW_CONFIG extra; when true, the Save button is shown and the automatic
     * per-change saves are skipped.
     */
    boolean isNewConfig = false;
    /**
     * The working copy read from the intent in onCreate and changed in place by every handler, so
     * any save or send uses its current state.
     */
    NotificationItemConfig notificationItem;

    int[] slotValues = new int[3];
    /**
     * One listener serves all three wheels; only a finished scroll calls saveSlots, so positions
     * passed during a fling are never saved.
     */
    WheelChangeListener wheelListener = new WheelChangeListener() {
        @Override
        public void onChanged(WheelView wheelView) {
        }

        @Override
        public void onScrollFinished(WheelView wheelView) {
            saveSlots();
        }
    };

    /**
     * The delete entry is inflated only when the store already holds a config matching this name,
     * with an empty description used for the lookup, and the item is neither ".incoming" nor
     * ".alarm". True is returned either way.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AvroStore store = AvroStore.getInstance(this);

        if (store.load(new NotificationItemConfig()).contains(new NotificationItemConfig(notificationItem.name, ""))
                && !notificationItem.name.equals(".incoming")
                && !notificationItem.name.equals(".alarm") ) {
            getMenuInflater().inflate(R.menu.menu_activity_notification_details_x, menu);
        }


        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_notification_details_x);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Binding must come before setupWheel and every other field access, because it is what
        // fills the view fields.
        ButterKnife.bind(this);


        setupWheel(wv1);
        setupWheel(wv2);
        setupWheel(wv3);

        // The extra must be present and its intervals and durations must hold at least three
        // entries, since indexes 0 to 2 are read below.
        notificationItem = getIntent().getParcelableExtra("NOTIFICATION_ITEM");
        isNewConfig = getIntent().getBooleanExtra("IS_NEW_CONFIG", false);
        setTitle(notificationItem.description);

        wv1.setCurrentItem(notificationItem.intervals[0]);
        wv2.setCurrentItem(notificationItem.intervals[1]);
        wv3.setCurrentItem(notificationItem.intervals[2]);

        updateVibrationImage();
        // A new config starts out enabled and is not stored until Save is pressed.
        if (isNewConfig) {
            btnSave.setVisibility(View.VISIBLE);
            notificationItem.enabled = true;
        }

        // If this changes the switch state, the bound listener runs onEnableChanged, which saves
        // an existing config.
        swEnable.setChecked(notificationItem.enabled);

        // Rebuilds the menu now that notificationItem is set, because onCreateOptionsMenu reads
        // its name.
        invalidateOptionsMenu();

        if (!notificationItem.enabled) {
            vDisable.setVisibility(View.VISIBLE);
        } else {
            vDisable.setVisibility(View.GONE);
        }


    }

    /**
     * Maps the durations triple to a picture, with 0 and 2 in each position; for example, {2,0,2}
     * shows vibration_sls. Any other combination falls back to the same image as {0,0,0}. This
     * mapping must stay in step with showVibrationPicker and vibrationPatternForId.
     */
    private void updateVibrationImage() {
        if (notificationItem.durations[0] == 0 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 0) {
            imgVibration.setImageResource(R.drawable.vibration_lll);
        } else if (notificationItem.durations[0] == 0 &&
                notificationItem.durations[1] == 2 &&
                notificationItem.durations[2] == 0) {
            imgVibration.setImageResource(R.drawable.vibration_lsl);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 0) {
            imgVibration.setImageResource(R.drawable.vibration_sll);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 2) {
            imgVibration.setImageResource(R.drawable.vibration_sls);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 2 &&
                notificationItem.durations[2] == 2) {
            imgVibration.setImageResource(R.drawable.vibration_sss);
        } else {
            imgVibration.setImageResource(R.drawable.vibration_lll);
        }
    }

    @OnCheckedChanged(R.id.swEnable)
    public void onEnableChanged() {
        // Reads the switch rather than a parameter, so the result is the same whether the change
        // came from the user or from code.
        notificationItem.enabled = swEnable.isChecked();
        if (!isNewConfig) {
            saveConfig(ActivityNotificationDetailsX.this, notificationItem);
        }

        if (!notificationItem.enabled) {
            vDisable.setVisibility(View.VISIBLE);
        } else {
            vDisable.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.rlSendTestNotification)
    public void sendTestNotification() {
        // Sends the in-memory config to the selected device's address, so unsaved edits to a new
        // config are included.
        setNotificationConfig(PairingManager.getInstance().getSelectedAddress(ActivityNotificationDetailsX.this), notificationItem);
    }

    @OnClick(R.id.btnSave)
    public void onSaveClick() {
        // Saves even when isNewConfig is true; this is the only path that stores a new config.
        saveConfig(ActivityNotificationDetailsX.this, notificationItem);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            // Removes the item from the store and then removes its name from the whitelist set,
            // writing the changed set back.
            case R.id.delete_notification:
                AvroStore.getInstance(this).remove(notificationItem);
                Set<String> whiteList = NotificationWhiteListManager.getInstance().getWhiteList(this);
                whiteList.remove(notificationItem.name);
                NotificationWhiteListManager.getInstance().saveWhiteList(this, whiteList);
                finish();
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupWheel(WheelView wheelView) {
        // Every wheel gets the same four dot images.
        int[] images = new int[]{R.drawable.red_dot, R.drawable.blue_dot, R.drawable.green_dot, R.drawable.gray_dot};
        wheelView.setImageResource(images);

        wheelView.setOnWheelChangeListener(wheelListener);
    }

    @OnClick(R.id.rlVibration)
    public void onVibrationClick() {
        showVibrationPicker();
    }

    /**
     * Shows a dialog for choosing a vibration pattern. Selecting a radio button previews it on the
     * device; OK stores it in notificationItem.
     */
    private void showVibrationPicker() {
        final Dialog dialog = new Dialog(this, R.style.AlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.vibration_picker);

        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rgVibration);
        final RadioButton rbLLL = (RadioButton) dialog.findViewById(R.id.rbLLL);
        final RadioButton rbLSL = (RadioButton) dialog.findViewById(R.id.rbLSL);
        final RadioButton rbSLL = (RadioButton) dialog.findViewById(R.id.rbSLL);
        final RadioButton rbSLS = (RadioButton) dialog.findViewById(R.id.rbSLS);
        final RadioButton rbSSS = (RadioButton) dialog.findViewById(R.id.rbSSS);

        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOK);

        // The radio preselection uses the same triple mapping and fallback as
        // updateVibrationImage.
        if (notificationItem.durations[0] == 0 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 0) {
            rbLLL.setChecked(true);
        } else if (notificationItem.durations[0] == 0 &&
                notificationItem.durations[1] == 2 &&
                notificationItem.durations[2] == 0) {
            rbLSL.setChecked(true);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 0) {
            rbSLL.setChecked(true);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 0 &&
                notificationItem.durations[2] == 2) {
            rbSLS.setChecked(true);
        } else if (notificationItem.durations[0] == 2 &&
                notificationItem.durations[1] == 2 &&
                notificationItem.durations[2] == 2) {
            rbSSS.setChecked(true);
        } else {
            rbLLL.setChecked(true);
        }

        // The listener is attached after the preselection above, so opening the dialog sends no
        // preview. Each later selection sends a separate, enabled config built from the item's
        // name and description, and notificationItem itself stays unchanged.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int[] durations = vibrationPatternForId(i);
                NotificationItemConfig config = new NotificationItemConfig(notificationItem.name,
                        notificationItem.description);
                // This shares the same intervals array; saveSlots replaces the array instead of
                // writing into it, so the preview config is not changed afterwards.
                config.intervals = notificationItem.intervals;
                config.durations = durations;
                config.enabled = true;
                ActivityNotificationDetailsX.this.enableNotifications(PairingManager.getInstance().getSelectedAddress(ActivityNotificationDetailsX.this),
                        config);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel closes the dialog without changing notificationItem.
                dialog.dismiss();
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no button is checked, the id is -1, and vibrationPatternForId then returns
                // {0,0,0}.
                int id = group.getCheckedRadioButtonId();
                int[] pattern = vibrationPatternForId(id);
                notificationItem.durations = pattern;
                updateVibrationImage();
                if (!isNewConfig) {
                    saveConfig(ActivityNotificationDetailsX.this, notificationItem);
                }
                dialog.dismiss();
                // Only the ".alarm" item also pushes its updated config to the device when the
                // choice is confirmed.
                if  (notificationItem.name.equals(".alarm")) {
                    ActivityNotificationDetailsX.this.sendNotificationConfig(PairingManager.getInstance().getSelectedAddress(ActivityNotificationDetailsX.this), notificationItem);
                }
            }
        });

        dialog.show();
    }

    /**
     * Inverse of the radio preselection; for example, rbLSL gives {0,2,0}. Any id not listed, -1
     * included, gives {0,0,0}.
     */
    private int[] vibrationPatternForId(int id) {
        int[] pattern = {0,0,0};
        switch (id) {
            case R.id.rbLLL:
                pattern = new int[]{0,0,0};
                break;
            case R.id.rbLSL:
                pattern = new int[]{0,2,0};
                break;
            case R.id.rbSLL:
                pattern = new int[]{2,0,0};
                break;
            case R.id.rbSLS:
                pattern = new int[]{2,0,2};
                break;
            case R.id.rbSSS:
                pattern = new int[]{2,2,2};
                break;
        }
        return pattern;
    }

    private void saveConfig(Context c, NotificationItemConfig notificationItem) {
        AvroStore store = AvroStore.getInstance(c);
        store.save(notificationItem);
    }


    private void saveSlots() {
        // Builds a new array from the three wheel positions instead of writing into the old one,
        // so configs that share the previous array keep it.
        notificationItem.intervals = new int[]{wv1.getCurrentItem(), wv2.getCurrentItem(), wv3.getCurrentItem()};
        if (!isNewConfig) {
            saveConfig(ActivityNotificationDetailsX.this, notificationItem);
        }
    }
}
