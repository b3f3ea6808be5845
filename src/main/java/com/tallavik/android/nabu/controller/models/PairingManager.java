/*
 * Keeps the process-wide state of paired wearables in a lazily created singleton. That state
 * includes the cached device list, the selected device key, user data, goals, the latest fitness
 * details and two sets of addresses. Reads fill caches on demand: user data, goals and the
 * selected key come from UserPrefs, and devices come from AvroStore. Each change to the device
 * list rewrites the whole stored table by truncating it and saving the full list.
 */
package com.tallavik.android.nabu.controller.models;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.models.Goals;
import com.tallavik.android.nabu.base.db.AvroStore;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.controller.utils.DateTimeUtils;
import com.tallavik.android.nabu.controller.utils.UserPrefs;
import com.tallavik.synapsesdk.UserDataV7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PairingManager {
    /**
     * Created once under the class lock in getInstance; other methods read and write fields
     * without any locking.
     */
    private static PairingManager instance;
    private String selectedKey = "";
    /**
     * An empty list counts as not loaded, so getPairedDevices goes back to the store each time
     * while no devices are paired.
     */
    private List<WearableDevice> pairedDevices = new ArrayList<>(2);
    private NabuFitnessDetails fitnessDetails = null;
    private UserDataV7 userData;
    private Goals goals;
    private long lastUpdateMillis = 0;
    private HashSet<String> pendingAddresses = new HashSet<>();
    private HashSet<String> connectedAddresses = new HashSet<>();

    /**
     * The lock covers only creation, so two threads cannot both construct an instance.
     */
    public static PairingManager getInstance() {
        synchronized (PairingManager.class) {
            if (instance == null) {
                instance = new PairingManager();
            }
        }
        return instance;
    }

    /**
     * Searches with a probe that carries only the address, so a match depends on WearableDevice
     * equality treating that address as the identity. An empty or null address returns null
     * without reading the list.
     */
    public WearableDevice findDeviceByAddress(Context context, String address) {
        WearableDevice device = null;
        if (!TextUtils.isEmpty(address)) {
            WearableDevice tmp = new WearableDevice();
            tmp.address = address;
            List<WearableDevice> list = getPairedDevices(context);
            if (list != null && list.contains(tmp)) {
                device = list.get(list.indexOf(tmp));
            }
        }
        return device;
    }

    /**
     * Cached after the first load; if the load returns null, the next call loads again.
     */
    public UserDataV7 getUserData(Context context) {
        if (userData == null) {
            userData = UserPrefs.loadUserData(context);
        }
        return userData;
    }

    /**
     * Null clears both the cached value and the stored prefs, so getUserData reloads from the
     * cleared prefs afterwards.
     */
    public void setUserData(Context context, UserDataV7 userData) {
        if (userData != null) {
            this.userData = userData;
            UserPrefs.saveUserData(context, userData);
        } else {
            this.userData = null;
            UserPrefs.clearUserData(context);
        }
    }

    public Goals getGoals(Context context) {
        if (goals == null) {
            goals = UserPrefs.getGoals(context);
        }
        return goals;
    }

    public void setGoals(Context context, Goals goals) {
        // Null is replaced by a new Goals, so the cached and saved goals are never null after this
        // call.
        this.goals = goals == null ? new Goals() : goals;
        UserPrefs.saveGoals(context, this.goals);
    }

    public NabuFitnessDetails getFitnessDetails() {
        return fitnessDetails;
    }

    public void setFitnessDetails(Context context, NabuFitnessDetails fitnessDetails) {
        // Records when the details were stored, using the calendar from DateTimeUtils, together
        // with the new details.
        lastUpdateMillis = DateTimeUtils.getCalendar(context).getTimeInMillis();
        this.fitnessDetails = fitnessDetails;
    }

    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    /**
     * Matches on deviceId, not on address. The getSelectedKey call also loads selectedKey from
     * prefs if it is empty, so the comparison below sees the loaded key.
     */
    public WearableDevice getSelectedDevice(Context context) {
        if (!TextUtils.isEmpty(getSelectedKey(context))) {
            for (WearableDevice item : getPairedDevices(context)) {
                if (!TextUtils.isEmpty(item.deviceId) && item.deviceId.equals(selectedKey)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean hasSelectedDevice(Context context) {
        if (!TextUtils.isEmpty(getSelectedKey(context))) {
            for (WearableDevice item : getPairedDevices(context)) {
                if (!TextUtils.isEmpty(item.deviceId) && item.deviceId.equals(selectedKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void selectDevice(Context context, WearableDevice device) {
        if (device != null && !TextUtils.isEmpty(device.deviceId)) {
            setSelectedKey(context, device.deviceId);
            addDevice(context, device);
        }
    }

    /**
     * Updates the singleton's field and the stored current user together, so later calls to
     * getSelectedKey do not reload a stale key.
     */
    public void setSelectedKey(Context context, String key) {
        instance.selectedKey = key;
        UserPrefs.setCurrentUser(context, key);
    }

    /**
     * Saves the device returned by getSelectedDevice to the store; that device is null when there
     * is no selection.
     */
    public void removeSelectedDevice(Context context) {
        AvroStore.getInstance(context).save(getSelectedDevice(context));
    }

    public String getSelectedAddress(Context context) {
        WearableDevice device = getSelectedDevice(context);
        return (device != null) ? device.address : "";
    }

    public String getSelectedName(Context context) {
        WearableDevice device = getSelectedDevice(context);
        return (device != null && !TextUtils.isEmpty(device.serialNumber)) ? device.serialNumber : "";
    }

    public String getSelectedModel(Context context) {
        WearableDevice device = getSelectedDevice(context);
        return (device != null && !TextUtils.isEmpty(device.model)) ? device.model : "";
    }

    /**
     * Reloads from prefs whenever the cached key is empty, including right after it was set to "".
     */
    public String getSelectedKey(Context context) {
        if (TextUtils.isEmpty(selectedKey)) {
            selectedKey = UserPrefs.getCurrentUser(context);
        }
        return selectedKey;
    }

    /**
     * Removes every entry whose address equals the given one. The first remaining device then
     * becomes the selection, or none if the list is empty, and the store is rewritten from the
     * list.
     */
    public void removeDevice(Context context, WearableDevice device) {
        if (getPairedDevices(context) != null) {
            Iterator<WearableDevice> iterator = pairedDevices.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().address.equals(device.address)) {
                    iterator.remove();
                }
            }

            if (pairedDevices.size() > 0) {
                setSelectedKey(context, pairedDevices.get(0).deviceId);
            } else {
                setSelectedKey(context, "");
            }

            AvroStore.getInstance(context).truncate(new WearableDevice());
            AvroStore.getInstance(context).saveAll(pairedDevices);
        }
    }

    public List<WearableDevice> getPairedDevices(Context context) {
        // A null list, as left by clearAll, or an empty one triggers a store load that replaces
        // the cached list.
        if (pairedDevices == null || pairedDevices.size() == 0) {
            loadPairedDevices(context);
        }
        return pairedDevices;
    }

    /**
     * Keeps the given list itself, so later edits by the caller change the cache.
     */
    public void setPairedDevices(List<WearableDevice> pairedDevices) {
        this.pairedDevices = pairedDevices;
    }

    /**
     * The addresses of the paired devices, in list order.
     */
    public List<String> getPairedAddresses(Context context) {
        List<String> addresses = new ArrayList<>();
        for (WearableDevice item : getPairedDevices(context)) {
            addresses.add(item.address);
        }
        return addresses;
    }

    /**
     * The device ids (keys) of the paired devices, in list order.
     */
    public List<String> getDeviceIds(Context context) {
        List<String> deviceIds = new ArrayList<>();
        for (WearableDevice item : getPairedDevices(context)) {
            deviceIds.add(item.deviceId);
        }
        return deviceIds;
    }

    /**
     * Removes each of the given devices. The list is copied first, so it may be the paired list
     * itself.
     */
    public void removeDevices(Context context, List<WearableDevice> devices) {
        for (WearableDevice device : new ArrayList<>(devices)) {
            removeDevice(context, device);
        }
    }

    /**
     * Returns the live shared set, so callers change the manager's state directly.
     */
    public HashSet<String> getPendingAddresses() {
        if (pendingAddresses == null) {
            pendingAddresses = new HashSet<>();
        }
        return pendingAddresses;
    }

    public HashSet<String> getConnectedAddresses() {
        if (connectedAddresses == null) {
            connectedAddresses = new HashSet<>();
        }
        return connectedAddresses;
    }

    public String getKeyByAddress(Context context, String address) {
        try {
            WearableDevice tmp = new WearableDevice();
            tmp.address = address;
            // Reloads from the store before searching, unlike the other lookups. Any failure, or a
            // match without a deviceId, returns "".
            loadPairedDevices(context);
            List<WearableDevice> list = PairingManager.getInstance().getPairedDevices(context);
            if (list.contains(tmp)) {
                WearableDevice item = list.get(list.indexOf(tmp));
                if (!TextUtils.isEmpty(item.deviceId)) {
                    return item.deviceId;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns serialNumber as stored, which may be null or empty.
     */
    public String getNameByKey(Context context, String key) {
        try {
            for (WearableDevice item : PairingManager.getInstance().getPairedDevices(context)) {
                if (TextUtils.equals(item.deviceId, key)) {
                    return item.serialNumber;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public String getModelByKey(Context context, String key) {
        try {
            for (WearableDevice item : PairingManager.getInstance().getPairedDevices(context)) {
                if (TextUtils.equals(item.deviceId, key)) {
                    return item.model;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public String getAddressByKey(Context context, String key) {
        try {
            for (WearableDevice item : PairingManager.getInstance().getPairedDevices(context)) {
                if (TextUtils.equals(item.deviceId, key)) {
                    return item.address;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void loadPairedDevices(Context context) {
        ArrayList<WearableDevice> list = AvroStore.getInstance(context).load(new WearableDevice());
        PairingManager.getInstance().setPairedDevices(list);
    }

    /**
     * The stored table is cleared first, so the list saved here becomes the entire stored
     * contents.
     */
    public void savePairedDevices(Context context) {
        AvroStore store = AvroStore.getInstance(context);
        store.truncate(new WearableDevice());
        store.saveAll(PairingManager.getInstance().getPairedDevices(context));
    }

    /**
     * Clears stored devices, user data and goals, which are reset to a new Goals. It empties the
     * selection, fitness details and pending addresses, and sets the list to null so the next read
     * reloads it; connectedAddresses is left as it is.
     */
    public void clearAll(Context context) {
        AvroStore.getInstance(context).truncate(new WearableDevice());

        setUserData(context, null);
        setGoals(context, null);

        pairedDevices = null;
        setSelectedKey(context, "");
        fitnessDetails = null;
        lastUpdateMillis = 0;
        pendingAddresses.clear();
    }

    /**
     * Reloads from the store, drops an equal entry if one exists and appends the new one, so
     * re-adding a device moves it to the end with fresh data. The list is then saved; devices
     * without an address are ignored.
     */
    public void addDevice(Context context, WearableDevice device) {
        Logger.e("Adding Pair Device " + (device != null ? device.deviceId : null));
        if (device != null && !TextUtils.isEmpty(device.address)) {
            loadPairedDevices(context);
            if (getPairedDevices(context).contains(device)) {
                getPairedDevices(context).remove(device);
            }
            getPairedDevices(context).add(device);
            savePairedDevices(context);
        }
    }
}
