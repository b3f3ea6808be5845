/*
 * Hosts the app's main screen. A navigation drawer swaps dashboard, goals, device and badge
 * fragments into one container, and the other drawer entries open separate screens or start
 * sign-out. On creation it starts the sync service, or the device-model picker on first setup, and
 * schedules an end-of-day alarm. Events arrive through onEventMainThread overloads that refresh
 * whichever fragments are stored in fields, so every handler null-checks them. onResume checks
 * four runtime permissions and, through requestMissingPermissions and onRequestPermissionsResult
 * with request code 104, asks for the missing ones and reacts to refusals.
 */
package com.tallavik.android.nabuutility.views.main;

import android.Manifest;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.NabuSettings;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.event.AuthenticationSuccessEvent;
import com.tallavik.android.nabu.controller.event.DeviceNameEvent;
import com.tallavik.android.nabu.controller.event.DisconnectionEvent;
import com.tallavik.android.nabu.controller.event.FitnessDataParser;
import com.tallavik.android.nabu.controller.event.KeyValuePacket;
import com.tallavik.android.nabu.controller.event.SyncStateEvent;
import com.tallavik.android.nabu.controller.holders.CountHolder;
import com.tallavik.android.nabu.controller.holders.IntValue;
import com.tallavik.android.nabu.controller.holders.LongValue;
import com.tallavik.android.nabu.controller.holders.TripleString;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tape.server.tasks.CompletedTask;
import com.tallavik.android.nabu.controller.tasks.AuthCallback;
import com.tallavik.android.nabu.controller.tasks.LogoutTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.NotificationWhiteList;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.prefs.NewDayAlarmScheduler;
import com.tallavik.android.nabuutility.views.ActivityWebView;
import com.tallavik.android.nabuutility.views.BaseBLEActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.about_app.ActivityAbout;
import com.tallavik.android.nabuutility.views.marketplace.ActivityMarketPlace;
import com.tallavik.android.nabuutility.views.profile.ActivityProfile;
import com.tallavik.android.nabuutility.views.setup.ActivitySelectDeviceModel;
import com.tallavik.android.nabuutility.views.splash.ActivitySplash;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interfaces used by the hosted fragments and the drawer, so device
 * removal, goal and settings changes, page visibility and drawer selections all come back to this
 * activity.
 */
