/*
 * Starts BLEScanService with the list of service UUIDs to filter on, and swallows any failure to
 * start it.
 */
package com.tallavik.android.nabu.ble.util;

import android.content.Context;
import android.content.Intent;

import com.tallavik.android.nabu.base.model.WearableDevice;
import com.tallavik.android.nabu.ble.service.BLEScanService;

import java.util.UUID;

public class ScanStarter {

    public static void startScan(Context context, UUID uuid, int scanPeriod) {

        try {
            Intent bleScanIntent = new Intent(context, BLEScanService.class);
            // DEFAULT_UUID is always included; SERVICE_UUID is added only when the caller passes
            // exactly that UUID, so any other UUID or null scans for DEFAULT_UUID alone.
            String[] uuids = uuid != null && uuid.equals(WearableDevice.SERVICE_UUID)
                    ? new String[]{WearableDevice.SERVICE_UUID.toString(), WearableDevice.DEFAULT_UUID.toString()}
                    : new String[]{WearableDevice.DEFAULT_UUID.toString()};

            bleScanIntent.putExtra("EXTRA_SCAN_PERIOD", scanPeriod);
            bleScanIntent.putExtra("EXTRA_DEVICE_UUID", uuids);
            context.startService(bleScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
