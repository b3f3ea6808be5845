/*
 * Decodes one fitness packet into a NabuFitnessDetails record of steps, distance, calories and
 * active minutes, plus a two-byte extra value kept only in a field. Bit 0x40 of byte 2 chooses the
 * path. When it is set, the payload is decrypted with the account's session token and the fields
 * are read from the start of the decrypted bytes. When it is clear, the same 13-byte layout is
 * read straight from the raw bytes starting at index 4. All work happens in the constructor; the
 * getters only return its results.
 */
package com.tallavik.android.nabu.controller.event;

import android.content.Context;

import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.models.NabuFitnessDetails;
import com.tallavik.android.nabu.base.util.ByteUtils;
import com.tallavik.android.nabu.controller.utils.UuidEncoder;

public class FitnessDataParser {
    String deviceAddress;
    byte[] rawData;
    /**
     * Created up front and final, so getFitnessDetails never returns null; when rawData is null,
     * decryption yields null or decoding fails, the caller gets this object with no fields
     * assigned by the parser.
     */
    final NabuFitnessDetails fitnessDetails = new NabuFitnessDetails();
    int extra;

    public FitnessDataParser(Context context, String deviceAddress, byte[] rawData) {
        this.deviceAddress = deviceAddress;
        this.rawData = rawData;

        if (rawData != null) {
            /* Bit 0x40 of byte 2 marks an encrypted payload */
            if ((rawData[2] & 0x40) != 0) {
                /* Session token used to decrypt the payload */
                AccountApi accountApi = ServiceLocator.getInstance().getAccountApi();
                String sessionToken = accountApi.getSessionToken(context);

                // Offset 4 skips the packet header; the returned bytes are indexed from 0, so
                // decrypted index 0 plays the role of raw index 4 in the plain branch.
                byte[] encryptedData = UuidEncoder.getInstance().decryptPayload(context, sessionToken, rawData, 4);

                if (encryptedData != null) {
                    // A decrypted result shorter than 13 bytes fails while the slices below are
                    // being built, before any field is assigned, so the exception is printed and
                    // the details keep their initial values.
                    try {
                        /* Now process the fitness data as normal */
                        byte[] s = { encryptedData[0], encryptedData[1], encryptedData[2] };
                        byte[] d = { encryptedData[3], encryptedData[4], encryptedData[5] };
                        byte[] c = { encryptedData[6], encryptedData[7], encryptedData[8] };
                        byte[] h = { encryptedData[9], encryptedData[10] };
                        byte[] dh = { encryptedData[11], encryptedData[12] };

                        fitnessDetails.steps = ByteUtils.bytesToInt(s);
                        fitnessDetails.distanceWalked = ByteUtils.bytesToInt(d);
                        fitnessDetails.calories = ByteUtils.bytesToInt(c);
                        fitnessDetails.activeMinutes = ByteUtils.bytesToInt(h);
                        extra = ByteUtils.bytesToInt(dh);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Plain layout: steps in bytes 4 to 6, distance in 7 to 9, calories in 10 to 12,
                // active minutes in 13 to 14 and the extra value in 15 to 16. There is no catch on
                // this branch, so a raw array shorter than 17 bytes throws out of the constructor.
                byte[] s = { rawData[4], rawData[5], rawData[6] };
                byte[] d = { rawData[7], rawData[8], rawData[9] };
                byte[] c = { rawData[10], rawData[11], rawData[12] };
                byte[] h = { rawData[13], rawData[14] };
                byte[] dh = { rawData[15], rawData[16] };

                fitnessDetails.steps = ByteUtils.bytesToInt(s);
                fitnessDetails.distanceWalked = ByteUtils.bytesToInt(d);
                fitnessDetails.calories = ByteUtils.bytesToInt(c);
                fitnessDetails.activeMinutes = ByteUtils.bytesToInt(h);
                extra = ByteUtils.bytesToInt(dh);
            }
        }
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public NabuFitnessDetails getFitnessDetails() {
        return fitnessDetails;
    }
}
