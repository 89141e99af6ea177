// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): a rewarded video that
// loads what TradPlusStandIn gives its unit and, shown, is watched to the end and rewarded.
package com.tradplus.ads.open.reward;

import android.app.Activity;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusStandIn;

public class TPReward {
    private final String mUnitId;
    private RewardAdListener mListener;
    private TPAdInfo mLoaded;

    public TPReward(Activity activity, String unitId) {
        mUnitId = unitId;
    }

    public void setAdListener(RewardAdListener listener) {
        mListener = listener;
    }

    /**
     * Ignores the listener, unlike TradPlus, which reports each layer's load to it.
     */
    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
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

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = mLoaded;
        mLoaded = null;
        TradPlusStandIn.post(() -> {
            mListener.onAdImpression(info);
            mListener.onAdReward(info);
            mListener.onAdClosed(info);
        }, 0);
    }
}
