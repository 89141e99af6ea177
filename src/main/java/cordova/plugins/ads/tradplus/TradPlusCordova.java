/*
 * Connects the TradPlus ad SDK to the Cordova ad plugin base. The plugin class starts the SDK from
 * the tradplus_app_id preference and hands out one wrapper each for splash, banner, rewarded video
 * and interstitial ads; native ads get null. Each wrapper owns a TradPlus ad object, drives its
 * load and show calls from the base class hooks, and turns SDK listener callbacks into calls on
 * mCallback. Impressions and clicks go through the shared static NotifyImpression and NotifyClick,
 * and splash, rewarded and interstitial impressions are also reported to CordovaAnalytics. SDK
 * error codes are translated through ERROR_CODE_MAP, and code 8 is handled on its own for splash
 * and rewarded video.
 */
package cordova.plugins.ads.tradplus;

import android.content.res.Resources;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import cordova.plugins.ads.ADPluginBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static members (the two lookup maps, the error constant and TAG) are shared by all four
 * nested wrappers. The only instance state is the one-shot flag used by customTapBeforeLoad.
 */
public class TradPlusCordova extends ADPluginBase {
    /**
     * Returned by getPluginName and also passed as the network name in every CordovaAnalytics
     * impression report below.
     */
    public static final String ADNetworkName = "tradplus";

    private static final String TAG = "TradPlusCordova";

    /**
     * The splash listener only logs this TradPlus error code, and the rewarded video listener
     * treats it as a successful load. The interstitial and banner listeners pass it through
     * convertErrorCode like any other code.
     */
    private static final int TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN = 8;

    /**
     * Keys are the string network ids TradPlus puts in TPAdInfo.adNetworkId. For example, "63"
     * gives TAPTAP, while an id not listed, such as "99", falls back to UNKNOWN in convertADNID.
     */
    private static final Map<String, ADN_ID> ADN_ID_MAP;
    private static final Map<Integer, Integer> ERROR_CODE_MAP;
    /**
     * Becomes true on the first customTapBeforeLoad call and is never reset in this class.
     */
    private Boolean mTapTapUserDataCustomControllerInitialized = false;

    static {
        Map<String, ADN_ID> map = new ArrayMap<>();
        map.put("1", ADN_ID.META);
        map.put("2", ADN_ID.ADMOB);
        map.put("15", ADN_ID.CHARTBOOST);
        map.put("16", ADN_ID.TENCENT);
        map.put("17", ADN_ID.CSJ);
        map.put("18", ADN_ID.MINTEGRAL);
        map.put("19", ADN_ID.PANGLE);
        map.put("20", ADN_ID.KUAISHOU);
        map.put("21", ADN_ID.SIGMOB);
        map.put("27", ADN_ID.CROSS_PROMOTION);
        map.put("40", ADN_ID.ADX);
        map.put("43", ADN_ID.BAIDU);
        map.put("44", ADN_ID.KLEVIN);
        map.put("63", ADN_ID.TAPTAP);
        map.put("30", ADN_ID.HELIUM);
        // Wrapped as unmodifiable, so the table shared by all wrappers cannot change after class
        // initialization.
        ADN_ID_MAP = Collections.unmodifiableMap(map);

        // TradPlus error code -> plugin error code
        Map<Integer, Integer> errorCodeMap = new ArrayMap<>();
        errorCodeMap.put(1, 0);
        errorCodeMap.put(4, -2);
        ERROR_CODE_MAP = Collections.unmodifiableMap(errorCodeMap);
    }

    @Override
    protected String getPluginName() {
        return ADNetworkName;
    }

    @Override
    protected ADPluginBase.NativeADBase createNative() {
        return null;
    }

    @Override
    protected ADPluginBase.SplashADBase createSplash() {
        return new TradSplash();
    }

    @Override
    protected ADPluginBase.BannerADBase createBanner() {
        return new TradBanner();
    }

    @Override
    protected ADPluginBase.RewardedVideoADBase createVideo() {
        return new TradRewardedVideo();
    }

