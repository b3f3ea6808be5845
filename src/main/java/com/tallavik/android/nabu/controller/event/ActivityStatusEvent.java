/*
 * Decodes a device frame into a 16-bit value from bytes 4-5 plus single bytes 6 and 7; only the
 * address and that value can be read back.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.Arrays;

public class ActivityStatusEvent {

    String address;
    byte[] data;

    int value;
    int field6;
    int field7;


    public ActivityStatusEvent(String address, byte[] data)
    {
        this.address = address;
        this.data = data;

        // Null data leaves all three fields at zero; non-null data must hold at least 8 bytes or
        // the indexing throws.
        if (this.data != null)
        {
            this.value = ByteUtils.bytesToInt16(Arrays.copyOfRange(data, 4, 6));
            this.field6 = data[6];
            this.field7 = data[7];
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public int getValue()
    {
        return this.value;
    }
}
