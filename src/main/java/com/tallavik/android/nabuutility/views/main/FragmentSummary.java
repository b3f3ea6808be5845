/*
 * Shows one day of activity: the date, the paired wearable's connection and sync status, four
 * fitness figures measured against their goals, and total sleep. The day's start time comes from
 * the fragment arguments. onResume calls refreshView, which takes a snapshot of Bluetooth and
 * network state, starts two async history loads whose callbacks fill fitnessDetails and
 * sleepMinutes and redraw, and draws the device row, the goals and the figures. On today's page,
 * live band figures from PairingManager replace stored ones when they are larger and newer. A
 * handler also repeats a sync every five minutes until onPause. Taps start SyncService, show error
 * or restart prompts, open detail screens, or go to the static SummaryListener.
 */
package com.tallavik.android.nabuutility.views.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.db.models.FitnessHistory;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.db.models.SleepHistory;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncService;
import com.tallavik.android.nabu.controller.tasks.FitnessHistoryLoadTask;
import com.tallavik.android.nabu.controller.tasks.SleepLoadTask;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.fitness.ActivityFitnessSummary;
import com.tallavik.android.nabuutility.views.setup.ActivitySelectDeviceModel;
import com.tallavik.android.nabuutility.views.sleep.ActivitySleepDetails;
import com.tallavik.synapsesdk.FitnessUnit;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FragmentSummary extends Fragment {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and cannot be used before
     * it has run.
     */
    @Bind(R.id.srLayout) SwipeRefreshLayout swipeLayout;
    @Bind(R.id.tvDate) TextView tvDate;
    @Bind(R.id.rlNoDevice) View rlNoDevice;
    @Bind(R.id.rlDevice) View rlDevice;

    @Bind(R.id.imgDevice) ImageView imgDevice;
    @Bind(R.id.tvDeviceName) TextView tvDeviceName;
    @Bind(R.id.tvConnectionStatus) TextView tvConnectionStatus;
    @Bind(R.id.imgSync) ImageView imgSync;
    @Bind(R.id.imgServerStatus) ImageView imgServerStatus;

    @Bind(R.id.pgBar) ProgressBar pgBar;
    @Bind(R.id.rlError) RelativeLayout rlError;
    @Bind(R.id.tvErrorMessage) TextView tvError;
    @Bind(R.id.imgError) ImageView imgError;

    @Bind(R.id.imgSteps) ImageView imgSteps;
    @Bind(R.id.tvSteps) TextView tvSteps;
    @Bind(R.id.sbSteps) ProgressBar sbSteps;
    @Bind(R.id.tvStepGoals) TextView tvStepGoals;
    @Bind(R.id.imgDistance) ImageView imgDistance;
    @Bind(R.id.tvDistance) TextView tvDistance;
    @Bind(R.id.tvDistanceGoals) TextView tvDistanceGoals;
    @Bind(R.id.tvDistanceGoal) TextView tvDistanceUnit;
    @Bind(R.id.sbDistance) ProgressBar sbDistance;
    @Bind(R.id.imgCalories) ImageView imgCalories;
    @Bind(R.id.tvCalories) TextView tvCalories;
    @Bind(R.id.tvCaloriesGoals) TextView tvCaloriesGoals;
    @Bind(R.id.sbCalories) ProgressBar sbCalories;
    @Bind(R.id.imgActive) ImageView imgActive;
    @Bind(R.id.tvActive) TextView tvActive;
    @Bind(R.id.tvActiveGoals) TextView tvActiveGoals;
    @Bind(R.id.sbActive) ProgressBar sbActive;
    @Bind(R.id.tvSleep) TextView tvSleep;
    @Bind(R.id.tvSleepError) TextView tvSleepError;
    @Bind(R.id.tvSleepGoal) TextView tvSleepGoals;

    @Bind(R.id.bgSteps) View bgSteps;
    @Bind(R.id.bgDistance) View bgDistance;
    @Bind(R.id.bgCalories) View bgCalories;
    @Bind(R.id.bgActiveMin) View bgActiveMin;
    @Bind(R.id.tvBattery)
    TextView tvBattery;
    /**
     * Holds the stored history figures for the day, all zero until applyFitnessHistory overwrites
     * them in place; updateFitnessViews also compares them against the live figures.
     */
    private NabuFitnessDetails fitnessDetails = new NabuFitnessDetails();
    /**
     * Holds the sum of good, bad and awake minutes from the sleep history; it stays 0 until a
     * single-row result arrives.
     */
    private int sleepMinutes = 0;

    private WearableDevice device;
    private Goals goals;
    /**
     * Stays at its previous value (false at first) whenever the user data or its height unit is
     * missing.
     */
    private boolean imperial;
    private NumberFormat numberFormat;
    private int statusCode = 0;
    /**
     * Start of the shown day in milliseconds; it is used as the lower bound of the history queries
     * and passed to every detail screen.
     */
    private long startTime = 0;
    private boolean isToday = false;
    private Handler handler;
    /**
     * Set by onErrorIconClicked and cleared by several display states; it decides which branch
     * onSyncBtnClicked takes.
     */
    private boolean retryRequested = false;
    /**
     * Counts failed connection attempts; on the third one onSyncBtnClicked shows a restart prompt
     * instead of starting the service.
     */
    private int errorCount = 0;
    AlertDialog dialog = null;
    /**
     * These flags are taken as a snapshot by refreshView, and onSyncBtnClicked reads the snapshot,
     * not live state.
     */
    boolean bluetoothEnabled = false, networkConnected = false;

    /**
     * Holds four metrics with four levels each, indexed as (type - 1) * 4 + level; distance (type
     * 2) at level 2 is index 6.
     */
    private int[] metricIcons = new int[]{
            R.drawable.steps_gray, R.drawable.steps_light, R.drawable.steps_moderate, R.drawable.steps_intense,
            R.drawable.distance_gray, R.drawable.distance_light, R.drawable.distance_moderate, R.drawable.distance_intense,
            R.drawable.calories_gray, R.drawable.calories_light, R.drawable.calories_moderate, R.drawable.calories_intense,
            R.drawable.active_mins_gray, R.drawable.active_mins_light, R.drawable.active_mins_moderate, R.drawable.active_mins_intens
    };

    /**
     * Indexed by the same level, 0 to 3, that updateProgress chooses.
     */
    private int[] seekbarDrawables = new int[]{
            R.drawable.gray_seekbar_drawable, R.drawable.blue_seekbar_drawable, R.drawable.orange_seekbar_drawable, R.drawable.green_seekbar_drawable
    };

    private int[] levelColors = new int[]{
            R.color.dashboard_gray, R.color.light, R.color.moderate, R.color.intense
    };

    /**
     * Static, so the listener passed to the latest newInstance call serves every page of this
     * class.
     */
    public static SummaryListener listener;
    /**
     * Only the start time goes into the arguments, so it can be read back after the fragment is
     * recreated; the listener is not stored in the arguments.
     */
    public static FragmentSummary newInstance(long startTime, SummaryListener listener){
        FragmentSummary.listener = listener;
        FragmentSummary summary = new FragmentSummary();
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_START_TIME", startTime);
        summary.setArguments(bundle);
        return summary;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_summary, container, false);
        // Fills the @Bind fields and attaches the @OnClick handlers for this layout.
        ButterKnife.bind(this, view);
        swipeLayout.setColorSchemeResources(R.color.primary);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With the US locale, 12345 steps are shown as 12,345.
        numberFormat = NumberFormat.getNumberInstance(Locale.US);
        handler = new Handler();

        // The progress bars only display values; disabling them blocks touch input.
        sbActive.setEnabled(false);
        sbCalories.setEnabled(false);
        sbDistance.setEnabled(false);
        sbSteps.setEnabled(false);

        if (getArguments() != null) {
            startTime = getArguments().getLong("EXTRA_START_TIME");
            // A page counts as today only when its start equals today's start exactly; any other
            // value is treated as a past day.
            if (startTime == DateTimeUtils.getTodayStart(getActivity()))
                isToday = true;
        }

        device = PairingManager.getInstance().getSelectedDevice(getActivity());
    }

    @Override
    public void onResume() {
        // Redraws before the five-minute sync timer is posted; onPause removes all pending
        // callbacks, so each resume leaves one timer chain running.
        refreshView();
        errorCount = 0;
        if (isToday && handler != null)
            handler.postDelayed(syncRunnable, 300000L);
        super.onResume();
    }

    /**
     * Order matters here: updateGoals must run before updateFitnessViews, which divides by the
     * goals. The history callbacks arrive later on the main thread and redraw once more with the
     * stored figures.
     */
    public void refreshView() {
        device = PairingManager.getInstance().getSelectedDevice(getActivity());
        bluetoothEnabled = CommonUtils.isBluetoothEnabled(getActivity());
        networkConnected = CommonUtils.isNetworkConnected(getActivity());

        rlError.setVisibility(View.GONE);
        loadHistory();
        tvDate.setText(formatDate(startTime));
        if (device != null) {
            rlNoDevice.setVisibility(View.GONE);
            rlDevice.setVisibility(View.VISIBLE);
            updateDeviceViews();
            // A swipe takes the same path as tapping the status icon, and the spinner is stopped
            // after 1500 ms whatever the sync does.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onSyncBtnClicked();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            swipeLayout.clearAnimation();
                        }
                    }, 1500);
                }
            });
        } else {
            rlDevice.setVisibility(View.GONE);
            rlNoDevice.setVisibility(View.VISIBLE);
            // With no device there is nothing to sync, so the pull gesture is given no listener.
            swipeLayout.setOnRefreshListener(null);
        }
        updateGoals();
        updateFitnessViews();
    }

    /**
     * Picks the image and name from the model string, adjusts the device's state, then sets the
     * status row. The state change is written into device.connectionState itself, so later reads
     * of this object see 0.
     */
    private void updateDeviceViews() {
        if (device.model.equals("02")) {
            imgDevice.setImageResource(R.drawable.nabu_x_band_img);
            tvDeviceName.setText(R.string.razer_nabu_x);
        }else if (device.model.equals("04")) {
            imgDevice.setImageResource(R.drawable.nemo_band);
            tvDeviceName.setText(R.string.nabu_watch);
        }else{
            imgDevice.setImageResource(R.drawable.dashboard_band);
            tvDeviceName.setText(R.string.nabu);
        }


        // A connected state without a live connection, or with Bluetooth off, is shown as disconnected
        if ((device.connectionState == 3 &&
                !PairingManager.getInstance().getPendingAddresses().contains(device.address)) || !bluetoothEnabled)
            device.connectionState = 0;

        statusCode = device.connectionState;

        // Syncing states without a running sync fall through to the default display
        if ((statusCode == 1 || statusCode == 2) && !NabuPrefs.
                getBoolean2(getActivity(), "SYNC_IN_PROGRESS"))
            statusCode = 5;

        // Example: a state of 2 while SYNC_IN_PROGRESS is false becomes 5 and is handled by
        // default.
        switch (statusCode) {
            // Shows the last sync time; the status icon offers a sync only if both the network and
            // Bluetooth are up, and shows the error icon otherwise.
            case 0:
                tvConnectionStatus.setText(DialogHelper.formatTime(getActivity(), device.lastSyncDate));
                imgSync.setVisibility(View.GONE);
                tvBattery.setVisibility(View.GONE);
                if (networkConnected && bluetoothEnabled)
                    imgServerStatus.setImageResource(R.drawable.icon_sync);
                else
                    imgServerStatus.setImageResource(R.drawable.error_icn_green_xhdpi);
                imgServerStatus.setVisibility(View.VISIBLE);
                pgBar.setVisibility(View.GONE);
                retryRequested = false;
                break;
            case 1:
                tvConnectionStatus.setText(R.string.syncing_);
                imgSync.setVisibility(View.GONE);
                tvBattery.setVisibility(View.GONE);
                imgServerStatus.setVisibility(View.GONE);
                pgBar.setVisibility(View.VISIBLE);
                break;
            // Displays the same as case 1 and also resets the failure count.
            case 2:
                tvConnectionStatus.setText(R.string.syncing_);
                imgSync.setVisibility(View.GONE);
                tvBattery.setVisibility(View.GONE);
                imgServerStatus.setVisibility(View.GONE);
                pgBar.setVisibility(View.VISIBLE);
                errorCount = 0;
                break;
            // Shows the value of device.mtuSize in the battery text. The error icon appears only
            // when the network is down.
            case 3:
                tvConnectionStatus.setText(getString(R.string.connected));
                imgSync.setVisibility(View.VISIBLE);
                tvBattery.setText(" | " + getString(R.string.battery_level_) + " " + device.mtuSize + "%");
                tvBattery.setVisibility(View.VISIBLE);
                imgServerStatus.setVisibility(View.GONE);
                pgBar.setVisibility(View.GONE);

                errorCount = 0;
                if (!networkConnected) {
                    imgServerStatus.setImageResource(R.drawable.error_icn_green_xhdpi);
                    imgServerStatus.setVisibility(View.VISIBLE);
                    retryRequested = false;
                }
                break;
            // Covers 4, 5 and any other value. It shows connected with a battery figure if the
            // device's address is pending, and the last sync time otherwise, and shows the error
            // icon in both cases.
            default:
                if (PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                    tvConnectionStatus.setText(getString(R.string.connected));
                    imgSync.setVisibility(View.GONE);
                    tvBattery.setVisibility(View.VISIBLE);
                    tvBattery.setText(" | " + getString(R.string.battery_level_) + " " + device.mtuSize + "%");

                    errorCount = 0;
                } else {
                    tvConnectionStatus.setText(DialogHelper.formatTime(getActivity(), device.lastSyncDate));
                    imgSync.setVisibility(View.GONE);
                    tvBattery.setVisibility(View.GONE);
                }
                pgBar.setVisibility(View.GONE);

                retryRequested = false;
                imgServerStatus.setImageResource(R.drawable.error_icn_green_xhdpi);
                imgServerStatus.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateGoals() {

        if (PairingManager.getInstance().getUserData(getActivity()) != null &&
                PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() != null)
            imperial = PairingManager.getInstance().getUserData(getActivity()).GetHeightFitnessUnit() == FitnessUnit.Imperial;
        goals = PairingManager.getInstance().getGoals(getActivity());

        // Update Goals View
        tvStepGoals.setText(numberFormat.format(goals.steps));

        // Distance goals are stored in metres: 8000 is shown as 8.00, or as the kmToMiles result
        // of 8.0 when imperial.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        if (imperial) {
            tvDistanceGoals.setText(numberFormat.format(CommonUtils.kmToMiles(goals.distance / 1000d)));
            tvDistanceUnit.setText(getString(R.string.miles_cap));
        } else {
            tvDistanceGoals.setText(numberFormat.format(goals.distance / 1000d));
            tvDistanceUnit.setText(getString(R.string.km_cap));
        }
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMinimumFractionDigits(0);

        tvCaloriesGoals.setText(numberFormat.format(goals.calories));

        // Formats minutes as hours and minutes: 45 gives "45" plus the minute suffix, 90 gives 1
        // hour 30 minutes, and 120 gives hours only.
        if (goals.activeMinutes < 60)
            tvActiveGoals.setText(goals.activeMinutes + getString(R.string.minute_abbr));
        else {
            int hours = goals.activeMinutes / 60;
            int minutes = goals.activeMinutes % 60;
            String act = hours + getString(R.string.hour_abbr);
            if (minutes > 0)
                act += " " + minutes + getString(R.string.minute_abbr);
            tvActiveGoals.setText(act);
        }
    }

    /**
     * Draws the four figures and sleep from either the stored or the live data. The catch below
     * logs any exception and leaves the views partly updated, for example before goals has been
     * read. A goal of 0 gives Infinity (or NaN for 0 out of 0), which updateProgress places at the
     * top level.
     */
    private void updateFitnessViews() {
        if (getActivity() == null) return;
        try {
            NabuFitnessDetails bandData = fitnessDetails;

            // The live figures win only if their four-field sum is nonzero, larger than the stored
            // sum, and updated after today's start; on a past day only stored history is shown.
            if (isToday) {
                NabuFitnessDetails details = PairingManager.getInstance().getFitnessDetails();

                int newFitnessData = 0;
                if (details != null)
                    newFitnessData = details.steps + details.distanceWalked + details.calories + details.activeMinutes;
                int oldFitnessData = fitnessDetails.steps + fitnessDetails.distanceWalked + fitnessDetails.calories + fitnessDetails.activeMinutes;

                if (newFitnessData != 0 && newFitnessData > oldFitnessData &&
                        PairingManager.getInstance().getLastUpdateMillis() > DateTimeUtils.getTodayStart(getActivity())) {
                    bandData = details;
                }
            }

            tvSteps.setText(numberFormat.format(bandData.steps));
            // Example: 6500 steps against a goal of 10000 gives 65.0, which updateProgress places
            // at level 2.
            updateProgress(1, bandData.steps * 100d / goals.steps, sbSteps, bgSteps);

            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            if (imperial) {
                tvDistance.setText(numberFormat.format(CommonUtils.kmToMiles(bandData.distanceWalked / 1000d)));
            } else {
                tvDistance.setText(numberFormat.format(bandData.distanceWalked / 1000d));
            }
            updateProgress(2, bandData.distanceWalked * 100d / goals.distance, sbDistance, bgDistance);
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setMinimumFractionDigits(0);

            tvCalories.setText(numberFormat.format(bandData.calories));
            updateProgress(3, bandData.calories * 100d / goals.calories, sbCalories, bgCalories);

            if (bandData.activeMinutes < 60)
                tvActive.setText(bandData.activeMinutes + getString(R.string.minute_abbr));
            else {
                int hours = bandData.activeMinutes / 60;
                int minutes = bandData.activeMinutes % 60;
                String act = hours + getString(R.string.hour_abbr);
                if (minutes > 0)
                    act += " " + minutes + getString(R.string.minute_abbr);
                tvActive.setText(act);
            }
            updateProgress(4, bandData.activeMinutes * 100d / goals.activeMinutes, sbActive, bgActiveMin);

            // A negative total is clamped and shown as 0 minutes.
            if (sleepMinutes < 0)
                sleepMinutes = 0;
            if (sleepMinutes < 60)
                tvSleep.setText(sleepMinutes + getString(R.string.minute_abbr));
            else {
                int hours = sleepMinutes / 60;
                int minutes = sleepMinutes % 60;
                String act = hours + getString(R.string.hour_abbr);
                if (minutes > 0)
                    act += " " + minutes + getString(R.string.minute_abbr);
                tvSleep.setText(act);
            }
            tvSleepError.setVisibility(View.GONE);
            tvSleep.setVisibility(View.VISIBLE);
            tvSleepGoals.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshIfToday() {
        if (isToday)
            updateFitnessViews();
    }

    /**
     * The dashboard calls these three on every live page. A page whose views are not created yet
     * draws itself in onResume, so it is skipped here.
     * Device, connection or pairing state changed: everything is re-read and redrawn.
     */
    public void refreshOnReset() {
        if (getActivity() == null || getView() == null) return;
        refreshView();
    }

    /**
     * Live band data arrived during a sync: only today's page takes it.
     */
    public void refreshOnSyncStart() {
        if (getActivity() == null || getView() == null) return;
        refreshIfToday();
    }

    /**
     * A finished sync stored new history: the stored data is loaded again and the device row
     * shows the new state.
     */
    public void refreshOnDeviceSync() {
        if (getActivity() == null || getView() == null) return;
        // The device is read again because the selection may have changed since the last refresh,
        // and updateDeviceViews needs a non-null device.
        device = PairingManager.getInstance().getSelectedDevice(getActivity());
        if (device != null)
            updateDeviceViews();
        loadHistory();
    }

    /**
     * Copies only the first row into fitnessDetails; a null or empty list leaves the old figures
     * in place and triggers no redraw.
     */
    private void applyFitnessHistory(List<FitnessHistory> result) {
        if (getActivity() == null) {
            Logger.d("Live data is exist");
            return;
        }
        boolean hasHistory = false;
        if (result != null && result.size() > 0) {
            fitnessDetails.steps = result.get(0).steps;
            fitnessDetails.distanceWalked = result.get(0).distanceWalked;
            fitnessDetails.calories = result.get(0).calories;
            fitnessDetails.activeMinutes = result.get(0).activeMins;
            hasHistory = true;
        }

        if (hasHistory) {
            updateFitnessViews();
        }
    }

    /**
     * Takes the result only when there is exactly one row: good 300 + bad 60 + awake 20 gives 380
     * minutes, shown as 6 hours 20 minutes. Two or more rows leave sleepMinutes unchanged.
     */
    private void applySleepHistory(List<SleepHistory> result) {
        if (getActivity() == null) {
            Logger.d("Live data is exist");
            return;
        }
        boolean hasHistory = false;
        if (result != null && result.size() == 1) {
            sleepMinutes = result.get(0).good + result.get(0).bad;
            sleepMinutes += result.get(0).awake;
            hasHistory = true;
        }

        if (hasHistory) {
            updateFitnessViews();
        }
    }

    @OnClick(R.id.tvDate)
    public void onDateClicked() {
        if (listener != null)
            listener.onDateClick();
    }

    @OnClick(R.id.rlNoDevice)
    public void addNewDevice() {
        startActivity(new Intent(getActivity(), ActivitySelectDeviceModel.class));
    }

    /**
     * If the error banner is showing, or there is no listener, a tap on the device row acts as a
     * retry instead.
     */
    @OnClick(R.id.rlDevice)
    public void onDeviceClicked() {
        if (listener != null && rlError.getVisibility() != View.VISIBLE)
            listener.onDeviceClick();
        else
            onErrorIconClicked();
    }

    /**
     * Works from the connectivity snapshot taken by the last refreshView. With both Bluetooth and
     * the network up, it starts SyncService on a retry or when the device's address is pending.
     * Otherwise it shows the cannot-connect error and counts the failure.
     */
    @OnClick(R.id.imgServerStatus)
    public void onSyncBtnClicked() {
        if (bluetoothEnabled && networkConnected) {

            if (retryRequested) {
                Logger.d("Sync: Start Sync Service from Frgment Summary Receiver");
                getActivity().startService(new Intent(getActivity(), SyncService.class));

            } else if (PairingManager.getInstance().getPendingAddresses().contains(device.address)) {
                getActivity().startService(new Intent(getActivity(), SyncService.class));
                Logger.d("Sync: Start Sync Service from Frgment Summary Receiver");

            } else {
                rlError.setVisibility(View.VISIBLE);
                tvError.setText(getString(R.string.connot_connect_to_nabu));
                errorCount++;
                // Taps one and two still start the service; the third shows the restart prompt,
                // and the failure count is reset only when the prompt is closed, or on the next
                // resume or a syncing or connected state.
                if (errorCount > 2) {
                    dismissDialog();
                    dialog = DialogHelper.showMessageWithListener(getActivity(), R.string.restart_ble_request, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorCount = 0;
                        }
                    });
                } else {
                    getActivity().startService(new Intent(getActivity(), SyncService.class));
                }
            }
        } else if (!bluetoothEnabled) {
            // A normal tap only shows the Bluetooth-off message; a retry from the error icon
            // clears the flag and asks for Bluetooth instead.
            if (!retryRequested) {
                rlError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.blue_tooth_is_off);
            } else {
                retryRequested = false;
                DialogHelper.showPermissionRequest(getActivity(), null);
            }
        } else if (!networkConnected) {
            if (!retryRequested) {
                rlError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.no_network_connection_dashboard);
            } else {
                rlError.setVisibility(View.GONE);
                retryRequested = false;
            }
            // This runnable goes on the fragment's handler, so onPause removes it if the page is
            // left within three seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Start a sync only if none is running and the last one is older than 70 seconds
                    if(!NabuPrefs.getBoolean2(getActivity(), "SYNC_IN_PROGRESS") &&
                            device.lastSyncDate < System.currentTimeMillis() - 70000L) {
                        Logger.d("Sync: Start Sync Service from Frgment Summary Receiver");
                        getActivity().startService(new Intent(getActivity(), SyncService.class));
                    }
                }
            }, 3 * 1000);
        }
    }

    /**
     * Sets retryRequested before calling onSyncBtnClicked so the retry branches run; with
     * Bluetooth and the network up, the service starts at once and no failure is counted.
     */
    @OnClick(R.id.imgError)
    public void onErrorIconClicked() {
        rlError.setVisibility(View.GONE);
        imgServerStatus.setImageResource(R.drawable.error_icn_green_xhdpi);
        retryRequested = true;
        onSyncBtnClicked();
    }

    @OnClick(R.id.rlSteps)
    public void onStepsClick() {
        // Summary types 1 to 4 use the same numbering as updateProgress: steps 1, distance 2,
        // calories 3, active minutes 4.
        Intent intent = new Intent(getActivity(), ActivityFitnessSummary.class);
        intent.putExtra(ActivityFitnessSummary.EXTRA_SUMMARY_TYPE, 1);
        intent.putExtra(ActivityFitnessSummary.EXTRA_START_TIME, startTime);
        startActivity(intent);
    }

    @OnClick(R.id.rlCalories)
    public void onCaloriesClick() {
        Intent intent = new Intent(getActivity(), ActivityFitnessSummary.class);
        intent.putExtra(ActivityFitnessSummary.EXTRA_SUMMARY_TYPE, 3);
        intent.putExtra(ActivityFitnessSummary.EXTRA_START_TIME, startTime);
        startActivity(intent);
    }

    @OnClick(R.id.rlDistance)
    public void onDistanceClick() {
        Intent intent = new Intent(getActivity(), ActivityFitnessSummary.class);
        intent.putExtra(ActivityFitnessSummary.EXTRA_SUMMARY_TYPE, 2);
        intent.putExtra(ActivityFitnessSummary.EXTRA_START_TIME, startTime);
        startActivity(intent);
    }

    @OnClick(R.id.rlActiveMins)
    public void onActiveMinsClick() {
        Intent intent = new Intent(getActivity(), ActivityFitnessSummary.class);
        intent.putExtra(ActivityFitnessSummary.EXTRA_SUMMARY_TYPE, 4);
        intent.putExtra(ActivityFitnessSummary.EXTRA_START_TIME, startTime);
        startActivity(intent);
    }

    @OnClick(R.id.rlSleep)
    public void onSleepClick() {
        Intent intent = new Intent(getActivity(), ActivitySleepDetails.class);
        intent.putExtra(PrefKeys.extraStartTime, startTime);
        startActivity(intent);
    }

    /**
     * The hour, minute and second of now are copied onto the target day, but only the day fields
     * reach the output patterns. The label depends on now - date. Example: with date at
     * yesterday's start and now at 10:00 today, the gap is 34 hours, which is under 48, so the
     * label is yesterday.
     */
    private String formatDate(long date) {
        Calendar act = DateTimeUtils.getCalendar(getActivity());
        int hour = act.get(Calendar.HOUR_OF_DAY);
        int mins = act.get(Calendar.MINUTE);
        int secs = act.get(Calendar.SECOND);

        long now = DateTimeUtils.getCalendar(getActivity()).getTimeInMillis();
        act.setTimeInMillis(date);
        act.set(Calendar.HOUR_OF_DAY, hour);
        act.set(Calendar.MINUTE, mins);
        act.set(Calendar.SECOND, secs);

        String result;

        // A date at or after now gives a gap of zero or less and is also labelled today.
        if (now - date < 86400000L) {
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            result = getString(R.string.today) + ", " + format.format(act.getTime());
        } else if (now - date < 172800000L) {
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            result = getString(R.string.yesterday) + ", " + format.format(act.getTime());
        } else {
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd");
            result = format.format(act.getTime());
        }

        return result;
    }

    /**
     * Loads fitness and sleep history for the shown day in two async tasks, each holding only a
     * weak reference to the activity. The callbacks drop empty results and redraw through the
     * apply methods.
     */
    public void loadHistory() {
        FitnessHistoryLoadTask task = new FitnessHistoryLoadTask(new WeakReference<Context>(getActivity()), startTime,
                DateTimeUtils.endOfDay(getActivity(), startTime), new FitnessHistoryLoadTask.FitnessHistoryListener() {
            @Override
            public void onHistoryLoaded(List<FitnessHistory> results) {
                if (results != null && results.size() > 0)
                    applyFitnessHistory(results);
            }
        });
        task.execute();
        SleepLoadTask sleepTask = new SleepLoadTask(new WeakReference<Context>(getActivity()), startTime,
                DateTimeUtils.endOfDay(getActivity(), startTime), new SleepLoadTask.SleepHistoryListener() {
            @Override
            public void onSleepHistoryLoaded(List<SleepHistory> results) {
                if (results != null && results.size() > 0)
                    applySleepHistory(results);
            }
        });
        sleepTask.execute();
    }

    /**
     * Chooses a level from the percentage of goal: exactly 0 is level 0, 0 to under 50 is level 1,
     * and 50 to under 100 is level 2. Anything else, including 100 and above, negative values and
     * NaN, is level 3. The bar shows the truncated value, so 49.9 fills to 49.
     */
    private void updateProgress(int type, double val, ProgressBar progressBar, View background) {
        progressBar.setProgress((int) val);
        if (val == 0) {
            progressBar.setProgressDrawable(getResources().getDrawable(seekbarDrawables[0]));
            background.setBackgroundColor(getResources().getColor(levelColors[0]));
            switch (type) {
                case 1:
                    imgSteps.setImageResource(metricIcons[0]);
                    break;
                case 2:
                    imgDistance.setImageResource(metricIcons[4]);
                    break;
                case 3:
                    imgCalories.setImageResource(metricIcons[8]);
                    break;
                case 4:
                    imgActive.setImageResource(metricIcons[12]);
                    break;
            }
        } else if (val > 0 && val < 50) {
            progressBar.setProgressDrawable(getResources().getDrawable(seekbarDrawables[1]));
            background.setBackgroundColor(getResources().getColor(levelColors[1]));
            switch (type) {
                case 1:
                    imgSteps.setImageResource(metricIcons[1]);
                    break;
                case 2:
                    imgDistance.setImageResource(metricIcons[5]);
                    break;
                case 3:
                    imgCalories.setImageResource(metricIcons[9]);
                    break;
                case 4:
                    imgActive.setImageResource(metricIcons[13]);
                    break;
            }
        } else if (val >= 50 && val < 100) {
            progressBar.setProgressDrawable(getResources().getDrawable(seekbarDrawables[2]));
            background.setBackgroundColor(getResources().getColor(levelColors[2]));
            switch (type) {
                case 1:
                    imgSteps.setImageResource(metricIcons[2]);
                    break;
                case 2:
                    imgDistance.setImageResource(metricIcons[6]);
                    break;
                case 3:
                    imgCalories.setImageResource(metricIcons[10]);
                    break;
                case 4:
                    imgActive.setImageResource(metricIcons[14]);
                    break;
            }
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(seekbarDrawables[3]));
            background.setBackgroundColor(getResources().getColor(levelColors[3]));
            switch (type) {
                case 1:
                    imgSteps.setImageResource(metricIcons[3]);
                    break;
                case 2:
                    imgDistance.setImageResource(metricIcons[7]);
                    break;
                case 3:
                    imgCalories.setImageResource(metricIcons[11]);
                    break;
                case 4:
                    imgActive.setImageResource(metricIcons[15]);
                    break;
            }
        }
    }

    /**
     * Removes every pending callback on the fragment's handler, including the five-minute sync
     * loop and the delayed network retry. The swipe spinner's reset uses a separate Handler and is
     * not removed here.
     */
    @Override
    public void onPause() {
        swipeLayout.clearAnimation();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Implemented by the host that creates the pages, and set through newInstance.
     */
    public interface SummaryListener{
        void onDateClick();
        void onDeviceClick();
    }

    private void dismissDialog() {
        // The dialog is dismissed only while the fragment is attached and the dialog is showing; a
        // failure to dismiss is logged and ignored.
        if (getActivity() != null && dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a sync exactly as a tap on the status icon would, including the failure counting, and
     * then reposts itself five minutes later. Only onPause stops the loop.
     */
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && device != null) {
                onSyncBtnClicked();
            }
            handler.postDelayed(syncRunnable, 300000L);
        }
    };

}
