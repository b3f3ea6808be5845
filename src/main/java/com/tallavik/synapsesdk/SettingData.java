package com.tallavik.synapsesdk;

/**
 * A setting value (Base64 text) and where it was read from.
 */
public class SettingData
{
    public enum SettingSource
    {
        LOCAL,
        SERVER
    }

    public String Data;
    public SettingSource Source;

    public SettingData(String data, SettingSource source)
    {
        Data = data;
        Source = source;
    }
}
