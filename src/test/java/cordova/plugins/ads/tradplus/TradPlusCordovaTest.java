/*
 * Robolectric tests that drive the TradPlusCordova plugin through AppHarness.call and check what
 * it sends back and what it does to the activity's views. Each call returns a Results whose
 * messages are JSON objects with an "event" key. The events and awaitEvent helpers read those
 * messages in order, and runUntil waits until an expected one appears. TradPlusStandIn is reset
 * before every test and then told which unit ids fail to load, with which SDK code, or what ad
 * info a unit fills with. Views are checked through the android.R.id.content frame, where the
 * splash and banner containers appear as children.
 */
package cordova.plugins.ads.tradplus;

import static com.evrivio.lobby.AppHarness.call;
import static com.evrivio.lobby.AppHarness.runFor;
import static com.evrivio.lobby.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrivio.lobby.AppHarness;
import com.evrivio.lobby.AppHarness.Results;
import com.evrivio.lobby.MainActivity;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusStandIn;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.BootstrapServer;

@RunWith(RobolectricTestRunner.class)
public class TradPlusCordovaTest {
    /**
     * Service name that every call in these tests addresses.
     */
    private static final String ADS = "TradPlusCordova";

    @Before
    public void clearFills() {
        // TradPlusStandIn is set up through static calls, so without this reset a failLoad or
        // setFill from one test would still hold in the next.
        TradPlusStandIn.reset();
    }

    /**
     * Lists the event name of each result in arrival order, so index i here matches
     * results.get(i). It throws if any message is not a JSON object with an event key, which is
     * why replies such as hide's are checked by status instead.
     */
    private static List<String> events(Results results) throws Exception {
        List<String> events = new ArrayList<>();
        // Iterates a copy, so results that arrive while the loop runs cannot disturb it.
        for (PluginResult result : new ArrayList<>(results.results)) {
            events.add(new JSONObject(result.getMessage()).getString("event"));
        }
        return events;
    }

