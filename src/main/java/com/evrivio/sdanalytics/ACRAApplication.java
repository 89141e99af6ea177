package com.evrivio.sdanalytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's application class. At start it reads what the plugins ask for later: the bootstrap
 * name from the manifest's meta-data and the app's signing certificate.
 */
public class ACRAApplication extends Application {

    /**
     * Both fields are set in onCreate, before any activity or plugin starts, and read only through
     * the static getters.
     */
    private static String s_bootstrapName = null;
    private static byte[] s_infoStr = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle metaData = getMetaData(this);
        s_bootstrapName = metaData == null ? null : metaData.getString("SD_BOOTSTRAP_NAME", null);

        // Reset first, so a package that is not found or has no signatures leaves null rather than
        // an earlier value.
        s_infoStr = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                // Only the first signature is kept, even when the app has several.
                s_infoStr = packageInfo.signatures[0].toByteArray();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /** The LobbyChannelName meta-data, "" when absent. */
    public static String getChannelName(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? "" : metaData.getString("LobbyChannelName", "");
    }

    /** The SD_BOOTSTRAP_NAME meta-data as read at start, null when absent. */
    public static String getBootstrapName() {
        return s_bootstrapName;
    }

    /** The app's signing certificate as read at start, null when it has none. */
    public static byte[] getInfoStr() {
        return s_infoStr;
    }

    /**
     * Null when the package is not found or the manifest has no meta-data; each caller turns null
     * into its own default.
     */
    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
