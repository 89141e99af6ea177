// Stand-in for the TalkingData SDK (no registry here serves it): a device id made once and kept in
// the app's data, and no OAID, as on a device without an OAID provider.
package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TalkingDataSDK {
    private static final String PREFS_NAME = "talkingdata";
    private static final String DEVICE_ID_KEY = "deviceId";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        }
        return deviceId;
    }

    public static String getOAID(Context context) {
        return null;
    }
}
