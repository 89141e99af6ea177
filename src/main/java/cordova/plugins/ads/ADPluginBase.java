package cordova.plugins.ads;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad plugins. The page asks for "load", "show" and "hide" of an ad type ("Splash",
 * "Banner", "RewardedVideo", "Interstitial", "Native") and a placement id; the base keeps the slot
 * objects that the plugin creates, holds the requests until the SDK is ready, places the ad views
 * over the web view and sends the slots' events to the page.
 */
public abstract class ADPluginBase extends CordovaPlugin {

    private static final String TAG = "ADPluginBase";

    /**
     * The networks passed to the IADEventListener calls, both as network and as aggregator.
     */
    public enum ADN_ID {
        UNKNOWN, TRADPLUS, META, ADMOB, CHARTBOOST, TENCENT, CSJ, MINTEGRAL, PANGLE, KUAISHOU, SIGMOB,
        CROSS_PROMOTION, ADX, BAIDU, KLEVIN, TAPTAP, HELIUM
    }

    // Slots by ad type, or by ad type and placement id for slots of instance type 2.
    private final Map<String, ADSlot> mSlots = new HashMap<>();
    // Requests made before the SDK is ready; touched on the UI thread only.
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    /**
     * Read and set on the UI thread only, so no request can slip between the check in execute and
     * the drain in OnInitSuccess.
     */
    private boolean mInitialized = false;
    /**
     * Created on the first banner load and reused by every banner after it.
     */
    private ViewGroup mBannerContainer = null;

    protected abstract String getPluginName();

    protected abstract SplashADBase createSplash();

    protected abstract BannerADBase createBanner();

    protected abstract RewardedVideoADBase createVideo();

    protected abstract InterstitialADBase createInterstitial();

    /** A null slot means the plugin does not offer that ad type. */
    protected abstract NativeADBase createNative();

    /** The banner container over the bottom of the web view: 1 a FrameLayout, 2 a LinearLayout. */
    protected int getBannerADType() {
        // Any value but 2 gives the FrameLayout.
        return 1;
    }

