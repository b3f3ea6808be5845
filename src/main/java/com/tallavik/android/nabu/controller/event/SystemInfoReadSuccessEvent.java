/*
 * Parses a system-info frame into type and model codes plus dotted hardware and software version
 * strings, and logs type and model at error level through Logger.
 */
package com.tallavik.android.nabu.controller.event;

import com.orhanobut.logger.Logger;

public class SystemInfoReadSuccessEvent {

    String mAddress;
    String mSoftwareVersion;
    String mHardwareVersion;
    String mType;
    String mModel;

    public SystemInfoReadSuccessEvent(String address, byte[] data)
    {
        this.mAddress = address;

        // Null data leaves all four strings null; otherwise data needs at least 14 bytes.
        if (data != null)
        {
            // Type and model are zero-padded to two digits, so byte 3 becomes "03".
            this.mType = String.format("%02d", data[4]);
            this.mModel = String.format("%02d", data[5]);

            this.mHardwareVersion = (int) data[6] + "." + (int) data[7] + "." + (int) data[8] + "." + (int) data[9];
            this.mSoftwareVersion = (int) data[10] + "." + (int) data[11] + "." + (int) data[12] + "." + (int) data[13];

            Logger.e("mType: " + mType + " mModel: " + mModel);
        }
    }


    public String getAddress()
    {
        return this.mAddress;
    }


    public String getSoftwareVersion()
    {
        return this.mSoftwareVersion;
    }


    public String getHardwareVersion()
    {
        return this.mHardwareVersion;
    }


    public String getType()
    {
        return this.mType;
    }


    public String getModel()
    {
        return this.mModel;
    }


    @Override
    public String toString()
    {
        return "SystemInfoReadSuccessEvent{" +
                "mAddress='" + mAddress + '\'' +
                ", mSoftwareVersion='" + mSoftwareVersion + '\'' +
                ", mHardwareVersion='" + mHardwareVersion + '\'' +
                ", mType='" + mType + '\'' +
                ", mModel='" + mModel + '\'' +
                '}';
    }
}
