// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): a splash that loads
// what TradPlusStandIn gives its unit and, shown, stands in its container a few seconds, then closes.
package com.tradplus.ads.open.splash;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.open.TradPlusStandIn;

public class TPSplash {
    private static final long SHOW_MILLIS = 3000;

    private final Activity mActivity;
    private final String mUnitId;
    private SplashAdListener mListener;
    private TPAdInfo mLoaded;

    public TPSplash(Activity activity, String unitId) {
        mActivity = activity;
        mUnitId = unitId;
    }

    public void setAdListener(SplashAdListener listener) {
        mListener = listener;
    }

    public void loadAd(ViewGroup adContainer) {
        TradPlusStandIn.load(mUnitId, info -> {
            mLoaded = info;
            if (mListener != null) {
                mListener.onAdLoaded(info, new TPBaseAd());
            }
        }, error -> {
            if (mListener != null) {
                mListener.onAdLoadFailed(error);
            }
        });
    }

    public boolean isReady() {
        return mLoaded != null;
    }

    public void showAd(ViewGroup container) {
        TPAdInfo info = mLoaded;
        SplashAdListener listener = mListener;
        mLoaded = null;
        container.addView(TradPlusStandIn.adView(mActivity, Color.rgb(20, 60, 140), () -> listener.onAdClicked(info)),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TradPlusStandIn.post(() -> listener.onAdImpression(info), 0);
        // In this stub onAdClosed comes on a fixed 3000 ms timer whatever the user does, while the
        // TradPlus splash closes when the ad is skipped or its own countdown ends.
        TradPlusStandIn.post(() -> listener.onAdClosed(info), SHOW_MILLIS);
    }
}
