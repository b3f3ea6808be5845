/*
 * Thin helpers over Android's BluetoothGatt for connecting, closing, reading, writing and enabling
 * notifications. Read, write and notification calls only start requests; results arrive later
 * through the BluetoothGattCallback given to connect. Failures such as a service not yet
 * discovered are caught and turned into a false return instead of an exception.
 */
package com.tallavik.android.nabu.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.tallavik.android.nabu.ble.util.BleUuids;

import java.util.UUID;

public class GattHelper {

    public BluetoothGatt connect(Context context,
                                 BluetoothDevice device, boolean autoConnect,
                                 BluetoothGattCallback callback) {
        // A null context yields null instead of a connection; a null device is not checked and
        // throws.
        if (context != null) {
            return device.connectGatt(context, autoConnect, callback);
        } else {
            return null;
        }
    }

    public void close(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
    }

    public boolean readCharacteristic(BluetoothGatt gatt, UUID serviceUUID,
                                      UUID characteristicUUID) {
        try {
            if (gatt != null) {
                // getService returns null before services are discovered, and the resulting
                // NullPointerException is caught, giving false. True means only that the request
                // was issued; the value arrives later in onCharacteristicRead.
                gatt.readCharacteristic(gatt.getService(serviceUUID)
                        .getCharacteristic(characteristicUUID));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean writeCharacteristic(BluetoothGatt gatt, UUID serviceUUID,
                                       UUID characteristicUUID, byte[] value) {
        try {
            if (gatt != null) {

                BluetoothGattCharacteristic blGattCharacteristic = gatt
                        .getService(serviceUUID).getCharacteristic(
                                characteristicUUID);
                if (blGattCharacteristic != null) {
                    // The value must be set on the characteristic first, because
                    // writeCharacteristic sends whatever value the characteristic currently holds.
                    blGattCharacteristic.setValue(value);
                    gatt.writeCharacteristic(blGattCharacteristic);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public boolean setNotification(BluetoothGatt gatt, UUID uuidService,
                                   UUID characteristicUUID, byte[] notificationValue,
                                   boolean notificationEnable) {
        try {
            if (gatt != null) {
                BluetoothGattCharacteristic mNotifyCharacteristic = gatt
                        .getService(uuidService).getCharacteristic(
                                characteristicUUID);

                // This only turns on local delivery of changes; the remote device starts sending
                // once the client configuration descriptor below is written.
                gatt.setCharacteristicNotification(mNotifyCharacteristic,
                        notificationEnable);

                // When disabling, the descriptor is left unwritten, so only local delivery stops.
                // A missing descriptor throws after the local setting has already changed, and the
                // method then returns false.
                if (notificationEnable) {
                    BluetoothGattDescriptor mDescriptor = mNotifyCharacteristic
                            .getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
                    mDescriptor.setValue(notificationValue);
                    gatt.writeDescriptor(mDescriptor);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
