/*
 * Shows and edits notification settings for the current device: a do-not-disturb switch, a
 * brightness choice, the incoming call pattern and a list of per-app patterns. onCreate binds
 * views, prepares the incoming call entry and wires listeners, then refreshSettingsViews fills the
 * switch and brightness label from nabuSettings. Each onResume reloads the incoming call entry and
 * runs LoadNotificationsTask, which merges stored configs with installed white-listed apps, saves
 * and sorts them, then hands the list to NotificationAppAdapter on the main thread. DND and
 * brightness changes are saved with persistSettings and then sent to the device.
 */
package com.tallavik.android.nabuutility.views.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.event.PairingEvent;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.NotificationItemConfig;
import com.tallavik.android.nabu.controller.utils.NotificationHelper;
import com.tallavik.android.nabu.controller.utils.NotificationUtils;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteList;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteListManager;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.BaseSettingActivity;
import com.tallavik.android.nabuutility.views.custom_ui.Non_Scroll_ListView;
import com.tallavik.android.nabuutility.views.custom_ui.NotifView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * nabuSettings, currentDevice, persistSettings, setLocaleSettings and applyModelSettings are not
 * declared here and are inherited through BaseSettingActivity.
 */
public class ActivityNotificationSettingsX extends BaseSettingActivity {
    @Bind(R.id.swDND)
    SwitchCompat swDND;
    @Bind(R.id.tvDND_status)
    TextView tvDNDStatus;
    @Bind(R.id.nfIncoming)
    NotifView nfIncoming;
    @Bind(R.id.pgBar)
    ProgressBar pgBar;
    @Bind(R.id.tvBrightnessValue)
    TextView tvBrightnessValue;
    @Bind(R.id.lvAppList)
    Non_Scroll_ListView lvAppList;
    @Bind(R.id.tvCustomisedNotificationsText)
    TextView tvCustomisedNotificationsText;
    @Bind(R.id.svBase)
    ScrollView svBase;
    @Bind(R.id.vDisableIncomingCall)
    View vDisableIncomingCall;
    @Bind(R.id.btnAddApp)
    Button btnAddApp;
    @Bind(R.id.vDisable)
    View vDisable;

    /**
     * Labels in dialog order, index 0 high, 1 medium, 2 low; onBrightnessClick and
     * refreshSettingsViews map the stored Brightness values 3, 2 and 1 onto these indexes.
     */
    String[] brightnessLabels;

    /**
     * Entry for the incoming call pattern, shown through nfIncoming and kept out of the app list;
     * it is replaced by the stored copy whenever one matches.
     */
    NotificationItemConfig incomingCallConfig;
    /**
     * Backing list for NotificationAppAdapter; onPostExecute swaps in a new list, so the adapter
     * reads this field each time instead of keeping its own reference.
     */
    List<NotificationItemConfig> notificationConfigs;

    /**
     * White-listed package names with the excluded call packages removed, filled by the background
     * task before addInstalledWhiteListApps reads it.
     */
    List<String> whiteListPackages;

    NotificationAppAdapter appAdapter;

