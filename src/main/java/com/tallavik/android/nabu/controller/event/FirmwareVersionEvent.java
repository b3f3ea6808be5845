/*
 * Extracts a version string from a device frame as UTF-8 text.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.Arrays;

public class FirmwareVersionEvent {

    String address;
    String version;


    public FirmwareVersionEvent(String address, byte[] data)
    {
        this.address = address;
        // Only frames of exactly 19 bytes are decoded, turning the 15 bytes at 4-18 into text; any
        // other length or null leaves version null.
        if (data != null && data.length == 19)
        {
            this.version = ByteUtils.toUtf8String(Arrays.copyOfRange(data, 4, data.length));
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public String getVersion()
    {
        return this.version;
    }
}
