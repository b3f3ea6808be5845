/*
 * Queued Bluetooth LE operation for the tape task queue. Each instance stores a type code, device
 * address, UUID, payload, priority tag and delay, and holds the DeviceCommands object taken from
 * IconDatabase when it was built. execute posts the work on a Handler after the delay, where a
 * switch on the type code picks a single DeviceCommands call. Any exception from that call,
 * including one from converting a null UUID to a string, is caught and printed.
 */
package com.tallavik.android.nabu.controller.tape.ble;

import android.content.Context;
import android.os.Handler;

import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.callbacks.DeviceCommands;
import com.tallavik.android.nabu.controller.database.IconDatabase;
import com.squareup.tape.Task;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class BLETask implements Task<BLETask.Callback> {
    /**
     * Type codes read by the switch in execute; each code selects one DeviceCommands method, and
     * the two DISABLE codes both lead to resetDevice.
     */
    public static final int TASK_TYPE_CONNECT = 1;
    public static final int TASK_TYPE_DISCONNECT = 2;
    public static final int TASK_TYPE_READ = 3;
    public static final int TASK_TYPE_WRITE = 4;
    public static final int TASK_TYPE_ENABLE_NOTIFICATION = 5;
    public static final int TASK_TYPE_ENABLE_INDICATION = 6;
    public static final int TASK_TYPE_DISABLE_NOTIFICATION = 7;
    public static final int TASK_TYPE_DISABLE_INDICATION = 8;

    /**
     * Priority tag values; execute does not read mTag, and toString prints it.
     */
    public static final int TAG_NORMAL_PRIORITY = 0;
    public static final int TAG_LOW_PRIORITY = 1;
    public static final int TAG_HIGH_PRIORITY = 2;

    /**
     * Fetched once in each constructor, so a task uses the device service that IconDatabase held
     * when the task was created.
     */
    final DeviceCommands deviceService;
    int mTaskType = -1;
    /**
     * Held weakly so a queued task does not keep a Context alive; get() can return null by the
     * time execute runs, and that null is passed on to the device service.
     */
    WeakReference<Context> mContext;
    String mAddress = "";
    UUID mUUID = null;
    byte[] mData = null;
    public int mTag = TAG_NORMAL_PRIORITY;

    /**
     * Wait in milliseconds before the operation runs, passed to postDelayed.
     */
    long delay;
    /**
     * Set when the object is created; only toString reads it.
     */
    long timeCreated = System.currentTimeMillis();

    /**
     * The four constructors differ only in whether tag and delay are given; missing values default
     * to TAG_NORMAL_PRIORITY and 0.
     */
    public BLETask(Context context, int tag, int task, String address, UUID uuid, byte[] data) {
        mContext = new WeakReference<>(context);

        mTaskType = task;
        mAddress = address;
        mUUID = uuid;
        mData = data;
        mTag = tag;
        deviceService = IconDatabase.getInstance().getDeviceService();

        delay = 0;
    }

    public BLETask(Context context, int tag, int task, String address, UUID uuid, byte[] data, long delay) {
        mContext = new WeakReference<>(context);

        mTaskType = task;
        mAddress = address;
        mUUID = uuid;
        mData = data;
        mTag = tag;
        deviceService = IconDatabase.getInstance().getDeviceService();

        this.delay = delay;
    }

    public BLETask(Context context, int task, String address, UUID uuid, byte[] data) {
        mContext = new WeakReference<>(context);

        mTaskType = task;
        mAddress = address;
        mUUID = uuid;
        mData = data;
        mTag = BLETask.TAG_NORMAL_PRIORITY;
        deviceService = IconDatabase.getInstance().getDeviceService();

        delay = 0;
    }

    public BLETask(Context context, int task, String address, UUID uuid, byte[] data, long delay) {
        mContext = new WeakReference<>(context);

        mTaskType = task;
        mAddress = address;
        mUUID = uuid;
        mData = data;
        mTag = BLETask.TAG_NORMAL_PRIORITY;
        deviceService = IconDatabase.getInstance().getDeviceService();

        this.delay = delay;
    }

    @Override protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override public void execute(BLETask.Callback callback) {
        // new Handler() binds to the calling thread's Looper, so execute must be called on a
        // thread that has one, and the operation later runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    switch (mTaskType) {
                        case TASK_TYPE_CONNECT:
                            // Passes the UUID object as is; the other cases that use the UUID call
                            // toString on it, which throws on null and ends in the catch below.
                            deviceService.subscribe(mContext.get(), mAddress, mUUID);
                            break;
                        case TASK_TYPE_DISCONNECT:
                            deviceService.removeDevice(mContext.get(), mAddress);
                            break;
                        case TASK_TYPE_READ:
                            deviceService.renameDevice(mContext.get(), mAddress, mUUID.toString());
                            break;
                        case TASK_TYPE_WRITE:
                            deviceService.sendData(mContext.get(), mAddress, mUUID.toString(), mData);
                            break;
                        case TASK_TYPE_ENABLE_NOTIFICATION:
                            deviceService.pairDevice(mContext.get(), mAddress, mUUID.toString());
                            break;
                        case TASK_TYPE_ENABLE_INDICATION:
                            deviceService.updateDevice(mContext.get(), mAddress, mUUID.toString());
                            break;
                        case TASK_TYPE_DISABLE_NOTIFICATION:
                            deviceService.resetDevice(mContext.get(), mAddress, mUUID.toString());
                            break;
                        case TASK_TYPE_DISABLE_INDICATION:
                            deviceService.resetDevice(mContext.get(), mAddress, mUUID.toString());
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * A null UUID prints as a single space.
     */
    @Override public String toString() {
        return "BLETask{" +
                " mTaskType=" + mTaskType +
                ", mAddress=" + mAddress +
                ", mUUID=" + (mUUID == null ? " " : mUUID.toString()) +
                ", mData=" + ByteUtils.toHexString(mData) +
                ", mTag=" + mTag +
                ", delay=" + delay +
                ", timeCreated=" + timeCreated +
                '}';
    }

    public interface Callback {
        void onDataReceived(byte[] data);

        void onFailed();

        void onCompleted();

        void onSubTask(BLEError bleError);
    }
}
