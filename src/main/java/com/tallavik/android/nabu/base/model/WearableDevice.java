/*
 * Describes a scanned wearable and builds one from a Bluetooth scan result. fromBluetoothDevice
 * picks the UUID and copies the address, then sets type and model from the advertised name or from
 * one field of the raw scan record, which AdStructure.parseFields splits into length-type-value
 * fields. Identity rests on the address alone, compared without case, so devices with different
 * models but the same address are equal.
 */
package com.tallavik.android.nabu.base.model;

import android.bluetooth.BluetoothDevice;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;
import java.util.UUID;

public class WearableDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    public static final UUID DEFAULT_UUID = UUID.fromString("5240263a-f97c-7f90-0e7f-6c6f4e36db1c");
    
    public String type = "01";
    public String model = "";
    public String address = "";
    public String serialNumber = "";
    public String sku = "";
    public String deviceId = "";
    public String softwareVersion = "";
    public String hardwareVersion = "";
    public long lastSyncDate = 0;
    public String pinCode = "";
    public String uuidString;

    public int connectionState = 0;

    public int mtuSize = 50;
    
    public WearableDevice(){
        uuidString = DEFAULT_UUID.toString();
    }
    
    public WearableDevice(UUID uuid){
        uuidString = uuid.toString();
    }

    @Override
    public String toString() {
        return "WearableDevice{" +
                "mType='" + type + '\'' +
                ", mModel='" + model + '\'' +
                ", mAddress='" + address + '\'' +
                ", mSerialNumber='" + serialNumber + '\'' +
                ", mSKU='" + sku + '\'' +
                ", mDeviceId='" + deviceId + '\'' +
                ", mSoftwareVersion='" + softwareVersion + '\'' +
                ", mHardwareVersion='" + hardwareVersion + '\'' +
                ", mLastSyncDate=" + lastSyncDate +
                ", mConnectionState=" + connectionState +
                ", mPinCode=" + pinCode +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof WearableDevice) {
            WearableDevice device = (WearableDevice) obj;
            // The comparison ignores case, and so does hashCode.
            return address.equalsIgnoreCase(device.address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return address.toUpperCase(Locale.ROOT).hashCode();
    }

    /**
     * Parses the stored string on every call; UUID.fromString throws IllegalArgumentException if
     * uuidString holds non-UUID text.
     */
    public UUID getUuid(){
        return UUID.fromString(uuidString);
    }
    
    public static WearableDevice fromBluetoothDevice(BluetoothDevice device, UUID uuid, byte[] scan_record) {
        WearableDevice dev = null;
        if (uuid != null) {
            dev = new WearableDevice(uuid);
        } else {
            dev = new WearableDevice();
        }

        dev.address = device.getAddress();
        // This branch applies only when the caller passed SERVICE_UUID and the name starts with
        // NabuX. It never reads scan_record, so scan_record may be null here, but not in the else
        // branch, where parseFields reads its length.
        if (WearableDevice.SERVICE_UUID.equals(uuid) && device.getName() != null && device.getName().startsWith("NabuX")) {
            dev.model = "02"; // NabuX
            dev.type = "01";
        } else {
            Map<Integer, AdStructure> adStructureMap = AdStructure.parseFields(scan_record);
            // A record that yields no fields makes the method return null rather than a device
            // with the default type and model.
            if (adStructureMap.size() > 0) {

                // Key -1 comes from a type byte of 0xFF, because parseFields stores the signed
                // byte. If that key is missing, or its uppercase hex data starts with none of the
                // prefixes below, the device keeps type "01" and an empty model.
                AdStructure adStructure = adStructureMap.get((-1));

                if (adStructure != null) {
                    if (ByteUtils.toHexString(adStructure.getData()).startsWith("0103")) {
                        dev.type = "01";
                        dev.model = "03";
                    } else if (ByteUtils.toHexString(adStructure.getData()).startsWith("0102")) {
                        dev.type = "01";
                        dev.model = "02";
                    } else if (ByteUtils.toHexString(adStructure.getData()).startsWith("0204")) {
                        dev.type = "02";
                        dev.model = "04";
                    }
                }
            } else {
                dev = null;
            }
        }
        return dev;
    }

    public static class AdStructure {
        byte[] data = null;

        public AdStructure(int length, int type, byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Splits an advertisement record into its fields, keyed by field type
         */
        public static Map<Integer, AdStructure> parseFields(byte[] data) {
            int idx = 0;
            Map<Integer, AdStructure> map = new HashMap<>();
            while(idx < data.length) {
                // The length byte counts the type byte plus the value. For example, 03 FF 01 03
                // yields key -1 with value {01, 03} and moves idx from 1 to 4. A zero length, a
                // length that runs past the end, or a zero type ends parsing, and a repeated type
                // overwrites the earlier entry.
                int length = data[idx++] & 0xFF;
                if (length == 0 || length > data.length - idx) break;

                int type =  data[idx];
                if (type == 0) break;

                byte[] d = Arrays.copyOfRange(data, idx+1, idx+length);

                map.put(type, new AdStructure(length, type, d));
                idx += length;
            }
            return map;
        }
    }

}