public class ActivityMain extends BaseBLEActivity implements FragmentDashboard.PageVisibilityListener,
        FragmentDevice.DeviceRemovalListener, FragmentGoals.GoalsChangeListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    private NavigationDrawerFragment navigationDrawer;
    private Toolbar toolbar;
    private CharSequence screenTitle;
    FragmentDevice deviceFragment;
    FragmentDashboard dashboardFragment;
    FragmentBadges badgesFragment;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first; it starts hidden, and
     * only the devices section shows it, and only when a device is selected.
     */
    MenuItem addDeviceItem;
    /**
     * Created when the activity is constructed, which puts it on the main thread; drawer entries
     * that open other screens post their launches to it with a 200 or 220 ms delay.
     */
    Handler handler = new Handler();
    /**
     * Drawer position of the section now shown; only the fragment-swapping positions 0, 1, 2 and
     * 10 update it, and onBackPressed reads it.
     */
    int currentSection;
    boolean selectDeviceFirst = false;

    /**
     * All four start as granted and are re-read in onResume, then overwritten with the merged
     * results in onRequestPermissionsResult; requestMissingPermissions builds both its request
     * list and its message from them.
     */
    boolean locationGranted = true, storageGranted = true, phoneGranted = true, contactsGranted = true;
    /**
     * Set once the user accepts the permission explanation, and nothing in this class resets it,
     * so later onResume calls skip the permission checks entirely.
     */
    boolean permissionRequestShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        drawerLayout.setDrawerListener(drawerToggle);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        screenTitle = getTitle();
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.DrawerLayout));
        // A null intent or a missing extra both count as not first setup.
        selectDeviceFirst = getIntent() != null && getIntent().getBooleanExtra(PrefKeys.extraFirstSetup, false);
        // First setup opens the model picker and does not start SyncService here; otherwise the
        // sync service is started on every creation.
        if (selectDeviceFirst) {
            startActivity(new Intent(this, ActivitySelectDeviceModel.class));
        } else {
            startService(new Intent(this, SyncService.class));
        }
        // Schedules the new-day alarm for the end of the current day as computed by DateTimeUtils.
        new NewDayAlarmScheduler().scheduleNewDayAlarm(this, DateTimeUtils.getTodayEnd(this));
    }

    /**
     * Fitness data is applied only when its device address matches the selected device and the
     * dashboard exists; TextUtils.equals treats two nulls as equal, and data from other paired
     * devices is ignored here.
     */
    public void onEventMainThread(FitnessDataParser data) {
        if (TextUtils.equals(data.getDeviceAddress(), PairingManager.getInstance().getSelectedDevice(this).address) && dashboardFragment != null) {
            deviceManager.setFitnessDetails(this, data.getFitnessDetails());
            dashboardFragment.refreshOnSyncStart();
        }
    }

    /**
     * The LongValue payload is not read; any such event only triggers the new-day refresh.
     */
    public void onEventMainThread(LongValue end) {
        refreshIfNewDay();
    }

    /**
     * Positions 0, 1, 2 and 10 replace the container fragment and record currentSection; 4, 5, 6,
     * 8 and 9 open another screen after a short delay; 7 starts sign-out; any other position does
     * nothing. The transactions go through the framework FragmentManager, while the drawer
     * fragment is looked up through the support manager.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getFragmentManager();

        switch (position) {
            case 0:
                setTitle(R.string.dashboard);
                // A fresh dashboard each time, kept in the field so event handlers can refresh it;
                // the tag is the class's simple name.
                dashboardFragment = FragmentDashboard.newInstance();
                if (addDeviceItem != null) {
                    addDeviceItem.setVisible(false);
                }
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, dashboardFragment, FragmentDashboard.class.getSimpleName())
                        .commit();
                currentSection = position;
                break;
            case 1:
                setTitle(R.string.goals);
                if (addDeviceItem != null) {
                    addDeviceItem.setVisible(false);
                }
                // The goals fragment is not kept in a field, so no event handler here refreshes
                // it.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, new FragmentGoals())
                        .commit();
                currentSection = position;
                break;
            case 2:
                setTitle(R.string.devices);
                deviceFragment = new FragmentDevice();
                // The add-device action is only ever made visible here, and only when a device is
                // already selected; with none selected its visibility is left as it was.
                if (addDeviceItem != null && deviceManager.getSelectedDevice(this) != null){
                    addDeviceItem.setVisible(true);
                }
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, deviceFragment, FragmentDevice.class.getSimpleName())
                        .commit();
                currentSection = position;
                break;
            // This branch leaves addDeviceItem alone, so the action keeps whatever visibility the
            // previous section set.
            case 10:
                setTitle(R.string.badges);
                badgesFragment = FragmentBadges.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, badgesFragment, FragmentBadges.class.getSimpleName())
                        .commit();
                currentSection = position;
                break;
            case 4:
                // The launch is posted rather than started inline, so it runs after this callback
                // returns and 200 ms after the tap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mpIntent = new Intent(ActivityMain.this, ActivityMarketPlace.class);
                        startActivity(mpIntent);
                    }
                }, 200L);
                break;
            case 5:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHelp();
                    }
                }, 200L);
                break;
            case 6:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent aboutIntent = new Intent(ActivityMain.this, ActivityAbout.class);
                        startActivity(aboutIntent);
                    }
                }, 200L);
                break;
            case 7:
                // Sign-out runs at once and shows its own confirmation dialog, so nothing is
                // posted to the handler.
                signOut();
                break;
            // Positions 8 and 9 open the same profile screen; they differ only in delay, 220 ms
            // here against 200 ms below.
            case 8:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent profileIntent = new Intent(ActivityMain.this, ActivityProfile.class);
                        startActivity(profileIntent);
                    }
                }, 220L);
                break;
            case 9:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent profileIntent = new Intent(ActivityMain.this, ActivityProfile.class);
                        startActivity(profileIntent);
                    }
                }, 200L);
                break;
        }
    }

    /**
     * Visibility callback: it registers the selected device address when active and unregisters it
     * otherwise, so both calls must use the same address for the pair to match.
     */
    @Override
    public void setActive(boolean active) {
        if (active) {
            registerDevice(deviceManager.getSelectedAddress(this));
        } else {
            unregisterDevice(deviceManager.getSelectedAddress(this));
        }
    }

    @Override
    public void onBackPressed() {
        // From any section except the dashboard, back switches to the dashboard and highlights it
        // in the drawer instead of leaving; only on the dashboard does the default back behaviour
        // run.
        if (currentSection != 0) {
            setTitle(R.string.dashboard);
            onNavigationDrawerItemSelected(0);
            navigationDrawer.highlightSection(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Picks one of two confirmation messages from how long ago the selected device last synced.
     * Example: lastSyncDate 90 000 ms before now is at least MINUTE_IN_MILLIS (60 000), so the
     * syncing message is shown. Accepting then also saves a default notification white list before
     * logging out. With no selected device, or a sync under a minute ago, the plain message leads
     * straight to logout. Cancel does nothing in both cases.
     */
    private void signOut() {
        WearableDevice selectedDevice = deviceManager.getSelectedDevice(this);
        if (selectedDevice != null && (System.currentTimeMillis() - selectedDevice.lastSyncDate) >= DateUtils.MINUTE_IN_MILLIS) {
            DialogHelper.showConfirmDialog(this, "", getString(R.string.sign_out_message_during_syncing),
                    getString(R.string.ok), getString(R.string.cancel_),
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            // Builds a white list with its default entries and saves it in
                            // AvroStore before logout starts.
                            AvroStore avroStore = AvroStore.getInstance(ActivityMain.this);
                            NotificationWhiteList list = new NotificationWhiteList();
                            list.setDefaultWhiteList(ActivityMain.this);
                            avroStore.save(list);
                            logout();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
        } else {
            DialogHelper.showConfirmDialog(this, "", getString(R.string.sign_out_message_),
                    getString(R.string.ok), getString(R.string.cancel_),
                    new DialogHelper.DialogCallback() {
                        @Override
                        public void onPositive() {
                            logout();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
        }
    }

    /**
     * Stops syncing, disconnects each pending device, then shows an indeterminate progress dialog
     * while LogoutTask runs; the callback dismisses that dialog on both success and error.
     */
    private void logout() {
        stopService(new Intent(this, SyncService.class));

        // Iterates over a copy of the pending addresses, so disconnectDevice may change
        // PairingManager's set without disturbing this loop.
        final List<String> pendingList = new ArrayList<>(PairingManager.getInstance().getPendingAddresses());
        for (String address : pendingList) {
            disconnectDevice(address);
        }

        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.logout), true);
        // The activity is handed over inside a WeakReference, so the running task does not keep it
        // strongly reachable.
        LogoutTask logoutTask = new LogoutTask(new WeakReference<Context>(this), new AuthCallback() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                // After a successful logout the sync alarm is cancelled, the welcome screen opens
                // with CLEAR_TOP, and this activity finishes.
                AppUtils.cancelSyncAlarm(ActivityMain.this);
                Intent intent = new Intent(ActivityMain.this, ActivityWelcome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String reason) {
                dialog.dismiss();
                // A null or empty reason only dismisses the progress dialog, and the user stays on
                // this screen without a message.
                if (!TextUtils.isEmpty(reason)) {
                    DialogHelper.showMessage(ActivityMain.this, reason);
                }
            }
        });
        logoutTask.execute();
    }

    /**
     * Stops the sync service, disconnects the removed address and hides the add-device action.
     */
    @Override
    public void onDeviceRemoved(String address) {
        stopService(new Intent(this, SyncService.class));
        disconnectDevice(address);
        if (addDeviceItem != null) {
            addDeviceItem.setVisible(false);
        }
    }

    /**
     * Authentication success reloads the device list and resets the dashboard; disconnection,
     * IntValue 10, CountHolder and SyncStateEvent use the same refresh pair.
     */
    public void onEventMainThread(AuthenticationSuccessEvent event) {
        if (deviceFragment != null) {
            deviceFragment.refreshDevices();
        }

        if (dashboardFragment != null) {
            dashboardFragment.refreshOnReset();
        }
    }

    public void onEventMainThread(DisconnectionEvent event) {
        if (deviceFragment != null) {
            deviceFragment.refreshDevices();
        }

        if (dashboardFragment != null) {
            dashboardFragment.refreshOnReset();
        }
    }

    public void onEventMainThread(IntValue value) {
        // Only the value 10 triggers the refresh; every other value is ignored.
        switch (value.getValue()) {
            case 10:
                if (deviceFragment != null) {
                    deviceFragment.refreshDevices();
                }

                if (dashboardFragment != null) {
                    dashboardFragment.refreshOnReset();
                }
                break;
        }
    }

    /**
     * The holder's contents are not read; its arrival alone triggers the refresh.
     */
    public void onEventMainThread(CountHolder holder) {
        if (deviceFragment != null) {
            deviceFragment.refreshDevices();
        }

        if (dashboardFragment != null) {
            dashboardFragment.refreshOnReset();
        }
    }

    /**
     * The event's contents are not read; any DeviceNameEvent shows the low-battery message.
     * runOnUiThread runs the block at once when already on the main thread and queues it
     * otherwise.
     */
    public void onEventMainThread(DeviceNameEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessageRes(ActivityMain.this, R.string.low_battery_message);
            }
        });
    }

    /**
     * Shows the packet's value text as a plain message dialog.
     */
    public void onEventMainThread(final KeyValuePacket event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showMessage(ActivityMain.this, event.getValue());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the device-removed preference whenever it holds any non-empty value.
        if (!TextUtils.isEmpty(NabuPrefs.getString2(this, PrefKeys.deviceRemovedKey)))
            NabuPrefs.setString(this, PrefKeys.deviceRemovedKey, "");
        // The midnight flag is cleared only inside refreshIfNewDay and only when a dashboard
        // exists, so without one it stays set and is checked again on the next resume.
        if (NabuPrefs.getBoolean2(this, "NEW_DAY_MIDNIGHT_REACHED")) {
            refreshIfNewDay();
        }

        // Once the explanation dialog has been accepted, the permission checks below are skipped,
        // so returning from the system permission prompt, which resumes this activity, does not
        // raise the request again.
        if(permissionRequestShown) return;
        storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        contactsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        phoneGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;

        // Missing storage or location always prompts. A missing phone permission prompts only when
        // a rationale should be shown, meaning it was asked for and denied before without "don't
        // ask again". Contacts prompt only when phone is granted and the same rule holds. Example:
        // storage and location granted, phone never requested, so the rationale check returns
        // false and no dialog appears.
        if(!storageGranted || !locationGranted){
            requestMissingPermissions();
        } else if(!phoneGranted && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE)){
            requestMissingPermissions();
        } else if(phoneGranted && !contactsGranted && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)){
            requestMissingPermissions();
        }

    }

    /**
     * Resets the dashboard pager and clears the midnight flag; with no dashboard nothing changes
     * and the flag stays set.
     */
    private void refreshIfNewDay() {
        if (dashboardFragment != null) {
            dashboardFragment.resetPager();
            NabuPrefs.setBoolean(this, "NEW_DAY_MIDNIGHT_REACHED", false);
        }
    }

    /**
     * Sends the goals to every paired device, not only the selected one; an empty paired list
     * sends nothing.
     */
    @Override
    public void onGoalsChanged(Goals goals) {
        List<WearableDevice> devices = PairingManager.getInstance().getPairedDevices(this);
        for (WearableDevice device : devices) {
            setGoals(device.address, goals);
        }
    }

    /**
     * Unlike goals, settings are restored only on the selected device's address.
     */
    @Override
    public void onSettingsChanged(NabuSettings settings) {
        restoreSettings(deviceManager.getSelectedAddress(this), settings);
    }

    public void onEventMainThread(SyncStateEvent event) {
        if (deviceFragment != null) {
            deviceFragment.refreshDevices();
        }

        if (dashboardFragment != null) {
            dashboardFragment.refreshOnReset();
        }
    }

    /**
     * A completed task refreshes only the dashboard, through its device-sync path rather than a
     * reset.
     */
    public void onEventMainThread(CompletedTask event) {
        if (dashboardFragment != null) {
            dashboardFragment.refreshOnDeviceSync();
        }
    }

    /**
     * Model "04" opens a dedicated help activity; every other model opens the web view with a help
     * title and a URL chosen by model and default locale.
     */
    private void openHelp() {
        String model = deviceManager.getSelectedModel(this);
        if (TextUtils.equals("04", model)) {
            Intent intent = new Intent(this, ActivityWatchHelp.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ActivityWebView.class);
            intent.putExtra("PAGE_TITLE", getString(R.string.help));

            String defaultUrl = "", enUrl = "", frUrl = "", itUrl = "", jpUrl = "", krUrl = "", twUrl = "",
                    cnUrl = "", esUrl = "", thUrl = "", ruUrl = "";

            // Model "02" uses one set of localized pages, and every other model uses a second set.
            if (TextUtils.equals("02", model)) {
                enUrl = "";
                frUrl = "http://help.example/band/x-android-fr";
                itUrl = "http://help.example/band/x-android-it";
                jpUrl = "http://help.example/band/x-android-jp";
                krUrl = "http://help.example/band/x-android-kr";
                twUrl = "http://help.example/band/x-android-tw";
                cnUrl = "http://help.example/band/x-android-cn";
                esUrl = "http://help.example/band/x-android-es";
                thUrl = "http://help.example/band/x-android-th";
                ruUrl = "http://help.example/band/x-android-ru";
            } else {
                enUrl = "";
                frUrl = "http://help.example/band/android-fr";
                itUrl = "http://help.example/band/android-it";
                jpUrl = "http://help.example/band/android-jp";
                krUrl = "http://help.example/band/android-kr";
                twUrl = "http://help.example/band/android-tw";
                cnUrl = "http://help.example/band/android-cn";
                esUrl = "http://help.example/band/android-es";
                thUrl = "http://help.example/band/android-th";
                ruUrl = "http://help.example/band/android-ru";
            }
            // Chinese is matched on the full locale, so zh_CN and zh_TW pick different pages.
            // Japanese, Korean, Italian and French match on language alone, so fr_CA also gets
            // frUrl. German gets enUrl, and any unmatched locale gets defaultUrl. Example: ja_JP
            // has language "ja", which equals Locale.JAPANESE's, so jpUrl is used.
            Locale locale = Locale.getDefault();
            String url;
            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                url = cnUrl;
            } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                url = twUrl;
            } else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                url = jpUrl;
            } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
                url = krUrl;
            } else if (locale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                url = itUrl;
            } else if (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY)) {
                url = enUrl;
            } else if (locale.equals(new Locale("")) || locale.equals(new Locale("", ""))) {
                url = esUrl;
            } else if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                url = frUrl;
            } else if (locale.equals(new Locale("")) || locale.equals(new Locale("", ""))) {
                url = thUrl;
            } else if (locale.equals(new Locale("")) || locale.equals(new Locale("", ""))) {
                url = ruUrl;
            } else {
                url = defaultUrl;
            }
            // The chosen page and its title reach the web view as the URL and PAGE_TITLE extras.
            intent.putExtra("URL", url);
            startActivity(intent);
        }
    }

    public void onEventMainThread(final TripleString event) {
        //this means try auto login failed, need re-login
        Logger.e("Try auto login failed. " + event.getFirst());
        // The failure is always logged with the first field; the dialog appears only when the
        // third field is non-empty. Confirming it dismisses the dialog, returns to the splash
        // screen with CLEAR_TOP and finishes this activity.
        if (!TextUtils.isEmpty(event.getThird())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessageWithListener(ActivityMain.this, R.string.try_auto_login_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent splash = new Intent(ActivityMain.this, ActivitySplash.class);
                            splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(splash);
                            finish();
                        }
                    });
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps a reference to the add-device item and hides it at first; the drawer sections
        // later change its visibility.
        getMenuInflater().inflate(R.menu.menu_a_device, menu);
        addDeviceItem = menu.findItem(R.id.action_new);
        if (addDeviceItem != null)
            addDeviceItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int id = item.getItemId();

        // The add action goes to the device fragment when one exists and counts as handled either
        // way; other items fall through to the superclass.
        if (id == R.id.action_new) {
            if (deviceFragment != null) {
                deviceFragment.addDevice();
            }
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Lists every permission that is still missing, not only the one that caused the call, so one
     * request can ask for all four. The single-permission wording is used only when exactly one is
     * missing. Example: storage and phone missing gives the plural text, a blank line, then the
     * storage and phone_call strings, each on its own line. The dialog has only an OK button, and
     * the request with code 104 is sent only when it is pressed.
     */
    private void requestMissingPermissions(){
        final ArrayList<String> missing = new ArrayList(2);

        if(!storageGranted)
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(!locationGranted)
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if(!phoneGranted)
            missing.add(Manifest.permission.READ_PHONE_STATE);
        if(!contactsGranted)
            missing.add(Manifest.permission.READ_CONTACTS);

        String msg = getString(R.string.permission_request_message_plural);
        if(missing.size() == 1) msg = getString(R.string.permission_request_message_single);
        msg += "\n";
        if(!storageGranted) msg += "\n" + getString(R.string.storage);
        if(!locationGranted) msg += "\n" + getString(R.string.location);
        if(!phoneGranted) msg += "\n" + getString(R.string.phone_call);
        if(!contactsGranted) msg += "\n" + getString(R.string.contacts);

        DialogHelper.showConfirmDialog(this, null, msg, getString(R.string.ok), null, new DialogHelper.DialogCallback() {
            @Override
            public void onPositive() {
                // Set before requesting, so the onResume that follows the system dialog does not
                // start another request.
                permissionRequestShown = true;
                ActivityCompat.requestPermissions(ActivityMain.this, missing.toArray(new String[missing.size()]), 104);
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Merges results over the earlier state: the map starts from the current flags, and only
     * permissions reported in this result overwrite them. Empty result arrays, as after an
     * interrupted request, leave every flag unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 104:
                Map<String, Integer> resultMap = new HashMap<>();
                resultMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, storageGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                resultMap.put(Manifest.permission.ACCESS_FINE_LOCATION, locationGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                resultMap.put(Manifest.permission.READ_CONTACTS, contactsGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                resultMap.put(Manifest.permission.READ_PHONE_STATE, phoneGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                for(int i=0; i<permissions.length; i++)
                    resultMap.put(permissions[i], grantResults[i]);
                storageGranted = resultMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                locationGranted = resultMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                phoneGranted = resultMap.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                contactsGranted = resultMap.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                if(!storageGranted || !locationGranted || !phoneGranted || !contactsGranted){
                    // A refusal of storage or location shows the unable-to-continue dialog,
                    // singular for one and plural for both, and pressing OK finishes the activity.
                    if(!storageGranted || !locationGranted){
                        String msg = getString(R.string.cannot_continue_msg_single);
                        if(!storageGranted && !locationGranted)
                            msg = getString(R.string.cannot_continue_msg_plural);
                        msg += "\n";
                        if(!storageGranted) msg += "\n" + getString(R.string.storage);
                        if(!locationGranted) msg += "\n" + getString(R.string.location);

                        DialogHelper.showConfirmDialog(this, getString(R.string.unable_to_continue), msg, getString(R.string.ok), null, new DialogHelper.DialogCallback() {
                            @Override
                            public void onPositive() {
                                finish();
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
                    } else{
                        // When only phone or contacts are refused, a limited-functionality notice
                        // appears only while a rationale still applies. Contacts are also skipped
                        // for model "02", and with "don't ask again" no notice appears at all.
                        if(!phoneGranted && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_PHONE_STATE)){
                            DialogHelper.showTitledMessage(this, R.string.limited_functionality, R.string.call_permission_deny_message);
                        } else if(phoneGranted && !contactsGranted && !TextUtils.equals(deviceManager.getSelectedModel(this), "02") && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)){
                            DialogHelper.showTitledMessage(this, R.string.limited_functionality, R.string.contacts_permission_deny_message);
                        }
                    }
                }

                break;
            default:
                // Any other request code is passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
