/*
 * Extracts a serial number string from a device frame.
 */
package com.tallavik.android.nabu.controller.event;

import com.tallavik.android.nabu.base.util.ByteUtils;

import java.util.Arrays;

public class SerialNumberEvent {

    String address;
    String serialNumber;


    public SerialNumberEvent(String address, byte[] data)
    {
        this.address = address;
        // Decoded only from frames of exactly 16 bytes: bytes 4-15, twelve in all, become UTF-8
        // text; otherwise serialNumber stays null.
        if (data != null && data.length == 16)
        {
            this.serialNumber = ByteUtils.toUtf8String(Arrays.copyOfRange(data, 4, data.length));
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public String getSerialNumber()
    {
        return this.serialNumber;
    }
}
