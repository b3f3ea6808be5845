/*
 * Runs a started Android service that holds at most one BLE GATT connection, turns intent commands
 * into GATT operations, and reports results as events on an event bus. onStartCommand reads the
 * EXTRA_ADDRESS and WORK extras and either schedules a connect or disconnect, or, when a
 * connection exists, schedules a delayed read, write or notification setup on the characteristic
 * named by EXTRA_UUID. The GATT callback routes each result to a handler method, which wraps it in
 * an event and publishes it on the main looper after 100 ms. The gatt field is shared by all these
 * paths: connect sets it, and disconnects and some error statuses clear it. A CONNECT command
 * should come first so that deviceUuid holds the service UUID that later reads and writes use.
 */
package com.tallavik.android.nabu.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.ble.EventBusWrapper;
import com.tallavik.android.nabu.ble.event.CharacteristicChangedEvent;
import com.tallavik.android.nabu.ble.event.CharacteristicReadEvent;
import com.tallavik.android.nabu.ble.event.CharacteristicWriteEvent;
import com.tallavik.android.nabu.ble.event.DescriptorWriteEvent;
import com.tallavik.android.nabu.ble.event.DiscoveryServiceEvent;
import com.tallavik.android.nabu.ble.event.EmptyEvent;
import com.tallavik.android.nabu.ble.event.GattConnectionStateChangedEvent;
import com.tallavik.android.nabu.ble.event.ServicesDiscoveredEvent;
import com.tallavik.android.nabu.ble.event.ValueHolder;
import com.tallavik.android.nabu.ble.gatt.GattHelper;
import com.tallavik.android.nabu.ble.util.BleUuids;

import java.lang.reflect.Method;
import java.util.UUID;

public class NewGattService extends Service {

