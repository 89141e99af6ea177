// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): SDK set-up.
package com.tradplus.ads.open;

import android.content.Context;
import android.util.Log;

public class TradPlusSdk {
    private static final String TAG = "TradPlusSdk";
    private static TradPlusInitListener s_initListener;

    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        s_initListener = listener;
    }

    public static void setAuthUID(Context context, boolean authUID) {
    }

    /** With an app id, the init listener is told on the main looper that the SDK is ready. */
    public static void initSdk(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            Log.e(TAG, "initSdk: no app id");
            return;
        }
        TradPlusInitListener listener = s_initListener;
        TradPlusStandIn.post(() -> {
            Log.d(TAG, "initialized " + appId);
            if (listener != null) {
                listener.onInitSuccess();
            }
        }, 0);
    }
}
