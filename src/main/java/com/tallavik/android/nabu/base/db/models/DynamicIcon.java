package com.tallavik.android.nabu.base.db.models;

/**
 * An icon bitmap (Base64 in data) to be written to the band at iconIndex. iconType and
 * writeStatus hold the ordinals of TYPE and WRITE_STATUS, which is how the queries match them.
 */
public class DynamicIcon {
    public enum TYPE {
        TYPE_NOTIFICATION_ICON
    }

    public enum WRITE_STATUS {
        WRITE_STATUS_PENDING,
        WRITE_STATUS_COMPLETED
    }

    public Long _id;
    public long iconIndex;
    public String appId;
    public String pName;
    public String data;
    public int iconType;
    public int writeStatus;

    public DynamicIcon() {
    }

    /**
     * A new icon is pending until it has been written to the band.
     */
    public DynamicIcon(int iconIndex, String appId, String pName, String data, TYPE type) {
        this.iconIndex = iconIndex;
        this.appId = appId;
        this.pName = pName;
        this.data = data;
        this.iconType = type.ordinal();
        this.writeStatus = WRITE_STATUS.WRITE_STATUS_PENDING.ordinal();
    }

    @Override
    public String toString() {
        return "DynamicIcon{" +
                "iconIndex=" + iconIndex +
                ", appId='" + appId + '\'' +
                ", pName='" + pName + '\'' +
                ", iconType=" + iconType +
                ", writeStatus=" + writeStatus +
                '}';
    }
}