    /**
     * Gates all Logger output; when false, only printStackTrace calls produce any output.
     */
    boolean debugEnabled = false;
    GattHelper gattManager = new GattHelper();
    /**
     * Current connection, or null when there is none; connectDevice replaces it, and
     * disconnectDevice, disconnect callbacks and handleGattError clear it. While it is null, read,
     * write and notify commands are dropped and an EmptyEvent is posted.
     */
    BluetoothGatt gatt = null;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Service UUID taken from the CONNECT command's EXTRA_UUID; it is the service used for every
     * non-battery read, write and notification request.
     */
    UUID deviceUuid = null;
    public EventBusWrapper eventBus = EventBusWrapper.getInstance();
    /**
     * Main-looper handler for all delayed work, so connects, GATT operations and event publishing
     * run on the main thread rather than on the thread that delivers GATT callbacks.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribes this instance to the bus for the lifetime of the service; onDestroy
        // unregisters it.
        eventBus.register(this);

    }

    @Override
    public void onDestroy() {

        // Drops pending connects, operations and event posts first, so none of them runs after the
        // connection is closed.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        gattManager.close(gatt);

        try {
            // Wrapped so that a failure to unregister cannot stop super.onDestroy from running.
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // A null extras bundle turns the call into a no-op that still returns
            // START_NOT_STICKY.
            Bundle extra = intent.getExtras();
            if (extra != null) {
                final String address = extra.getString("EXTRA_ADDRESS");

                // The checks run in order: if Bluetooth is off or the address is empty, the
                // service stops before any WORK value is examined.
                if (!bluetoothAdapter.isEnabled()) {
                    if (debugEnabled)
                        Logger.e("Bluetooth is off");
                    stopSelf();
                } else if (TextUtils.isEmpty(address)) {
                    if (debugEnabled)
                        Logger.e("Address is null");
                    stopSelf();
                } else if (extra.getString("WORK").equals("EXTRA_WORK_CLOSE")) {
                    if (debugEnabled)
                        Logger.e("Disconnect command received : " + address);
                    disconnectDevice(address);

                }  else if (extra.getString("WORK").equals("EXTRA_WORK_CONNECT")) {
                    // For CONNECT, EXTRA_UUID is the service UUID; it is stored for later
                    // operations before the connect is scheduled.
                    deviceUuid = (UUID) extra.getSerializable("EXTRA_UUID");
                    connectDevice(address);
                }
                else if (extra.containsKey("EXTRA_UUID")) {

                    // Any other command that carries EXTRA_UUID is a characteristic operation and
                    // needs an existing connection; without one, only an EmptyEvent is posted.
                    if (gatt != null) {
                        // Here EXTRA_UUID names the characteristic, not the service.
                        final UUID uuid = (UUID) extra.getSerializable("EXTRA_UUID");

                        if (handler == null)
                            handler = new Handler(Looper.getMainLooper());

                        try {
                            if (extra.getString("WORK").equals("EXTRA_WORK_READ")) {
                                // Each operation runs 100 ms later on the main handler. If
                                // GattHelper returns false, the whole service stops, and onDestroy
                                // then also closes the connection.
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        boolean result;
                                        // The battery level characteristic is looked up under
                                        // BleUuids.BATTERY_SERVICE instead of deviceUuid.
                                        if (uuid.equals(BleUuids.BATTERY_LEVEL))
                                            result = gattManager.readCharacteristic(gatt, BleUuids.BATTERY_SERVICE, uuid);
                                        else
                                            result = gattManager.readCharacteristic(gatt, deviceUuid, uuid);

                                        if (!result)
                                            stopSelf();
                                    }

                                }, 100);
                            } else if (extra.getString("WORK").equals("EXTRA_WORK_WRITE")) {

                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        // The runnable captures the extras bundle, so the payload
                                        // is read only when the write actually runs.
                                        byte[] value = extra.getByteArray("EXTRA_DATA");
                                        boolean result = gattManager.writeCharacteristic(gatt, deviceUuid, uuid, value);

                                        if (!result)
                                            stopSelf();
                                    }

                                }, 100);
                            } else if (extra.getString("WORK").equals("EXTRA_WORK_NOTIFY")) {


                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        byte[] value = extra.getByteArray("EXTRA_DATA");
                                        // Bundle.getBoolean returns false when
                                        // EXTRA_ENABLE_INDICATION is absent, so false is passed to
                                        // setNotification in that case.
                                        boolean enableIndication = extra.getBoolean("EXTRA_ENABLE_INDICATION");
                                        boolean result;
                                        if (uuid.equals(BleUuids.BATTERY_LEVEL))
                                            result = gattManager.setNotification(gatt, BleUuids.BATTERY_SERVICE, uuid, value, enableIndication);
                                        else
                                            result = gattManager.setNotification(gatt, deviceUuid, uuid, value, enableIndication);
                                        if (!result)
                                            stopSelf();
                                    }

                                }, 100);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (debugEnabled)
                            Logger.e("No Device Found.");

                        // Posted directly rather than through publishEvent, so this event has no
                        // 100 ms delay.
                        eventBus.postEvent(new EmptyEvent());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent, so any pending commands are lost.
        return Service.START_NOT_STICKY;
    }

    /**
     * Schedules a connect one second later. Any existing connection is closed first, so the
     * service never holds two BluetoothGatt objects, and the new one is stored in gatt.
     */
    private void connectDevice(final String address) {

        if (handler == null)
            handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (debugEnabled)
                    Logger.d("Connect device : " + address);

                if (gatt != null)
                    gattManager.close(gatt);

                gatt = gattManager.connect(NewGattService.this, bluetoothAdapter.getRemoteDevice(address),
                        false, gattCallback);

            }

        }, 1000);
    }

    /**
     * After 200 ms, closes and forgets the current connection. If there is no connection, it
     * instead posts a disconnected state with status 0 for the address, so listeners still get a
     * disconnect report.
     */
    private void disconnectDevice(final String address) {

        if (debugEnabled)
            Logger.e("Disconnecting the device : " + address);
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (gatt != null) {
                    gattManager.close(gatt);
                    gatt = null;
                }

                else if (eventBus != null)
                    eventBus.postEvent(new GattConnectionStateChangedEvent(address, 0, BluetoothGatt.STATE_DISCONNECTED));
            }

        }, 200);


    }

    //Forwards every GATT callback to the handlers below.
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handleConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handleServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleCharacteristicRead(gatt, characteristic, status);

            if (debugEnabled) {
                Logger.i(CommonUtils.concat("Read Callback: UUID= ", characteristic.getUuid().toString(), " value= ", ByteUtils.toHexString(characteristic.getValue())));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleCharacteristicWrite(gatt, characteristic, status);

            if (debugEnabled)
                Logger.i(CommonUtils.concat("Write Callback: UUID= ", characteristic.getUuid().toString(), " value= ", ByteUtils.toHexString(characteristic.getValue())));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleCharacteristicChanged(gatt, characteristic);

            if (debugEnabled) {
                Logger.i(CommonUtils.concat("Changed Callback: UUID= ", characteristic.getUuid().toString(), " value= ", ByteUtils.toHexString(characteristic.getValue())));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handleDescriptorWrite(gatt, descriptor, status);
        }
    };

    private void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String address = gatt.getDevice().getAddress();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (debugEnabled) {

                Logger.i(ByteUtils.toHexString(descriptor.getValue()));
            }

            if (eventBus != null)
                publishEvent(new DescriptorWriteEvent(address, status));

        } else
            handleGattError(gatt, status);
    }

    //Use to receive Callbck after devive set noteification = true.
    private void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Change notifications carry no status, so every change is published with the
        // characteristic's UUID and its current value.
        String address = gatt.getDevice().getAddress();

        if (debugEnabled) {

            Logger.i(ByteUtils.toHexString(characteristic.getValue()));
        }

        if (eventBus != null)
            publishEvent(new CharacteristicChangedEvent(address, characteristic.getUuid(), characteristic.getValue()));

    }

    /**
     * A successful write publishes the value the characteristic now holds; a failed write
     * publishes nothing unless its status makes handleGattError close the connection.
     */
    private void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        String address = gatt.getDevice().getAddress();

        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (debugEnabled) {

                Logger.i(ByteUtils.toHexString(characteristic.getValue()));
            }

            if (eventBus != null)
                publishEvent(new CharacteristicWriteEvent(address, characteristic.getUuid(), characteristic.getValue(), status));
        } else
            handleGattError(gatt, status);
    }

    /**
     * Listeners see read results only as a CharacteristicReadEvent on success; a failed read goes
     * to the error path and produces no read event.
     */
    private void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        String address = gatt.getDevice().getAddress();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (debugEnabled)
                Logger.i(ByteUtils.toHexString(characteristic.getValue()));

            if (eventBus != null)
                publishEvent(new CharacteristicReadEvent(address, characteristic.getUuid(), characteristic.getValue(), status));

        } else
            handleGattError(gatt, status);

    }

    /**
     * A discovery result that arrives after gatt was cleared goes to the error path even when its
     * status is success.
     */
    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        if (this.gatt == null)
            handleGattError(gatt, status);
        else {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (eventBus != null)
                    publishEvent(new ServicesDiscoveredEvent(address, status));

            } else {
                handleGattError(gatt, status);
            }
        }
    }


    /**
     * Every state change is published first, whatever its state; then connected and disconnected
     * states get extra handling.
     */
    private void handleConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

        if (gatt != null) {
            String address = gatt.getDevice().getAddress();

            if (eventBus != null)
                publishEvent(new GattConnectionStateChangedEvent(address, status, newState));

            // A successful connection clears the device's cached services and schedules discovery
            // one second later.
            if (newState == BluetoothProfile.STATE_CONNECTED) {  //2
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (gatt == null)
                        handleGattError(gatt, status);
                    else {
                        // The refresh runs before discovery so that discovery does not reuse
                        // services cached from an earlier connection.
                        refreshDeviceCache(gatt);

                        //delayed service discovery
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    // Checks the field rather than the parameter, so discovery is
                                    // skipped if the connection was cleared during the one-second
                                    // delay.
                                    if (NewGattService.this.gatt != null) {
                                        gatt.discoverServices();

                                        if (eventBus != null)
                                            publishEvent(new DiscoveryServiceEvent(1));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, 1000);

                    }
                } else {

                    // A connected state with a failing status goes to the error path, which closes
                    // the connection only for the statuses it handles.
                    handleGattError(gatt, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { //0

                if (debugEnabled)
                    Logger.e("Device disconnected");

                gattManager.close(gatt); //close on disconnect from any reason
                // Clears the field only when it still refers to this object, so a late disconnect
                // from a replaced connection does not drop the newer one.
                if (NewGattService.this.gatt == gatt)
                    NewGattService.this.gatt = null;

            }

        }
    }


    //Clears the cached GATT of the device through the hidden refresh() method.
    private void refreshDeviceCache(BluetoothGatt gatt) {
        // getMethod throws NoSuchMethodException when refresh is absent. That exception, like any
        // other reflection failure, is caught here, so discovery is still scheduled.
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                // invoke returns a boxed Boolean; its value is used only for logging.
                boolean result = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();

                if (debugEnabled)
                    Logger.d("Refreshing result: " + result);
            }
        } catch (Exception localException) {

            if (debugEnabled) {
                Logger.e("An exception occured while refreshing device", localException);
            }

        }
    }


    //Closes the connection and reports the status for errors 133 and 129; other errors are only logged.
    private void handleGattError(BluetoothGatt gatt, int status) {

        if (gatt != null) {
            if (status == 133 || status == 129) {

                gattManager.close(gatt);
                // The identity check keeps an error from an older connection from clearing the
                // current one.
                if (NewGattService.this.gatt == gatt)
                    NewGattService.this.gatt = null;

                if (debugEnabled) {

                    Logger.e("Disconnected on error status=" + status);
                }

                // Listeners receive the raw status wrapped in a ValueHolder, for example
                // ValueHolder(133) after a failed connect; other statuses produce no event.
                if (eventBus != null)
                    publishEvent(new ValueHolder(status));

            } else {
                if (debugEnabled) {

                    Logger.e("error occured in gatt operation errorcode=" + status);
                }
            }
        }
    }


    //Posts the event on the main thread after a short delay.
    private void publishEvent(final Object event) {
        if (handler != null) {
            // Every event is posted with the same 100 ms delay, so events reach the bus in
            // callback order. Events still waiting are discarded by onDestroy's
            // removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (eventBus != null && event != null) {

                        try {
                            // An exception thrown by a subscriber is swallowed here, so one
                            // failing listener does not break the handler loop.
                            eventBus.postEvent(event);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 100);

        }
    }


}
