package com.galnotra.development.avatarlibrary;

/**
 * Device values fetched once and read later, such as the advertising ID.
 */
public class DeviceUtils
{
    private static volatile String s_googleAID;

    public static void setGoogleAID(String aid)
    {
        s_googleAID = aid;
    }

    public static String getGoogleAID()
    {
        return s_googleAID;
    }
}
