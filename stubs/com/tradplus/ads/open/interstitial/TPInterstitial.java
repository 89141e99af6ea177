// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): an interstitial that
// loads what TradPlusStandIn gives its unit and, shown, is seen and closed.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusStandIn;

public class TPInterstitial {
    private final String mUnitId;
    private InterstitialAdListener mListener;
    private TPAdInfo mLoaded;

    public TPInterstitial(Activity activity, String unitId) {
        mUnitId = unitId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        TradPlusStandIn.load(mUnitId, info -> {
            mLoaded = info;
            mListener.onAdLoaded(info);
        }, error -> mListener.onAdFailed(error));
    }

    public boolean isReady() {
        return mLoaded != null;
    }

    /**
     * Shows nothing here, unlike TradPlus: impression and close fire at once.
     */
    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = mLoaded;
        mLoaded = null;
        TradPlusStandIn.post(() -> {
            mListener.onAdImpression(info);
            mListener.onAdClosed(info);
        }, 0);
    }
}
