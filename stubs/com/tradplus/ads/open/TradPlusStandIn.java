// Stand-in for the TradPlus ad service (no registry here serves its SDK): what each ad unit fills
// with. The switches that tests set stand first; the rest is what the stand-in's ad classes share.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class TradPlusStandIn {
    private static final Map<String, TPAdInfo> s_fills = new HashMap<>();
    private static final Map<String, Integer> s_loadErrors = new HashMap<>();

    // ---- test switches ----

    /** The ad info that the unit fills with from now on. */
    public static synchronized void setFill(String unitId, TPAdInfo info) {
        s_fills.put(unitId, info);
    }

    /** The unit's loads fail with this TradPlus error code from now on. */
    public static synchronized void failLoad(String unitId, int errorCode) {
        s_loadErrors.put(unitId, errorCode);
    }

    public static synchronized void reset() {
        s_fills.clear();
        s_loadErrors.clear();
    }

    // ---- shared by the stand-in's ad classes ----

    /** Loads an ad of the unit; the outcome is told on the main looper. */
    public static void load(String unitId, Consumer<TPAdInfo> onLoaded, Consumer<TPAdError> onFailed) {
        Integer errorCode;
        TPAdInfo info = new TPAdInfo();
        synchronized (TradPlusStandIn.class) {
            errorCode = s_loadErrors.get(unitId);
            TPAdInfo fill = s_fills.get(unitId);
            if (fill != null) {
                info.adNetworkId = fill.adNetworkId;
                info.adSourceName = fill.adSourceName;
                info.adSourcePlacementId = fill.adSourcePlacementId;
                info.ecpm = fill.ecpm;
                info.ecpmPrecision = fill.ecpmPrecision;
                info.isoCode = fill.isoCode;
            }
        }
        info.tpAdUnitId = unitId;
        post(() -> {
            if (errorCode != null) {
                onFailed.accept(new TPAdError(errorCode, "no fill for " + unitId));
            } else {
                onLoaded.accept(info);
            }
        }, 0);
    }

    public static void post(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** The ad's picture: a plain block of colour; a click on it is a click on the ad. */
    public static View adView(Context context, int color, Runnable onClick) {
        View view = new View(context);
        view.setBackgroundColor(color);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }
}