    /** The SDK is ready: the requests made before it now run in order. */
    protected void OnInitSuccess() {
        // Runs on the UI thread like the requests themselves, so mPendingRequests is never touched
        // from two threads.
        cordova.getActivity().runOnUiThread(() -> {
            mInitialized = true;
            // Copied and cleared before the requests run, so each queued request runs once even if
            // OnInitSuccess comes again.
            List<Runnable> pending = new ArrayList<>(mPendingRequests);
            mPendingRequests.clear();
            for (Runnable request : pending) {
                request.run();
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false makes Cordova answer the page with an invalid-action result.
        if (!"load".equals(action) && !"show".equals(action) && !"hide".equals(action)) {
            return false;
        }
        // Type and placement id are required; a missing one throws JSONException before anything
        // is queued.
        String type = args.getString(0);
        String placementID = args.getString(1);
        String uiName = args.optString(2, null);
        // Every request passes through the UI thread, so requests run in the order the page made
        // them, before and after the SDK is ready.
        cordova.getActivity().runOnUiThread(() -> {
            Runnable request = () -> runRequest(action, type, placementID, uiName, callbackContext);
            if (mInitialized) {
                request.run();
            } else {
                mPendingRequests.add(request);
            }
        });
        return true;
    }

    /**
     * Finds or creates the slot, points it at this request's callback and carries out the action.
     */
    private void runRequest(String action, String type, String placementID, String uiName, CallbackContext callbackContext) {
        ADSlot slot = getSlot(type, placementID);
        if (slot == null) {
            callbackContext.error(type + " ads are not offered by " + getPluginName());
            return;
        }
        // Replaced on every request, so the slot's later events go to the latest caller only.
        slot.mPlacementID = placementID;
        slot.mCallback = new ADCallback(slot, callbackContext);
        Log.d(TAG, getPluginName() + " " + action + " " + type + " " + placementID);

        if ("load".equals(action)) {
            slot.Load();
            // The banner view is placed after Load; placeBanner skips a null view or one that
            // already has a parent.
            if (slot instanceof BannerADBase) {
                placeBanner((BannerADBase) slot);
            }
        } else if ("show".equals(action)) {
            slot.mUIName = uiName;
            // A splash gets a fresh full-screen container on each show; closeSlot removes it on
            // close or failure.
            if (slot instanceof SplashADBase) {
                showSplash((SplashADBase) slot);
            } else {
                slot.Show();
                // A slot that sends no show event of its own is shown once it is loaded.
                if (slot instanceof BannerADBase && !((BannerADBase) slot).hasOnShowEvent()) {
                    if (slot.mLoaded) {
                        slot.mCallback.onShow();
                    } else {
                        slot.mShowPending = true;
                    }
                }
            }
        } else {
            // hide takes the slot down and answers at once; the slot stays in mSlots and is reused
            // by the next request.
            closeSlot(slot);
            callbackContext.success();
        }
    }

    /**
     * Looks up by type first; a missing slot, or one of instance type 2, is looked up under
     * "type/placementID", e.g. "Banner/p1". A new slot is stored under the key its instance type
     * calls for at creation, so changing the type later does not move it.
     */
    private ADSlot getSlot(String type, String placementID) {
        ADSlot slot = mSlots.get(type);
        if (slot == null || slot.mInstanceType == 2) {
            slot = mSlots.get(type + "/" + placementID);
            if (slot == null) {
                slot = createSlot(type);
                // Type not offered or unknown: nothing is stored, so the next request asks the
                // plugin again.
                if (slot == null) {
                    return null;
                }
                // Set once, before the slot's first Load or Show.
                slot.cordova = cordova;
                mSlots.put(slot.mInstanceType == 2 ? type + "/" + placementID : type, slot);
            }
        }
        return slot;
    }

    private ADSlot createSlot(String type) {
        switch (type) {
            case "Splash":
                return createSplash();
            case "Banner":
                return createBanner();
            case "RewardedVideo":
                return createVideo();
            case "Interstitial":
                return createInterstitial();
            case "Native":
                return createNative();
            default:
                return null;
        }
    }

    private ViewGroup getContentView() {
        return cordova.getActivity().findViewById(android.R.id.content);
    }

    private void placeBanner(BannerADBase slot) {
        if (mBannerContainer == null) {
            if (getBannerADType() == 2) {
                LinearLayout layout = new LinearLayout(cordova.getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                mBannerContainer = layout;
            } else {
                mBannerContainer = new FrameLayout(cordova.getActivity());
            }
            // Anchored to the bottom of the content view, over the web view, and as tall as the
            // banners in it.
            getContentView().addView(mBannerContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        View view = slot.getBannerView();
        // A view that already has a parent is left where it is, so loading the same banner again
        // adds nothing.
        if (view != null && view.getParent() == null) {
            mBannerContainer.addView(view);
            slot.mView = view;
        }
    }

    private void showSplash(SplashADBase slot) {
        FrameLayout container = new FrameLayout(cordova.getActivity());
        getContentView().addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept as the slot's view, so closeSlot removes the whole container with the splash in it.
        slot.mView = container;
        slot.Show(container);
    }

    /** Removes the view the base placed for the slot, then disposes the slot. */
    private void closeSlot(ADSlot slot) {
        // Only a view with a parent is removed; the shared banner container itself stays.
        if (slot.mView != null && slot.mView.getParent() != null) {
            ((ViewGroup) slot.mView.getParent()).removeView(slot.mView);
        }
        slot.mView = null;
        // Cleared so that a show after a hide waits for the next load.
        slot.mLoaded = false;
        slot.mShowPending = false;
        slot.Dispose();
    }

    /** Listeners that other native code adds to hear of ad impressions and clicks. */
    public interface IADEventListener {
        void onImpression(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit);

        void onClick(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit);
    }

    /**
     * Null until the first listener is added; until then the notifiers do nothing.
     */
    protected static ArrayList<IADEventListener> adEventListeners = null;

    public static void addADEventListener(IADEventListener listener) {
        if (adEventListeners == null) {
            adEventListeners = new ArrayList<IADEventListener>();
        }
        adEventListeners.add(listener);
    }

    protected static void NotifyImpression(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
        if (adEventListeners == null) {
            return;
        }
        for (IADEventListener listener : adEventListeners) {
            // One listener's exception does not keep the others from hearing of the impression.
            try {
                listener.onImpression(network, unit, aggregator, aggregatorUnit);
            } catch (Exception ignored) {
            }
        }
    }

    protected static void NotifyClick(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
        if (adEventListeners == null) {
            return;
        }
        for (IADEventListener listener : adEventListeners) {
            try {
                listener.onClick(network, unit, aggregator, aggregatorUnit);
            } catch (Exception ignored) {
            }
        }
    }

    /** Sends a slot's events to the page on the CallbackContext of the slot's latest request. */
    public class ADCallback {
        private final ADSlot mSlot;
        private final CallbackContext mCallbackContext;

        ADCallback(ADSlot slot, CallbackContext callbackContext) {
            mSlot = slot;
            mCallbackContext = callbackContext;
        }

        public void onLoadSuccess() {
            // Set before the loaded event; a show asked for before the load is sent right after
            // it.
            mSlot.mLoaded = true;
            send("loaded", null);
            if (mSlot.mShowPending) {
                mSlot.mShowPending = false;
                onShow();
            }
        }

        public void onLoadFailed(int code, String message) {
            sendFailure("loadFailed", code, message);
        }

        public void onShow() {
            send("shown", null);
        }

        public void onShowFailed(int code, String message) {
            sendFailure("showFailed", code, message);
        }

        public void onClick() {
            send("clicked", null);
        }

        public void onClose() {
            send("closed", null);
            // closeSlot touches views, so it is posted to the UI thread whatever thread the slot
            // calls from; the event goes out first.
            cordova.getActivity().runOnUiThread(() -> closeSlot(mSlot));
        }

        public void onClose(boolean rewarded) {
            // The closed event here carries rewarded as true or false.
            send("closed", rewarded);
            cordova.getActivity().runOnUiThread(() -> closeSlot(mSlot));
        }

        private void sendFailure(String event, int code, String message) {
            JSONObject result = new JSONObject();
            try {
                result.put("event", event);
                result.put("code", code);
                result.put("message", message);
            } catch (JSONException ignored) {
            }
            sendResult(result);
            // A splash that fails is taken down like a closed one.
            if (mSlot instanceof SplashADBase) {
                cordova.getActivity().runOnUiThread(() -> closeSlot(mSlot));
            }
        }

        private void send(String event, Boolean rewarded) {
            JSONObject result = new JSONObject();
            try {
                result.put("event", event);
                if (rewarded != null) {
                    result.put("rewarded", rewarded.booleanValue());
                }
            } catch (JSONException ignored) {
            }
            sendResult(result);
        }

        private void sendResult(JSONObject result) {
            PluginResult response = new PluginResult(PluginResult.Status.OK, result);
            // Kept open so one call can get many results: loaded, shown, clicked, closed.
            response.setKeepCallback(true);
            mCallbackContext.sendPluginResult(response);
        }
    }

    /** What every slot has; the base sets these before it calls the slot. */
    public static abstract class ADSlot {
        protected CordovaInterface cordova;
        protected String mPlacementID;
        protected String mUIName;
        protected ADCallback mCallback;
        /**
         * Package-private, so plugin code in other packages cannot touch these; only the base
         * reads and sets them.
         */
        int mInstanceType = 1;
        View mView;
        boolean mLoaded = false;
        boolean mShowPending = false;

        /** 1 (the default): one slot object per ad type, reused; 2: one slot object per placement id. */
        protected void setInstanceType(int instanceType) {
            mInstanceType = instanceType;
        }

        /**
         * The defaults do nothing; a slot overrides what its type needs.
         */
        protected void Load() {
        }

        protected void Show() {
        }

        protected abstract void Dispose();
    }

    /** A splash loads when it is shown, in a full-screen container that the base lays over the web view. */
    public static abstract class SplashADBase extends ADSlot {
        /**
         * The container is new on each show, full-screen, and already attached to the content
         * view.
         */
        protected abstract void Show(ViewGroup container);
    }

    public static abstract class BannerADBase extends ADSlot {
        protected abstract View getBannerView();

        /** False for a banner that sends no show event: the base sends "shown" for it. */
        protected boolean hasOnShowEvent() {
            return true;
        }
    }

    public static abstract class RewardedVideoADBase extends ADSlot {
    }

    public static abstract class InterstitialADBase extends ADSlot {
    }

    public static abstract class NativeADBase extends ADSlot {
    }
}
