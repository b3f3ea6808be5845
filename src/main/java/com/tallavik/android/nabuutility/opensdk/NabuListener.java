/*
 * Turns each incoming broadcast into a start request for OpenService, copying its IS_ENABLE flag
 * (false when absent) so the service switches live data on or off.
 */
package com.tallavik.android.nabuutility.opensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NabuListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Receiver", "received");
        boolean isEnable = intent.getBooleanExtra("IS_ENABLE", false);
        Intent service = new Intent(context, OpenService.class);
        service.putExtra("IS_ENABLE", isEnable);
        context.startService(service);
    }
}