    /**
     * Waits until some result carries the event, then returns that message parsed, so fields such
     * as code or rewarded can be read.
     */
    private static JSONObject awaitEvent(Results results, String event) throws Exception {
        // The check can throw checked JSON exceptions, which the predicate cannot, so they are
        // rethrown unchecked and fail the wait.
        runUntil(event, () -> {
            try {
                return events(results).contains(event);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // indexOf gives the earliest match; a later result with the same event is ignored.
        return new JSONObject(results.get(events(results).indexOf(event)).getMessage());
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void theSdkInitsAtStartAndALoadAskedBeforeRunsOnceItIsReady() throws Exception {
        // The activity is created but not started, so the load asked for below cannot run yet and
        // meets the failure set up after it.
        ActivityController<MainActivity> app = AppHarness.build().create();
        Results early = call(app.get(), ADS, "load", "Interstitial", "inter-early");
        // The load has not run yet: it meets the fill that is set after it was asked for.
        TradPlusStandIn.failLoad("inter-early", 4);
        app.start().resume().visible();
        // SDK code 4 on an interstitial is expected to reach the page as -2, the same mapping that
        // loadFailuresSendTheMappedCode checks once the app is up.
        assertEquals(-2, awaitEvent(early, "loadFailed").getInt("code"));
    }

    @Test
    public void splashShowsFullScreenClosesAndPreloadsTheNext() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // Child count before the show: the splash container is expected at exactly this index, and
        // gone again after the close.
        int views = content(activity).getChildCount();
        Results splash = call(activity, ADS, "show", "Splash", "splash-unit", "launch");
        // Gives the show time to add its container.
        runFor(500);
        ViewGroup container = (ViewGroup) content(activity).getChildAt(views);
        // The container is full height and holds exactly one ad view.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        assertEquals(1, container.getChildCount());

        // The splash closes on its own here; after that its container must be removed, so the
        // count returns to what it was before.
        awaitEvent(splash, "closed");
        assertEquals(views, content(activity).getChildCount());

        // Dispose preloads the next splash a second later: the next show needs no load.
        Thread.sleep(1500);
        // The sleep lets the one-second preload delay pass with margin, and runFor then lets the
        // preload finish.
        runFor(300);
        call(activity, ADS, "show", "Splash", "splash-unit", "launch");
        // Checked straight after the call with no wait, so the ad view can only be there if the
        // preloaded splash was already ready.
        assertEquals(1, ((ViewGroup) content(activity).getChildAt(views)).getChildCount());
    }

    @Test
    public void aSplashThatFailsIsTakenDown() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        int views = content(activity).getChildCount();
        // SDK code 7 for this unit: the splash reports -3 and must not leave its container behind.
        TradPlusStandIn.failLoad("splash-bad", 7);
        Results splash = call(activity, ADS, "show", "Splash", "splash-bad", "launch");
        assertEquals(-3, awaitEvent(splash, "loadFailed").getInt("code"));
        // Time for the container to be removed after the failure.
        runFor(200);
        assertEquals(views, content(activity).getChildCount());
    }

    @Test
    public void bannerLoadsAtTheBottomShowsAndHides() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        Results loading = call(activity, ADS, "load", "Banner", "banner-unit");
        awaitEvent(loading, "loaded");
        // The banner container is expected as the last child of the content frame: a LinearLayout
        // holding the banner view with bottom gravity.
        ViewGroup bannerContainer = (ViewGroup) content(activity).getChildAt(content(activity).getChildCount() - 1);
        assertTrue(bannerContainer instanceof LinearLayout);
        View banner = bannerContainer.getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((LinearLayout.LayoutParams) banner.getLayoutParams()).gravity);

        Results showing = call(activity, ADS, "show", "Banner", "banner-unit", "lobby");
        // Read with no wait: the banner is already loaded, and shown is expected as the first
        // event of the show call.
        assertEquals("shown", events(showing).get(0));

        Results hiding = call(activity, ADS, "hide", "Banner", "banner-unit");
        // hide answers with a plain OK status rather than an event message, so it is checked by
        // status and not through events.
        assertEquals(PluginResult.Status.OK.ordinal(), hiding.get(0).getStatus());
        // Hiding detaches the banner view but keeps the container, which the next load reuses.
        assertNull(banner.getParent());
        assertEquals(0, bannerContainer.getChildCount());

        // loaded again after the hide
        awaitEvent(call(activity, ADS, "load", "Banner", "banner-unit"), "loaded");
        // Same container object as before, now holding the reloaded banner.
        assertEquals(1, bannerContainer.getChildCount());

        // hidden while the loaded banner's ready poll is pending
        call(activity, ADS, "load", "Banner", "banner-quick");
        // Runs the main-looper tasks already due, so the load has started, but not delayed ones
        // such as the pending ready poll.
        shadowOf(Looper.getMainLooper()).idle();
        call(activity, ADS, "hide", "Banner", "banner-quick");
        // Lets the ready poll fire. The container still holds only the banner-unit view, so the
        // hide sent before the poll kept banner-quick from being attached.
        runFor(300);
        assertEquals(1, bannerContainer.getChildCount());
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        awaitEvent(call(activity, ADS, "load", "RewardedVideo", "rv-unit"), "loaded");
        Results watching = call(activity, ADS, "show", "RewardedVideo", "rv-unit", "shop");
        // rewarded is read from the closed event, and the show's callback gets only shown and then
        // closed.
        assertTrue(awaitEvent(watching, "closed").getBoolean("rewarded"));
        assertEquals(List.of("shown", "closed"), events(watching));

        // a second placement has a slot of its own, not loaded yet
        call(activity, ADS, "load", "RewardedVideo", "rv-other");
        // The show is asked without waiting for rv-other's load, so that slot is not ready and the
        // show fails with -5, even though rv-unit is loaded.
        Results early = call(activity, ADS, "show", "RewardedVideo", "rv-other", "shop");
        assertEquals(-5, awaitEvent(early, "showFailed").getInt("code"));
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        awaitEvent(call(activity, ADS, "load", "Interstitial", "inter-unit"), "loaded");
        // An empty placement name is accepted.
        Results showing = call(activity, ADS, "show", "Interstitial", "inter-unit", "");
        awaitEvent(showing, "closed");
        assertEquals(List.of("shown", "closed"), events(showing));
    }

