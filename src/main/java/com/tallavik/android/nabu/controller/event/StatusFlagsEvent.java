/*
 * Splits the top four bits of byte 4 into separate flags; two are booleans, and two keep the
 * masked int, so they read 64 or 0 and 32 or 0 rather than 1 or 0.
 */
package com.tallavik.android.nabu.controller.event;

public class StatusFlagsEvent {

    String address;
    byte[] data;

    boolean highBitFlag;
    int bit40Flag;
    int bit20Flag;
    boolean bit10Flag;


    public StatusFlagsEvent(String address, byte[] data)
    {
        this.address = address;
        this.data = data;

        // For example, byte 4 of 0xB0 gives highBitFlag true, bit40Flag 0, bit20Flag 32 and
        // bit10Flag true; null data leaves every flag off.
        if (this.data != null)
        {
            // 1000 0000
            if ((data[4] & 128L) != 0L)
            {
                this.highBitFlag = true;
            }

            // 0100 0000
            this.bit40Flag = (int) data[4] & 64;

            // 0010 0000
            this.bit20Flag = (int) data[4] & 32;

            // 0001 0000
            int value = (int) data[4] & 16;
            this.bit10Flag = (value > 0);
        }
    }


    public String getAddress()
    {
        return this.address;
    }


    public boolean isHighBitFlag()
    {
        return this.highBitFlag;
    }


    public int getBit20Flag()
    {
        return this.bit20Flag;
    }


    public boolean isBit10Flag()
    {
        return this.bit10Flag;
    }
}
