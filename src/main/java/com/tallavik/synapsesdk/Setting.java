package com.tallavik.synapsesdk;

/**
 * One entry of a setting list: its key, its Base64 data and the server time it was written.
 */
public class Setting
{
    public String Key;
    public String Data;
    public long Timestamp;

    public Setting(String key, String data, long timestamp)
    {
        Key = key;
        Data = data;
        Timestamp = timestamp;
    }
}
