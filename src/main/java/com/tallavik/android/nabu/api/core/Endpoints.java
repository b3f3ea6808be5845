package com.tallavik.android.nabu.api.core;

public class Endpoints {

    public static String ecUrl = "https://shop.vendor.example";
    public static String oauthUrl = "https://auth.vendor-cloud.example";

    public static String legacyUrl1 = "http://203.0.113.10";
    public static String legacyUrl2 = "http://203.0.113.20";

    public static String PREFS_NAME = "nabu_utility";
    public static String[] SCOPES = new String[]{"fitness", "cop"};
    /**
     * AccountServiceImpl's constructor reads these two once. Change them before creating it.
     */
    public static String serverUrl = ecUrl;
    public static String authUrl = oauthUrl;
    /**
     * Hosts of the band, band API and fitness services. Like the two above, they are read when a
     * request class is first loaded, so set them before any request is made.
     */
    public static String bandUrl = "https://band.vendor-cloud.example";
    public static String bandApiUrl = "https://api.band.example";
    public static String fitnessUrl = "https://fitness-api.example";
}
