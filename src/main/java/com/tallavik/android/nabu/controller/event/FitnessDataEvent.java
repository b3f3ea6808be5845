/*
 * Decodes a live fitness frame into a NabuFitnessDetails of steps, distance, calories and active
 * minutes, plus a heart-rate value. Byte 2 decides whether the frame is first passed through
 * UuidEncoder with the account session token; either way parseFitnessData reads the same 13-byte
 * layout, only from a different start offset.
 */
package com.tallavik.android.nabu.controller.event;

import android.content.Context;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

public class FitnessDataEvent {

    String address;
    byte[] data;

    int heartRate;
    final NabuFitnessDetails fitnessDetails;


    public FitnessDataEvent(Context context, String address, byte[] data)
    {
        this.fitnessDetails = new NabuFitnessDetails();

        this.address = address;
        this.data = data;

        if (this.data != null)
        {
            // flagged payloads are decoded with the session token before parsing
            if ((data[2] & 64L) != 0L)
            {
                AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
                this.parseFitnessData(UuidEncoder.getInstance().decryptPayload(context, accountApi.getSessionToken(context), this.data, 4), 0);
            }
            else
            {
                parseFitnessData(this.data, 4);
            }
        }
    }


    private void parseFitnessData(byte[] data, int i)
    {
        if (data != null)
        {
            try
            {
                int index = i;

                // Layout from the start offset is 3 bytes steps, 3 distance, 3 calories, 2 active
                // minutes and 2 heart rate, 13 bytes in all, so a raw frame needs at least 17.
                byte[] steps = { data[index++], data[index++], data[index++] };
                byte[] distance = { data[index++], data[index++], data[index++] };
                byte[] calories = { data[index++], data[index++], data[index++] };
                byte[] activeMinutes = { data[index++], data[index++] };
                byte[] heartRate = { data[index++], data[index++] };

                this.fitnessDetails.steps = ByteUtils.bytesToInt(steps);
                this.fitnessDetails.distanceWalked = ByteUtils.bytesToInt(distance);
                this.fitnessDetails.calories = ByteUtils.bytesToInt(calories);
                this.fitnessDetails.activeMinutes = ByteUtils.bytesToInt(activeMinutes);
                this.heartRate = ByteUtils.bytesToInt(heartRate);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


    public NabuFitnessDetails getFitnessDetails()
    {
        return this.fitnessDetails;
    }
}
