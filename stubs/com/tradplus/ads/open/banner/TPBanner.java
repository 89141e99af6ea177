// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): a banner view that
// loads what TradPlusStandIn gives its unit and, shown, draws the ad inside itself.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusStandIn;

public class TPBanner extends FrameLayout {
    private BannerAdListener mListener;
    private TPAdInfo mLoaded;
    private boolean mAutoShow = true;

    public TPBanner(Context context) {
        super(context);
    }

    public void setAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void closeAutoShow() {
        mAutoShow = false;
    }

    public void loadAd(String unitId) {
        TradPlusStandIn.load(unitId, info -> {
            if (mListener == null) {
                return;
            }
            mLoaded = info;
            mListener.onAdLoaded(info);
            if (mAutoShow) {
                showAd();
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

    public void showAd() {
        if (mLoaded == null || getChildCount() > 0) {
            return;
        }
        TPAdInfo info = mLoaded;
        BannerAdListener listener = mListener;
        // The ad here is a plain orange block; the TradPlus SDK shows the ad network's creative
        // instead.
        addView(TradPlusStandIn.adView(getContext(), Color.rgb(230, 140, 20), () -> listener.onAdClicked(info)),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onAdImpression(info);
    }

    public void onDestroy() {
        removeAllViews();
        mListener = null;
        mLoaded = null;
    }
}
