/*
 * Carries a device id, a status string and an error message, all private and visible only through
 * toString.
 */
package com.tallavik.android.nabu.controller.event;

public class SyncSettingEvent {

    /**
     * Four status values covering download and upload, each succeeding or failing; the constructor
     * accepts any string, not only these.
     */
    public static String DOWNLOAD_SUCCESS_STATUS = "DOWNLOAD_SETTING_SUCCESS";
    public static String UPLOAD_SUCCESS_STATUS = "UPLOAD_SETTING_SUCCESS";
    public static String DOWNLOAD_FAIL_STATUS = "DOWNLOAD_SETTING_FAIL";
    public static String UPLOAD_FAIL_STATUS = "UPLOAD_SETTING_FAIL";

    private String deviceId;
    private String status;
    private String errorMessage;

    public SyncSettingEvent(String deviceId, String status, String errorMessage) {
        this.deviceId = deviceId;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "SyncSettingEvent{" +
                "deviceId='" + deviceId + '\'' +
                ", status='" + status + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
