/*
 * Shows and edits the user's profile settings: push notifications, automatic or manual time zone,
 * automatic or manual country, and length and weight units. Every change is reported to the
 * hosting activity through SettingsListener. After the views are bound, onActivityCreated loads
 * the time zone list and string arrays and asks the host to refresh; bindUserData is the entry
 * point that fills the views and clears isLoading. Each later switch toggle or dialog choice
 * updates the local fields and views, then calls saveSettings. saveSettings hands the full current
 * state to the listener and, when the time zone differs from the stored one, starts the report
 * service and device sync requests.
 */
package com.tallavik.android.nabuutility.views.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.base.util.PrefKeys;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.tape.ble.BleCommandSender;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class F_ProfileSettings extends Fragment {
    @Bind(R.id.swPushNotifications)
    SwitchCompat swPushNotifications;

    @Bind(R.id.swAutoTimeZone)
    SwitchCompat swAutoTimeZone;

    @Bind(R.id.swAutoLocation)
    SwitchCompat swAutoLocation;

    @Bind(R.id.rlSetTimeZone)
    RelativeLayout rlSetTimeZone;

    @Bind(R.id.rlSetLocation)
    RelativeLayout rlSetLocation;

    @Bind(R.id.rlLengthUnits)
    RelativeLayout rlLengthUnits;

    @Bind(R.id.rlWeightUnits)
    RelativeLayout rlWeightUnits;

    @Bind(R.id.tvWeightUnitStatus)
    TextView tvWeightUnitStatus;

    @Bind(R.id.tvLengthUnitStatus)
    TextView tvLengthUnitStatus;

    @Bind(R.id.tvSetLocationStatus)
    TextView tvSetLocationStatus;

    @Bind(R.id.tvSetLocation)
    TextView tvSetLocation;

    @Bind(R.id.tvSetTimeZoneStatus)
    TextView tvTimeZoneStatus;

    @Bind(R.id.tvSetTimeZone)
    TextView tvSetTimeZone;
    @Bind(R.id.tvPushNotification)
    TextView tvPushNotification;
    @Bind(R.id.tvPushNotificationStatus)
    TextView tvPushNotificationStatus;

    /**
     * Display names for the two unit choices, read from the fitness_unit array; the dialogs
     * preselect index 0 for imperial and 1 for metric.
     */
    String[] fitnessUnitNames;
    /**
     * Both units start as Imperial until bindUserData copies them from the user data.
     */
    FitnessUnit weightUnit = FitnessUnit.Imperial;
    FitnessUnit lengthUnit = FitnessUnit.Imperial;

    /**
     * Positions into timeZoneList and countries, used to preselect dialog rows; -1 after a failed
     * lookup means no row is preselected.
     */
    int timeZoneIndex = 0;
    int countryIndex = 0;
    /**
     * country and timeZone are the values passed to onSettingsChanged; they start as the device
     * country and default zone and are overwritten by bindUserData and the handlers.
     */
    String country;
    TimeZone timeZone;

    String[] countries;

    /**
     * Each entry is read through the "id" key, a TimeZone id, and the "name" key, its display
     * name.
     */
    List<HashMap<String, Object>> timeZoneList;

    private SettingsListener listener;


    /**
     * Stays true until bindUserData finishes, so the checked-change handlers return early while
     * stored values are put into the switches and nothing is saved back. It is never set to true
     * again, so a later bindUserData that changes a switch runs that handler and saves.
     */
    boolean isLoading = true;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SettingsListener, otherwise this cast throws
        // ClassCastException on attach.
        listener = (SettingsListener) activity;
    }

    /**
     * Detaches the activity from the fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;

    }

    @Override
    public void onPause() {
        // When the userDataChangedKey flag is set, leaving the screen starts UserProfileService;
        // the flag is not cleared here.
        if(NabuPrefs.getBoolean2(getActivity(),PrefKeys.userDataChangedKey))
        {
            Intent intent=new Intent(getActivity(), UserProfileService.class);
            getActivity().startService(intent);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_profile_settings, container, false);
        // Fills the @Bind fields and attaches the handler listeners through
        // F_ProfileSettings$$ViewBinder; every later view access depends on this step.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindUserData and the dialogs read timeZoneList and countries, so these are loaded before
        // refreshSettings is requested.
        timeZoneList = DateTimeUtils.getTimeZones(getActivity());
        timeZone = TimeZone.getDefault();

        country = AppUtils.getDeviceCountry(getActivity());

        countries = getResources().getStringArray(R.array.countries);
        fitnessUnitNames = getResources().getStringArray(R.array.fitness_unit);

        if (listener != null) {
            // The host fills the settings from its user data.
            listener.refreshSettings();
        }
    }

    @OnClick(R.id.rlSetLocation)
    public void setLocation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The label, country and index all follow the chosen row; saveSettings reads only country,
        // so setting countryIndex after it does not change what is sent.
        builder.setSingleChoiceItems(countries, countryIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvSetLocationStatus.setText(countries[which]);
                country = countries[which];
                Logger.e("#Save","Save");
                saveSettings();
                countryIndex = which;
            }
        });
        builder.show();
    }

    @OnClick(R.id.rlLengthUnits)
    public void setLengthUnits() {
        // Maps the current unit to a row of fitnessUnitNames, with imperial taken to be listed
        // first.
        int selectedIndex = lengthUnit == FitnessUnit.Imperial ? 0 : 1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setSingleChoiceItems(fitnessUnitNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvLengthUnitStatus.setText(fitnessUnitNames[which]);
                // The choice is mapped back by comparing its label with R.string.imperial, and any
                // other label becomes Metric; with an imperial-first array, picking row 1 gives
                // Metric.
                lengthUnit = fitnessUnitNames[which].equals(getString(R.string.imperial)) ? FitnessUnit.Imperial : FitnessUnit.Metric;
                Logger.e("#Save","Save");
               saveSettings();
            }
        });
        builder.show();
    }

    @OnClick(R.id.rlWeightUnits)
    public void setWeightUnits() {
        // Same selection logic as setLengthUnits, applied to weightUnit and its status label.
        int selectedIndex = weightUnit == FitnessUnit.Imperial ? 0 : 1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setSingleChoiceItems(fitnessUnitNames, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tvWeightUnitStatus.setText(fitnessUnitNames[which]);
                weightUnit = fitnessUnitNames[which].equals(getString(R.string.imperial)) ? FitnessUnit.Imperial : FitnessUnit.Metric;
                Logger.e("#Save","Save");
                saveSettings();
            }
        });
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @OnClick(R.id.rlSetTimeZone)
    public void setTimeZone() {
        // Builds one label per entry as "(offset) name", the same format bindUserData and
        // onAutoTimeZone use for the status text, so the shown status matches a dialog row.
        final String[] labels = new String[timeZoneList.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format("(%s) %s",
                    DateTimeUtils.getGmtOffset(timeZoneList.get(i).get("id").toString()),
                    timeZoneList.get(i).get("name"));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setSingleChoiceItems(labels, timeZoneIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                tvTimeZoneStatus.setText(labels[i]);
                // The index i addresses both labels and timeZoneList, so the saved id comes from
                // the same entry whose label was shown.
                String timeZoneId = (String) timeZoneList.get(i).get("id");
                timeZone = TimeZone.getTimeZone(timeZoneId);
                timeZoneIndex = i;
                Logger.e("#Save","Save");
                saveSettings();
            }
        });
        builder.show();
    }

    public void bindUserData(UserDataV7 data) {
        // Returns without changes when there is no data or the fragment is not attached, since
        // getString and getActivity need an attached fragment.
        if (data == null || !isAdded())
            return;
        if(data.GetWeightFitnessUnit()==FitnessUnit.Imperial)
        {
            tvWeightUnitStatus.setText(getString(R.string.imperial));
        }else{
            tvWeightUnitStatus.setText(getString(R.string.metric));
        }

        if(data.GetHeightFitnessUnit()==FitnessUnit.Imperial)
        {
            tvLengthUnitStatus.setText(getString(R.string.imperial));
        }else{
            tvLengthUnitStatus.setText(getString(R.string.metric));
        }
        // With auto location on, the device country replaces the country in the passed data object
        // itself, before that country is looked up in countries.
        if (data.IsAutoLocationEnabled()) {
            data.SetCountry(AppUtils.getDeviceCountry(getActivity()));
        }

        weightUnit = data.GetWeightFitnessUnit();
        lengthUnit = data.GetHeightFitnessUnit();
        // indexOfString gives -1 for a country not in the array, which leaves country and its
        // label unchanged further down.
        countryIndex = indexOfString(countries, data.GetCountry());
        timeZoneIndex = findTimeZoneIndex(data.GetTimezone());
        // These setChecked calls can fire the switch listeners, which return early because
        // isLoading is still true at this point.
        swPushNotifications.setChecked(data.IsPushNotificationEnabled());
        swAutoLocation.setChecked(data.IsAutoLocationEnabled());
        swAutoTimeZone.setChecked(data.IsAutoTimezoneEnabled());
        updateTimeZoneViews(data.IsAutoTimezoneEnabled());
        updateLocationViews(data.IsAutoLocationEnabled());
        updatePushNotifications(data.IsPushNotificationEnabled());

        // On a match the listed zone replaces timeZone; with no match timeZone keeps its earlier
        // value while the label shows "-".
        if (timeZoneIndex >= 0) {
            timeZone = TimeZone.getTimeZone((String)timeZoneList.get(timeZoneIndex).get("id"));
            tvTimeZoneStatus.setText(String.format("(%s) %s",
                            DateTimeUtils.getGmtOffset(timeZoneList.get(timeZoneIndex).get("id").toString()),
                            timeZoneList.get(timeZoneIndex).get("name")));
        } else
            tvTimeZoneStatus.setText("-");

        if(countryIndex>=0){
            country=countries[countryIndex];
            tvSetLocationStatus.setText(countries[countryIndex]);
        }

        // From here on, switch changes count as user edits and are saved.
        isLoading = false;

    }

    /**
     * Returns the first position whose id, trimmed, equals the trimmed argument, or -1 when the
     * argument is null or empty or nothing matches; entries with empty ids are skipped. For
     * example " UTC " matches an entry whose id is "UTC".
     */
    private int findTimeZoneIndex(String timezone) {

        if(TextUtils.isEmpty(timezone) ){
            return -1;
        }else {
            for (int i = 0; i < timeZoneList.size(); i++) {
                String id = (String) timeZoneList.get(i).get("id");
                if (!TextUtils.isEmpty(id)) {
                    if (TextUtils.equals(id.trim(), timezone.trim()))
                        return i;
                }
            }

        }
        return -1;
    }
    /**
     * onSettingsChanged receives the whole settings state on each call, not just the field that
     * changed.
     */
    public interface SettingsListener {
        void onSettingsChanged(boolean isPushNotificationEnabled, boolean isAutoTimezoneEnabled, String timeZoneId, boolean isAutoLocationEnabled, String country, FitnessUnit lengthUnit, FitnessUnit weightUnit);

        void refreshSettings();
    }


    public void saveSettings() {

        Log.e("#Save","Save Data");
        boolean isTimezoneChanged = false;
        try {
            // The stored time zone is compared before the listener is notified, so the flag
            // reflects the data as it stood before this save; any exception here is caught and
            // leaves the flag false.
            UserDataV7 data = PairingManager.getInstance().getUserData(getActivity());
            if(data!=null && timeZone!=null)
            {
                if(!TextUtils.equals(data.GetTimezone(), timeZone.getID())){
                    isTimezoneChanged=true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        listener.onSettingsChanged( swPushNotifications.isChecked(),swAutoTimeZone.isChecked(), timeZone.getID(), swAutoLocation.isChecked(), country, lengthUnit, weightUnit);
        if (isTimezoneChanged) {
            // On a time zone change this sets IS_TIME_ZONE_CHANGED and starts
            // TimeZoneChangedReportService. It then sends a sync request only to paired devices
            // whose address is among the pending addresses, and catches and prints errors from
            // that step.
            NabuPrefs.setBoolean(getActivity(), "IS_TIME_ZONE_CHANGED", true);
            Intent intent =new Intent(getActivity(), TimeZoneChangedReportService.class);
            getActivity().startService(intent);
            try {
                List<WearableDevice> devices = PairingManager.getInstance().getPairedDevices(getActivity());
                if (devices != null && devices.size() > 0) {
                    BleCommandSender bleCommandSender = BleCommandSender.getInstance();
                    for (WearableDevice device : devices) {
                        if(PairingManager.getInstance().getPendingAddresses().contains(device.address)){
                            bleCommandSender.sendSyncRequest(getActivity(), device.address);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    private int indexOfString(String[] stringArray, String string) {
        // Linear search by equals; returns -1 when the string is not in the array.
        return Arrays.asList(stringArray).indexOf(string);
    }

    @OnCheckedChanged(R.id.swPushNotifications)
    public void onPushNotification(boolean isEnabled) {
        if (isLoading)
            return;

        updatePushNotifications(isEnabled);
        Logger.e("#Save","Save");
        saveSettings();
    }

    private void updatePushNotifications(boolean isEnabled) {
    }

    @OnCheckedChanged(R.id.swAutoLocation)
    public void onAutoLocation(boolean checked) {
        if (isLoading)
            return;

        // Turning auto location on takes the device country, and countryIndex becomes -1 if that
        // country is not listed; turning it off keeps the last country.
        updateLocationViews(checked);
        if (checked) {
            country = AppUtils.getDeviceCountry(getActivity());
            tvSetLocationStatus.setText(country);
            countryIndex = indexOfString(countries, country);
        }
        Logger.e("#Save","Save");
        saveSettings();

    }

    /**
     * Auto mode greys both labels and disables the row so the manual dialog cannot be opened;
     * manual mode restores the normal colors.
     */
    private void updateLocationViews(boolean checked) {
        if (checked) {
            tvSetLocationStatus.setTextColor(getResources().getColor(R.color.text_disabled));
            tvSetLocation.setTextColor(getResources().getColor(R.color.text_disabled));
        } else {
            tvSetLocationStatus.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvSetLocation.setTextColor(getResources().getColor(R.color.text_dark_gray));
        }
        rlSetLocation.setEnabled(!checked);
    }

    @OnCheckedChanged(R.id.swAutoTimeZone)
    public void onAutoTimeZone(boolean checked) {
        if (isLoading)
            return;

        updateTimeZoneViews(checked);
        if (checked) {
            // Auto time zone takes the device default; if it is not in timeZoneList the label
            // shows "-", but its id is still what gets saved.
            timeZone = TimeZone.getDefault();
            timeZoneIndex = findTimeZoneIndex(timeZone.getID());
            if (timeZoneIndex >= 0)
                tvTimeZoneStatus.setText(String.format("(%s) %s",
                        DateTimeUtils.getGmtOffset(timeZoneList.get(timeZoneIndex).get("id").toString()),
                        timeZoneList.get(timeZoneIndex).get("name")));
            else
                tvTimeZoneStatus.setText("-");
        }
        Logger.e("#Save","Save");
        saveSettings();
    }

    /**
     * Same pattern as updateLocationViews, applied to the time zone row and its labels.
     */
    private void updateTimeZoneViews(boolean checked) {
        if (checked) {
            tvSetTimeZone.setTextColor(getResources().getColor(R.color.text_disabled));
            tvTimeZoneStatus.setTextColor(getResources().getColor(R.color.text_disabled));
        } else {
            tvTimeZoneStatus.setTextColor(getResources().getColor(R.color.text_dark_gray2));
            tvSetTimeZone.setTextColor(getResources().getColor(R.color.text_dark_gray));
        }
        rlSetTimeZone.setEnabled(!checked);
    }
}