    @Test
    public void nativeAdsAreNotOffered() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        Results result = call(activity, ADS, "load", "Native", "native-unit");
        // Native is refused at once with an ERROR status whose message says it is not offered,
        // instead of an event.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.get(0).getStatus());
        assertTrue(result.get(0).getMessage().contains("not offered"));
    }

    @Test
    public void impressionsAndClicksReachListenersAndAnalytics() throws Exception {
        List<String> heard = new ArrayList<>();
        // Registered first and throws on every callback; the second listener still hearing both
        // events is what shows a failing listener does not stop the others.
        ADPluginBase.addADEventListener(new ADPluginBase.IADEventListener() {
            @Override
            public void onImpression(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
                throw new IllegalStateException("a listener that fails");
            }

            @Override
            public void onClick(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
                throw new IllegalStateException("a listener that fails");
            }
        });
        ADPluginBase.addADEventListener(new ADPluginBase.IADEventListener() {
            @Override
            public void onImpression(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
                // Joins network, unit, aggregator and aggregator unit into one string, which is
                // matched exactly below.
                heard.add("impression " + network + " " + unit + " " + aggregator + " " + aggregatorUnit);
            }

            @Override
            public void onClick(ADN_ID network, String unit, ADN_ID aggregator, String aggregatorUnit) {
                heard.add("click " + network + " " + unit + " " + aggregator + " " + aggregatorUnit);
            }
        });
        // Fill for inter-paid: network id 2 is expected to be reported as ADMOB, and ecpm 12.5 and
        // source name admob to reach the analytics record.
        TPAdInfo admob = new TPAdInfo();
        admob.adNetworkId = "2";
        admob.adSourceName = "admob";
        admob.adSourcePlacementId = "admob-unit";
        admob.ecpm = "12.5";
        admob.ecpmPrecision = "exact";
        TradPlusStandIn.setFill("inter-paid", admob);
        // An id with no known network, expected to be reported as UNKNOWN, and with no ecpm set.
        TPAdInfo unknown = new TPAdInfo();
        unknown.adNetworkId = "999";
        unknown.adSourcePlacementId = "other-unit";
        TradPlusStandIn.setFill("banner-paid", unknown);

        ActivityController<MainActivity> app = AppHarness.launch();
        // The loads start only after BootstrapServer has been asked for bootstrap data at least
        // once.
        runUntil("bootstrap data", () -> BootstrapServer.bootstrapRequests() > 0);
        MainActivity activity = app.get();
        awaitEvent(call(activity, ADS, "load", "Interstitial", "inter-paid"), "loaded");
        awaitEvent(call(activity, ADS, "show", "Interstitial", "inter-paid", ""), "closed");
        // The network and its unit come from the fill's TPAdInfo; TRADPLUS and inter-paid are the
        // aggregator and the unit that the page asked for.
        assertTrue(heard.contains("impression ADMOB admob-unit TRADPLUS inter-paid"));

        Results banner = call(activity, ADS, "load", "Banner", "banner-paid");
        awaitEvent(banner, "loaded");
        ViewGroup bannerContainer = (ViewGroup) content(activity).getChildAt(content(activity).getChildCount() - 1);
        ((ViewGroup) bannerContainer.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(heard.contains("click UNKNOWN other-unit TRADPLUS banner-paid"));
        // The click arrives as a clicked event on the callback of the banner's load call.
        assertTrue(events(banner).contains("clicked"));

        // The test relies on pausing the app to send the collected records to BootstrapServer,
        // then waits for a record that names inter-paid.
        app.pause();
        runUntil("the impression record", () -> {
            for (String report : BootstrapServer.reports()) {
                if (report.contains("\"aggregatorUnit\":\"inter-paid\"")) {
                    return true;
                }
            }
            return false;
        });
        // Each report is a JSON array of records with event and attributes. Every record for
        // inter-paid must be an ADImpression whose accurateEcpm and network are the fill's ecpm
        // and adSourceName.
        for (String report : BootstrapServer.reports()) {
            JSONArray records = new JSONArray(report);
            for (int i = 0; i < records.length(); i++) {
                JSONObject attributes = records.getJSONObject(i).getJSONObject("attributes");
                if ("inter-paid".equals(attributes.optString("aggregatorUnit"))) {
                    assertEquals("ADImpression", records.getJSONObject(i).getString("event"));
                    assertEquals("12.5", attributes.getString("accurateEcpm"));
                    assertEquals("admob", attributes.getString("network"));
                }
            }
        }
    }

    @Test
    public void loadFailuresSendTheMappedCode() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // The failures are set before the loads, so each load meets its unit's code.
        TradPlusStandIn.failLoad("inter-bad", 4);
        TradPlusStandIn.failLoad("banner-bad", 7);
        TradPlusStandIn.failLoad("rv-loading", 8);
        // Mapped codes: SDK 4 becomes -2 and SDK 7 becomes -3.
        assertEquals(-2, awaitEvent(call(activity, ADS, "load", "Interstitial", "inter-bad"), "loadFailed").getInt("code"));
        assertEquals(-3, awaitEvent(call(activity, ADS, "load", "Banner", "banner-bad"), "loadFailed").getInt("code"));
        // "already loading" counts as loaded for a rewarded video
        awaitEvent(call(activity, ADS, "load", "RewardedVideo", "rv-loading"), "loaded");
    }
}