    @Override
    protected ADPluginBase.InterstitialADBase createInterstitial() {
        return new TradInterstitial();
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // Yields null when the preference is absent, and that null is passed unchanged to initSdk.
        String appid = webView.getPreferences().getString("tradplus_app_id", null);
        HashMap<String, String> segmentUtilCustomMap = new HashMap<>();
        // The app's distribution channel is attached to TradPlus segment data before the SDK is
        // started.
        segmentUtilCustomMap.put("channel", ACRAApplication.getChannelName(cordova.getContext()));
        SegmentUtils.initCustomMap(segmentUtilCustomMap);
        TradPlusSdk.setAuthUID(cordova.getContext(), true);

        // Registered before initSdk, so the callback is already in place when initialization
        // completes. It runs customTapBeforeLoad first and then reports OnInitSuccess to the base
        // class.
        TradPlusSdk.setTradPlusInitListener(() -> {
            customTapBeforeLoad();
            TradPlusCordova.this.OnInitSuccess();
        });
        TradPlusSdk.initSdk(cordova.getContext(), appid);
    }

    @Override
    protected int getBannerADType() {
        return 2;
    }

    protected static void NotifyImpression(TPAdInfo info) {
        // The converted source network and its placement id come first, followed by
        // ADN_ID.TRADPLUS and the TradPlus unit id, so both the source network and TradPlus are
        // identified in one report.
        ADPluginBase.NotifyImpression(convertADNID(info), info.adSourcePlacementId, ADN_ID.TRADPLUS, info.tpAdUnitId);
    }

    /**
     * Uses the same argument order as NotifyImpression.
     */
    protected static void NotifyClick(TPAdInfo info) {
        ADPluginBase.NotifyClick(convertADNID(info), info.adSourcePlacementId, ADN_ID.TRADPLUS, info.tpAdUnitId);

    }