    /**
     * Set to false while refreshSettingsViews calls setChecked, so that programmatic change is not
     * saved and resent as if the user had made it.
     */
    boolean dndListenerEnabled = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notification_settings_x);
        ButterKnife.bind(this);

        brightnessLabels = new String[]{
                getString(R.string.high),
                getString(R.string.medium),
                getString(R.string.low)
        };

        incomingCallConfig = new NotificationItemConfig(".incoming", getString(R.string.incoming_call));
        // First-run defaults: three interval slots, all 0, which mapColors shows as red, and
        // enabled; a stored entry replaces these just below.
        incomingCallConfig.intervals = new int[]{0, 0, 0};
        incomingCallConfig.enabled = true;

        notificationConfigs = new ArrayList<>();
        // findSavedConfig returns the stored entry when one equals this one and otherwise the
        // defaults object itself; on either path the description is then set from resources.
        incomingCallConfig = findSavedConfig(this, incomingCallConfig);
        if (incomingCallConfig != null) {
            incomingCallConfig.description = getString(R.string.incoming_call);
        }

        appAdapter = new NotificationAppAdapter();
        lvAppList.setAdapter(appAdapter);

        lvAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivityNotificationSettingsX.this,
                        ActivityNotificationDetailsX.class);
                // position indexes notificationConfigs directly, which matches the rows because
                // getView reads the same list by position.
                i.putExtra("NOTIFICATION_ITEM",
                        notificationConfigs.get(position));
                startActivity(i);
            }
        });

        swDND.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes made by refreshSettingsViews and any change made before settings
                // are loaded.
                if (!dndListenerEnabled) return;
                if (nabuSettings == null) return;

                nabuSettings.DND = isChecked ? 1 : 0;

                if(nabuSettings.DND == 1){
                    tvDNDStatus.setText(getString(R.string.notification_are_block));
                    vDisable.setVisibility(View.VISIBLE);
                }
                else {
                    tvDNDStatus.setText(getString(R.string.notification_not_blocked));
                    vDisable.setVisibility(View.GONE);
                }

                NotificationHelper.showDndNotification(ActivityNotificationSettingsX.this, currentDevice.address, isChecked);

                // The setting is saved locally first, then sent to the device with setLocaleSettings.
                persistSettings();
                setLocaleSettings(currentDevice.address, nabuSettings);
            }
        });

        refreshSettingsViews();

    }

    @OnClick(R.id.llBrightness)
    public void onBrightnessClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // Maps stored Brightness to the dialog index: 3 to 0, 2 to 1, 1 to 2, and any other value
        // keeps the preselected middle entry.
        int checkedItem = 1;
        if (nabuSettings.Brightness == 3) checkedItem = 0;
        else if (nabuSettings.Brightness == 2) checkedItem = 1;
        else if (nabuSettings.Brightness == 1) checkedItem = 2;
        builder.setSingleChoiceItems(brightnessLabels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reverses the same mapping, so picking index 2, low, stores 1. The label is taken
                // straight from brightnessLabels, matching what refreshSettingsViews would show.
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
                tvBrightnessValue.setText(brightnessLabels[which]);
                dialog.dismiss();
                persistSettings();
                // Brightness goes through applyModelSettings, while DND uses setLocaleSettings.
                applyModelSettings(currentDevice.address, nabuSettings);
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the incoming call entry each time the screen returns, so edits made in the
        // details screen show in nfIncoming and its disabled overlay.
        incomingCallConfig = findSavedConfig(this, incomingCallConfig);
        if (incomingCallConfig != null) {
            incomingCallConfig.description = getString(R.string.incoming_call);
        }
        nfIncoming.setColors(mapColors(this, incomingCallConfig.intervals));
        // A disabled incoming call entry shows the vDisableIncomingCall overlay; an enabled one
        // hides it.
        vDisableIncomingCall.setVisibility(incomingCallConfig.enabled ? View.GONE : View.VISIBLE);

        // A new task is created on every resume, because an AsyncTask instance can be executed
        // only once.
        new LoadNotificationsTask().execute();
    }

    private void refreshSettingsViews() {
        // Mutes the switch listener during setChecked. If nabuSettings is null, the flag stays
        // false until a later refresh finds settings.
        dndListenerEnabled = false;
        if (nabuSettings != null) {
            boolean dnd = nabuSettings.DND == 1;
            swDND.setChecked(dnd);
            if (dnd) {
                tvDNDStatus.setText(R.string.notification_are_block);
                vDisable.setVisibility(View.VISIBLE);
            }
            else
            {
                tvDNDStatus.setText(R.string.notification_not_blocked);
                vDisable.setVisibility(View.GONE);
            }

            // Same mapping as the dialog, with unknown values shown as medium; for example,
            // Brightness 2 gives index 1 and the medium label.
            int index = 0;
            if (nabuSettings.Brightness == 3) index = 0;
            else if (nabuSettings.Brightness == 2) index = 1;
            else if (nabuSettings.Brightness == 1) index = 2;
            else index =1 ;

            tvBrightnessValue.setText(brightnessLabels[index]);
            dndListenerEnabled = true;
        }
    }

    /**
     * Adds an enabled entry for each installed white-listed package that is not yet in the list,
     * using the app label as its description. Existing entries keep their stored settings, because
     * contains relies on NotificationItemConfig.equals. Packages with no ApplicationInfo are
     * skipped. The second pass then drops every entry, stored or new, whose package is not
     * installed.
     */
    private void addInstalledWhiteListApps(List<NotificationItemConfig> notificationConfigs) {
        for (int i = 0; i < whiteListPackages.size(); i++) {
            NotificationItemConfig config = new NotificationItemConfig();
            config.name = whiteListPackages.get(i);
            ApplicationInfo info = getAppInfo(config.name);
            if (info != null) {
                config.description = info.loadLabel(getPackageManager()).toString();
                if (!notificationConfigs.contains(config)) {
                    config.enabled = true;
                    notificationConfigs.add(config);
                }
            }
        }

        // Remove the apps that are not installed right now
        ListIterator<NotificationItemConfig> it = notificationConfigs.listIterator();
        while (it.hasNext()) {
            NotificationItemConfig config = it.next();
            if (!CommonUtils.isPackageInstalled(this, config.name)) {
                it.remove();
            }
        }
    }

    /**
     * Opens the details screen with the incoming call entry, the same way list rows do for apps.
     */
    @OnClick({R.id.rlIncomingCall})
    public void onIncomingCall() {
        Intent i = new Intent(this, ActivityNotificationDetailsX.class);
        i.putExtra("NOTIFICATION_ITEM", incomingCallConfig);

        startActivity(i);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Home closes the screen and add_notification opens the same add screen as btnAddApp; any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
            case R.id.add_notification: {
                Intent i = new Intent(this,
                        ActivityAddNotification.class);
                startActivity(i);
            }
            break;
            default: {
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    /**
     * Handles pairing events. Only an event for the current device reloads settings by its
     * deviceId and refreshes the DND switch and brightness label.
     */
    public void onEventMainThread(PairingEvent event) {
        boolean isCurrentDevice = event.getAddress().equals(currentDevice.address);

        if(isCurrentDevice){
            nabuSettings = NabuSettingsManager.getInstance().loadSettings(this, currentDevice.deviceId);
            refreshSettingsViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_notification_settings_x, menu);
        return true;
    }

    /**
     * Turns the three interval codes into colors: 0 red, 1 blue, 2 green, 3 gray, so {0, 2, 3}
     * gives red, green, gray. Any other code leaves 0 in that slot, and the input needs at least
     * three entries.
     */
    private int[] mapColors(Context context, int[] settingsColors) {
        int[] colors = new int[3];
        for (int i = 0; i < 3; i++) {
            switch (settingsColors[i]) {
                case 0: {
                    colors[i] = context.getResources().getColor(R.color.red_notif);
                }
                break;
                case 1: {
                    colors[i] = context.getResources().getColor(R.color.blue_notif);
                }
                break;
                case 2: {
                    colors[i] = context.getResources().getColor(R.color.green_notif);
                }
                break;
                case 3: {
                    colors[i] = context.getResources().getColor(R.color.gray_notif);
                }
                break;
            }
        }

        return colors;
    }

    /**
     * Removes in place every package that is also in the call package list, except the two
     * packages named in the test, and returns the same list object.
     */
    private List<String> removeExcludedPackages(List<String> whiteList) {
        List<String> callPackages = NotificationUtils.getCallPackages(this);

        // Packages from the call package list are excluded, except Skype
        ListIterator<String> it = whiteList.listIterator();
        while (it.hasNext()) {
            String url = it.next();
            if (callPackages.contains(url) && !url.equals("com.skype.raider") && !url.equals("com.skype.rover")) {
                it.remove();
            }
        }
        return whiteList;
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled off the main thread and published to notificationConfigs only in onPostExecute.
         */
        List<NotificationItemConfig> loadedConfigs = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Steps run in order: filter the white list, load stored configs, take out the
            // incoming call and alarm entries so they never show as app rows, add installed
            // white-listed apps, save, then sort.
            NotificationWhiteList whiteList = NotificationWhiteListManager.getInstance().loadWhiteList(ActivityNotificationSettingsX.this);
            whiteListPackages = removeExcludedPackages(whiteList.getWhiteList());
            loadedConfigs = loadConfigs(ActivityNotificationSettingsX.this);
            loadedConfigs.remove(incomingCallConfig);


            NotificationItemConfig alarmConfig =
                    new NotificationItemConfig(".alarm", getString(R.string.alarms));

            // The alarm entry is looked up only so that its stored copy can be removed; this
            // screen does not show it.
            alarmConfig = findSavedConfig(ActivityNotificationSettingsX.this, alarmConfig);
            loadedConfigs.remove(alarmConfig);


            addInstalledWhiteListApps(loadedConfigs);
            // Saved before sorting, so the stored order is the merge order, not the alphabetical
            // order shown.
            saveConfigs(ActivityNotificationSettingsX.this, loadedConfigs);
            Collections.sort(loadedConfigs, new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByLabel((NotificationItemConfig) lhs, (NotificationItemConfig) rhs);
                }

                public int compareByLabel(NotificationItemConfig arg0, NotificationItemConfig arg1) {
                    // This is case-sensitive String order, so uppercase names sort before
                    // lowercase ones. description must not be null for any entry.
                    return arg0.description.compareTo(arg1.description);
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notificationConfigs = loadedConfigs;
            // btnAddApp stays hidden until a load finishes, and the progress bar is hidden at the
            // same point.
            btnAddApp.setVisibility(View.VISIBLE);
            pgBar.setVisibility(View.GONE);
            appAdapter.notifyDataSetChanged();

            // The heading is only ever made visible here; an empty list leaves it as the layout
            // set it.
            if (notificationConfigs.size() > 0) {
                tvCustomisedNotificationsText.setVisibility(View.VISIBLE);
            }

            // Scrolls back to the top once the rows are in place.
            svBase.smoothScrollTo(0, 0);
            super.onPostExecute(aVoid);
        }
    }

    @OnClick(R.id.btnAddApp)
    public void onAddClick() {
        Intent i = new Intent(this, ActivityAddNotification.class);
        startActivity(i);
    }

    private class NotificationAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notificationConfigs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows already carry their ViewHolder as tag; new rows are inflated and
            // tagged once.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView =
                        getLayoutInflater().inflate(R.layout.cell_notification_app, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            NotificationItemConfig config = notificationConfigs.get(position);

            holder.tvAppName.setText(config.description);
            ApplicationInfo info = getAppInfo(config.name);
            // An uninstalled package yields no ApplicationInfo, so the icon is not set, and a
            // recycled row keeps whatever icon it showed before.
            if(info != null){
                holder.imgApp.setImageDrawable(info.loadIcon(getPackageManager()));
            }
            holder.nfApp.setColors(mapColors(ActivityNotificationSettingsX.this, config.intervals));
            // Disabled entries show the vDisable overlay; recycled rows are reset on both paths.
            if(!config.enabled){
                holder.vDisable.setVisibility(View.VISIBLE);
            }else{
                holder.vDisable.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views. The constructor binds them from the inflated cell, so each holder
     * belongs to one row view.
     */
    static class ViewHolder {
        @Bind(R.id.tvAppName)
        TextView tvAppName;
        @Bind(R.id.nfApp)
        NotifView nfApp;
        @Bind(R.id.imgApp)
        ImageView imgApp;
        @Bind(R.id.vDisable)
        View vDisable;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Loads all stored configs and returns the first one equal to itemToFind. With no match it
     * returns itemToFind itself, so a non-null argument gives a non-null result.
     */
    private NotificationItemConfig findSavedConfig(Context context,
                                                     NotificationItemConfig itemToFind) {
        List<NotificationItemConfig> configs = loadConfigs(context);
        for (NotificationItemConfig config : configs) {
            if (config.equals(itemToFind)) return config;
        }
        return itemToFind;
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    private ApplicationInfo getAppInfo(String packageName) {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return ai;
    }

    private void saveConfigs(Context context, List<NotificationItemConfig> configs) {
        // Writes the whole list through AvroStore.
        AvroStore.getInstance(context).saveAll(configs);
    }

    private List<NotificationItemConfig> loadConfigs(Context context) {
        // Reads the stored NotificationItemConfig entries from AvroStore, passing load an empty
        // instance; findSavedConfig and the background task each call this anew.
        return AvroStore.getInstance(context).load(new NotificationItemConfig());
    }
}