    public void customTapBeforeLoad() {
        // The second and every later call return here without doing anything.
        if (mTapTapUserDataCustomControllerInitialized) {
            return;
        }
        mTapTapUserDataCustomControllerInitialized = true;
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    private static ADN_ID convertADNID(TPAdInfo info) {
        // A missing or unlisted adNetworkId gives a null lookup, which is turned into
        // ADN_ID.UNKNOWN, so callers never receive null.
        ADN_ID adid = ADN_ID_MAP.get(info.adNetworkId);
        return adid == null ? ADN_ID.UNKNOWN : adid;
    }

    /**
     * An SDK code of 1 becomes 0 and 4 becomes -2. Any other code, including 8, is absent from the
     * map and becomes -3.
     */
    private static int convertErrorCode(TPAdError error) {
        Integer errorCode = ERROR_CODE_MAP.get(error.getErrorCode());
        if (errorCode == null) {
            return -3;
        } else {
            return errorCode.intValue();
        }
    }

    /**
     * Splash has no separate load step. Show loads on demand and displays the ad in the container
     * it was given.
     */
    private static class TradSplash extends SplashADBase {
        TPSplash mAD;

        @Override
        protected void Show(ViewGroup container) {
            if (mAD == null) {
                // Created once and reused across Show calls, so the ad preloaded by Dispose is
                // found ready by the next Show.
                mAD = new TPSplash(cordova.getActivity(), mPlacementID);
            }
            // A fresh listener is set on every Show so its callbacks capture that call's
            // container, replacing the listener from any earlier Show.
            mAD.setAdListener(new SplashAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
                    // Reached when Show had to load first; the ad is placed into the container
                    // passed to that Show.
                    mAD.showAd(container);
                }

                @Override
                public void onAdLoadFailed(TPAdError error) {
                    if (error.getErrorCode() == TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN) {
                        Log.d(TAG, "onAdLoadFailed: no need to load again");
                    } else {
                        // Every load failure other than code 8 reaches mCallback with the
                        // converted code and the SDK message.
                        mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
                    }
                }

                @Override
                public void onAdShowFailed(TPAdInfo tpAdInfo, TPAdError error) {
                    mCallback.onShowFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    // The container is cleared before close is reported, so the splash view does
                    // not stay on screen.
                    container.removeAllViews();
                    mCallback.onClose();
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    mCallback.onClick();
                    TradPlusCordova.NotifyClick(tpAdInfo);
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    super.onAdImpression(tpAdInfo);
                    // Only an ecpmPrecision of "exact" reports a revenue figure, parsed from the
                    // ecpm string with currency CNY; Double.parseDouble throws if that string is
                    // not numeric. Other precisions report the impression without a value.
                    if ("exact".equals(tpAdInfo.ecpmPrecision)) {
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode, "CNY",
                                Double.parseDouble(tpAdInfo.ecpm)
                        );
                    } else {
                        CordovaAnalytics.ReportADImpression(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode);
                    }
                    TradPlusCordova.NotifyImpression(tpAdInfo);
                }
            });
            // A ready ad, such as one preloaded by Dispose, is shown at once. Otherwise loadAd
            // starts a request and onAdLoaded above shows the result.
            if (mAD.isReady()) {
                mAD.showAd(container);
            } else {
                mAD.loadAd(null);
            }
        }

        @Override
        protected void Dispose() {
            // With the listener detached, the delayed preload fires no callbacks, so it can
            // neither show the ad nor call mCallback. mAD is created only in Show, so Show must
            // have run before Dispose.
            mAD.setAdListener(null);
            // preload the next splash ad after a short delay
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread 1000 ms after Dispose.
                    mAD.loadAd(null);
                    // Each Dispose creates a new Timer, so cancelling after the single task ends
                    // that Timer's thread.
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 1000);
        }
    }

    /**
     * The class acts as its own RewardAdListener. hasReward carries the reward state from
     * onAdReward to onAdClosed and is cleared in Dispose.
     */
    private static class TradRewardedVideo extends RewardedVideoADBase implements RewardAdListener {
        private TPReward mReward = null;
        private boolean hasReward = false;

        TradRewardedVideo() {
            setInstanceType(2);
        }

        @Override
        protected void Load() {
            // The TPReward and its listeners are built on the first Load and reused by later Load
            // calls.
            if (mReward == null) {
                mReward = new TPReward(cordova.getActivity(), mPlacementID);
                mReward.setAdListener(this);
                // These per-layer callbacks only write diagnostic logs and never touch mCallback.
                mReward.setAllAdLoadListener(new LoadAdEveryLayerListener() {
                    @Override
                    public void onAdStartLoad(String unitid) {
                        Log.d(TAG, unitid);
                    }

                    @Override
                    public void onBiddingStart(TPAdInfo tpAdInfo) {

                    }

                    @Override
                    public void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError) {

                    }

                    @Override
                    public void oneLayerLoadStart(TPAdInfo tpAdInfo) {
                        Log.d(TAG, tpAdInfo.adSourceName == null ? "" : tpAdInfo.adSourceName);
                    }

                    @Override
                    public void oneLayerLoaded(TPAdInfo tpAdInfo) {
                        Log.d(TAG, tpAdInfo.adSourceName == null ? "" : tpAdInfo.adSourceName);
                    }

                    @Override
                    public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                        Log.d(TAG, tpAdError.getErrorMsg());
                    }

                    @Override
                    public void onAdAllLoaded(boolean isAllSuccess) {

                    }

                    @Override
                    public void onAdIsLoading(String unitid) {

                    }
                });
            }
            // An ad that is already loaded reports success immediately without a new request.
            // Otherwise onAdLoaded or onAdFailed reports the outcome later.
            if (mReward.isReady()) {
                super.mCallback.onLoadSuccess();
            } else {
                mReward.loadAd();
            }
        }

        @Override
        protected void Show() {
            // mReward exists only after Load, so Show must follow Load. The -5 code is produced by
            // this wrapper and does not come from ERROR_CODE_MAP.
            if (mReward.isReady()) {
                mReward.showAd(cordova.getActivity(), mUIName);
            } else {
                mCallback.onShowFailed(-5, "not ready");
            }
        }

        @Override
        protected void Dispose() {
            // Clearing the flag here stops a reward earned in one showing from being reported on a
            // later close.
            hasReward = false;
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            super.mCallback.onLoadSuccess();
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            super.mCallback.onClick();
            TradPlusCordova.NotifyClick(tpAdInfo);
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            // The impression callback is what the base class receives as the show event for
            // rewarded video.
            super.mCallback.onShow();

            // Uses the same exact-versus-estimated reporting as the splash impression, tagged as
            // rewarded video.
            if ("exact".equals(tpAdInfo.ecpmPrecision)) {
                CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                        cordova.getContext(),
                        CordovaAnalytics.ADType_RewardedVideo,
                        tpAdInfo.adSourceName,
                        tpAdInfo.adSourcePlacementId,
                        TradPlusCordova.ADNetworkName,
                        mPlacementID,
                        tpAdInfo.isoCode, "CNY",
                        Double.parseDouble(tpAdInfo.ecpm)
                );
            } else {
                CordovaAnalytics.ReportADImpression(
                        cordova.getContext(),
                        CordovaAnalytics.ADType_RewardedVideo,
                        tpAdInfo.adSourceName,
                        tpAdInfo.adSourcePlacementId,
                        TradPlusCordova.ADNetworkName,
                        mPlacementID,
                        tpAdInfo.isoCode);
            }
            TradPlusCordova.NotifyImpression(tpAdInfo);
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            // Playback errors are reported as show failures, not load failures.
            mCallback.onShowFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdFailed(TPAdError error) {
            // Code 8 is reported as a load success instead of a failure. Every other code is
            // converted by convertErrorCode and reported as a load failure.
            if (error.getErrorCode() == TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN) {
                super.mCallback.onLoadSuccess();
            } else {
                super.mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
            }
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            // Passes true only if onAdReward fired since the last Dispose.
            mCallback.onClose(hasReward);
        }

        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {
            hasReward = true;
        }
    }

    /**
     * Unlike the rewarded wrapper, each Load builds a new TPInterstitial with a new listener,
     * replacing the previous object.
     */
    private static class TradInterstitial extends InterstitialADBase {
        TPInterstitial mAD;

        @Override
        protected void Load() {
            mAD = new TPInterstitial(cordova.getActivity(), mPlacementID);
            mAD.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo) {
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onAdFailed(TPAdError error) {
                    // There is no special case for code 8 here, so it maps to -3 like any unlisted
                    // code.
                    mCallback.onLoadFailed(convertErrorCode(error), error.getErrorMsg());
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    mCallback.onClick();
                    TradPlusCordova.NotifyClick(tpAdInfo);
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    mCallback.onShow();
                    // Uses the same exact-versus-estimated reporting as the other formats, tagged
                    // as interstitial.
                    if ("exact".equals(tpAdInfo.ecpmPrecision)) {
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Interstitial,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode, "CNY",
                                Double.parseDouble(tpAdInfo.ecpm)
                        );
                    } else {
                        CordovaAnalytics.ReportADImpression(
                                cordova.getContext(),
                                CordovaAnalytics.ADType_Interstitial,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                TradPlusCordova.ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode);
                    }
                    TradPlusCordova.NotifyImpression(tpAdInfo);
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    mCallback.onClose();
                }

                @Override
                public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                    // Playback errors while the interstitial is displayed are reported as show
                    // failures.
                    mCallback.onShowFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }

                @Override
                public void onAdVideoStart(TPAdInfo tpAdInfo) {

                }

                @Override
                public void onAdVideoEnd(TPAdInfo tpAdInfo) {

                }
            });
            mAD.loadAd();
        }

        @Override
        protected void Show() {
            // mAD exists only after Load. An ad that is not ready fails with this wrapper's own
            // code -5 instead of being loaded on demand.
            if (mAD.isReady()) {
                mAD.showAd(cordova.getActivity(), "");
            } else {
                mCallback.onShowFailed(-5, "needs reload");
            }
        }

        @Override
        protected void Dispose() {
        }
    }

    /**
     * Load sizes a new TPBanner, turns off auto-show and loads it; after the first loaded event, a
     * poll waits for isReady. Dispose destroys the banner and lets the next Load report success
     * again.
     */
    private static class TradBanner extends BannerADBase {
        private TPBanner mBanner;
        private boolean mOnLoadedCalled = false;

        TradBanner() {
            setInstanceType(2);
        }

        @Override
        protected void Load() {
            // A new banner view is created on each Load. The previous one is destroyed only by
            // Dispose.
            mBanner = new TPBanner(cordova.getActivity());

            Resources mResources = cordova.getContext().getResources();
            DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();
            int height = mDisplayMetrics.heightPixels;
            int width = mDisplayMetrics.widthPixels;
            // Sizes come from the screen in pixels. On a 1080 x 2340 display, adWidth is 972,
            // adheight is 234, and leftMargin is (1080 - 972) / 2 = 54, which centers the banner
            // horizontally with bottom gravity.
            int adWidth = (int) (width * 0.9);
            int adheight = (int) (height * 0.1);
            LinearLayout.LayoutParams mBannerLayoutParams = new LinearLayout.LayoutParams(adWidth, adheight);
            mBannerLayoutParams.gravity = Gravity.BOTTOM;
            mBannerLayoutParams.leftMargin = (width - adWidth) / 2;

            mBanner.setLayoutParams(mBannerLayoutParams);
            mBanner.setAdListener(new BannerAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo) {
                    super.onAdLoaded(tpAdInfo);
                    // Only the first onAdLoaded since the last Dispose starts the ready poll. Later
                    // loaded events, such as refreshes, do not notify onLoadSuccess again.
                    if (!mOnLoadedCalled) {
                        // The flag is set before the poll is posted, so another loaded event that
                        // arrives while polling does not start a second poll.
                        mOnLoadedCalled = true;
                        (new Handler()).postDelayed(this::waitForReadyAfterLoaded, 100);
                    }
                }

                // poll until the banner reports ready, then notify and show it
                private void waitForReadyAfterLoaded() {
                    // Polls every 100 ms until isReady is true. It stops once Dispose has nulled
                    // mBanner.
                    if (mBanner == null) {
                        return;
                    }
                    // Success is reported only once the banner is ready. showAd is called here
                    // because auto-show was turned off in Load.
                    if (mBanner.isReady()) {
                        mCallback.onLoadSuccess();
                        mBanner.showAd();
                    } else {
                        (new Handler()).postDelayed(this::waitForReadyAfterLoaded, 100);
                    }
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    super.onAdClicked(tpAdInfo);
                    mCallback.onClick();
                    TradPlusCordova.NotifyClick(tpAdInfo);
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    super.onAdImpression(tpAdInfo);
                    // Banner impressions go only to NotifyImpression, with no CordovaAnalytics
                    // report and no onShow call, which matches hasOnShowEvent returning false.
                    TradPlusCordova.NotifyImpression(tpAdInfo);
                }

                @Override
                public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                    super.onAdShowFailed(tpAdError, tpAdInfo);
                    mCallback.onShowFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }

                @Override
                public void onAdLoadFailed(TPAdError tpAdError) {
                    super.onAdLoadFailed(tpAdError);
                    mCallback.onLoadFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    super.onAdClosed(tpAdInfo);
                    mCallback.onClose();
                }

                @Override
                public void onBannerRefreshed() {
                    super.onBannerRefreshed();
                }
            });
            // With auto-show off, the banner appears only through the explicit showAd calls in the
            // ready poll or in Show.
            mBanner.closeAutoShow();
            mBanner.loadAd(mPlacementID);
        }

        @Override
        protected void Show() {
            // Requires a prior Load, because mBanner is null before Load and after Dispose.
            mBanner.showAd();
        }

        @Override
        protected View getBannerView() {
            // Returns null before the first Load and after Dispose.
            return mBanner;
        }

        @Override
        protected boolean hasOnShowEvent() {
            return false;
        }

        @Override
        protected void Dispose() {
            // The null check makes a repeated Dispose, or one made before any Load, leave the
            // banner untouched.
            if (mBanner != null) {
                mBanner.onDestroy();
                mBanner = null;
            }
            // Resetting the flag lets the first onAdLoaded after the next Load start a new ready
            // poll and report onLoadSuccess again.
            mOnLoadedCalled = false;
        }
    }
}
