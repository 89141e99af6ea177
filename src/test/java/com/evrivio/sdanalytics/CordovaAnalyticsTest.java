/*
 * Drives the analytics plugin end to end: each test launches the app, often waits until the
 * bootstrap data is saved in the default preferences, triggers events through plugin actions or
 * the static Report methods, and then looks for the records at BootstrapServer. Records are
 * matched by event name and by the deviceID derived from the stored uuid, and the helpers poll the
 * server because posts happen on a background thread. Several tests expect ordinary records to
 * arrive only once the activity is paused, and some event types to be sent at once.
 */
package com.evrivio.sdanalytics;

import static com.evrivio.lobby.AppHarness.call;
import static com.evrivio.lobby.AppHarness.runFor;
import static com.evrivio.lobby.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.lobby.AppHarness;
import com.evrivio.lobby.AppHarness.Results;
import com.evrivio.lobby.MainActivity;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BootstrapServer;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** This app's device id, as its records carry it. */
    private static String deviceId() {
        // Base64-decodes the stored uuid and writes each byte as two lowercase hex digits, so
        // bytes 0x0A and 0xFF give "0aff".
        StringBuilder hex = new StringBuilder();
        for (byte b : Base64.decode(prefs().getString("xd.lobby.uuid", ""), Base64.DEFAULT)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The records of this app that reached the server, oldest first. */
    private static List<JSONObject> received(String event) {
        List<JSONObject> found = new ArrayList<>();
        // Walks every report body in server order and, inside one, in array order, so the list is
        // oldest first.
        try {
            for (String report : BootstrapServer.reports()) {
                JSONArray records = new JSONArray(report);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    // Keeps only this app's records of the asked event, matched by deviceID.
                    if (record.getString("deviceID").equals(deviceId()) && record.getString("event").equals(event)) {
                        found.add(record);
                    }
                }
            }
        } catch (JSONException e) {
            // Unchecked, so the method can be called from the BooleanSupplier lambdas given to
            // runUntil.
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static JSONObject awaitRecord(String event) throws Exception {
        runUntil(event + " record at the server", () -> !received(event).isEmpty());
        // Once any match exists, the oldest one is returned.
        return received(event).get(0);
    }

    private static ActivityController<MainActivity> launchWithBootstrap() throws Exception {
        ActivityController<MainActivity> app = AppHarness.launch();
        // The saved key is taken as the sign that the bootstrap download has finished.
        runUntil("bootstrap data saved", () -> prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        return app;
    }

    @Test
    public void launchRecordsDeviceInfoAndASecondLaunchCountsTwo() throws Exception {
        AppHarness.launch();
        JSONObject first = awaitRecord("DeviceInfo").getJSONObject("attributes");
        assertEquals(deviceId(), first.getString("uuid"));
        // Robolectric reports the device model as robolectric.
        assertEquals("robolectric", first.getString("model"));
        assertTrue(Integer.parseInt(first.getString("displayWidth")) > 0);
        assertEquals("android", first.getString("os"));
        assertEquals("com.evrivio.lobby", first.getString("bundleID"));
        assertEquals("1", first.getString("launchCount"));
        assertTrue(first.getString("duid").matches("[0-9a-f]{32}"));
        awaitRecord("Active");

        // The second launch sees the preferences of the first, so the count rises to 2 while the
        // first-launch time and the ids stay.
        AppHarness.launch();
        runUntil("second DeviceInfo", () -> received("DeviceInfo").size() == 2);
        JSONObject second = received("DeviceInfo").get(1).getJSONObject("attributes");
        assertEquals("2", second.getString("launchCount"));
        assertEquals(first.getString("firstLaunchTime"), second.getString("firstLaunchTime"));
        assertEquals(first.getString("uuid"), second.getString("uuid"));
        assertEquals(first.getString("duid"), second.getString("duid"));
        // one Active record a day
        assertEquals(1, received("Active").size());
    }

    @Test
    public void getInfoAnswersDeviceInfoMetaDataAndBootstrapData() throws Exception {
        MainActivity activity = launchWithBootstrap().get();
        // The extra name asks for that meta-data value, expected back under the same key.
        Results info = call(activity, "CordovaAnalytics", "getInfo", new JSONArray().put("LobbySiteName"));
        runUntil("getInfo", () -> info.size() == 1);

        JSONObject result = new JSONObject(info.get(0).getMessage());
        assertEquals(deviceId(), result.getString("udid"));
        assertTrue(result.getString("duid").matches("[0-9a-f]{32}"));
        assertEquals("official", result.getString("channelName"));
        assertEquals("lobby", result.getString("siteName"));
        assertEquals("global", result.getString("contentRealm"));
        assertEquals("android", result.getString("os"));
        assertEquals("lobby", result.getString("LobbySiteName"));
        assertEquals("lobby", result.getJSONObject("metadata").getString("SD_BOOTSTRAP_NAME"));
        assertEquals("lobby-tradplus-app", result.getJSONObject("preference").getString("tradplus_app_id"));
        assertEquals("https://localhost:18443/report", result.getJSONObject("bootstrapData").getString("reportUrl"));
        assertEquals("127.0.0.1", result.getJSONObject("ssaci").getString("ip"));
    }

    @Test
    public void theFirstBootstrapDownloadFlushesTheQueue() throws Exception {
        launchWithBootstrap();
        assertEquals("https://localhost:18443/report",
                new JSONObject(prefs().getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, "")).getString("reportUrl"));
        // queued at start, sent by the first save of the bootstrap data
        awaitRecord("Active");
    }

    @Test
    public void noBootstrapServerMeansNoRequestAndRecordsStayQueued() throws Exception {
        // Removing the key from Robolectric's package info before launch leaves the app with no
        // bootstrap server to ask.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("SD_BOOTSTRAP_SERVER");
        // Compared with the count before launch, so requests from earlier launches do not matter.
        int before = BootstrapServer.bootstrapRequests();
        ActivityController<MainActivity> app = AppHarness.launch();
        runFor(1000);
        app.pause();
        runFor(1000);
        assertEquals(before, BootstrapServer.bootstrapRequests());
        assertFalse(prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        assertTrue(received("Active").isEmpty());
    }

    @Test
    public void recordsReachTheServerWithTheIdsSetSoFar() throws Exception {
        ActivityController<MainActivity> app = launchWithBootstrap();
        MainActivity activity = app.get();
        // The sub-app id and the account id are set before Pay is queued, so Pay carries both.
        call(activity, "CordovaAnalytics", "onSubAppStart", "poker");
        call(activity, "CordovaAnalytics", "onLogin", new JSONObject().put("accountId", "acc-42"));
        // Arguments are order id, amount, pay method and item; the amount is expected in the
        // Currency attribute as "6.0".
        call(activity, "CordovaAnalytics", "onPay", "order-7", 6.0, "googleplay", "gems100");

        // Awaited without a pause, so Pay is expected to be sent at once.
        JSONObject pay = awaitRecord("Pay");
        assertEquals("poker", pay.getString("subAppID"));
        assertEquals("acc-42", pay.getString("accountID"));
        assertEquals("order-7", pay.getJSONObject("attributes").getString("OrderID"));
        assertEquals("6.0", pay.getJSONObject("attributes").getString("Currency"));
        assertEquals("googleplay", pay.getJSONObject("attributes").getString("PayMethod"));
        assertEquals("gems100", pay.getJSONObject("attributes").getString("ItemName"));
        assertEquals("official", pay.getString("channel"));
        assertEquals("lobby", pay.getString("site"));

        call(activity, "CordovaAnalytics", "onConsume", 2.5, "sword");
        call(activity, "CordovaAnalytics", "onEvent", "BossFight", new JSONObject().put("stage", "boss"));
        call(activity, "CordovaAnalytics", "onPublicEvent", "LevelUp", new JSONObject().put("level", "3"));
        // Half a second without a pause must not send Consume; the pause at the next step does.
        runFor(500);
        assertTrue(received("Consume").isEmpty());
        app.pause();

        assertEquals("sword", awaitRecord("Consume").getJSONObject("attributes").getString("ItemName"));
        assertEquals("2.5", received("Consume").get(0).getJSONObject("attributes").getString("Price"));
        // onEvent records under the name Event with the given attributes, while onPublicEvent
        // records under its own name, LevelUp, with the current account id.
        assertEquals("boss", awaitRecord("Event").getJSONObject("attributes").getString("stage"));
        assertEquals("3", awaitRecord("LevelUp").getJSONObject("attributes").getString("level"));
        assertEquals("acc-42", received("LevelUp").get(0).getString("accountID"));
        assertEquals("poker", awaitRecord("AppStart").getString("subAppID"));
        // AppStart was queued before onLogin, so it still has the empty account id but already has
        // poker.
        assertEquals("", received("AppStart").get(0).getString("accountID"));
        assertEquals("acc-42", awaitRecord("Logon").getString("accountID"));
    }

    @Test
    public void recordsStayQueuedUntilTheServerAnswers200() throws Exception {
        ActivityController<MainActivity> app = launchWithBootstrap();
        awaitRecord("Active");
        // commit() writes at once, so the next flush posts to a URL that does not answer 200 and
        // the Retry record stays queued; Active was awaited first, so it is already gone.
        prefs().edit().putString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, "{\"reportUrl\": \"https://localhost:18443/missing\"}").commit();
        call(app.get(), "CordovaAnalytics", "onEvent", "Retry", new JSONObject().put("try", "1"));
        app.pause();
        // The pause flushes, but to the failing URL, so no Event reaches the report endpoint.
        runFor(1000);
        assertTrue(received("Event").isEmpty());

        prefs().edit().putString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, "{\"reportUrl\": \"https://localhost:18443/report\"}").commit();
        // Resuming and pausing again starts another flush, now to the working URL.
        app.resume().pause();
        assertEquals("1", awaitRecord("Event").getJSONObject("attributes").getString("try"));
        runFor(500);
        // Half a second later there is still one Event, so the kept record was sent once and then
        // dropped from the queue.
        assertEquals(1, received("Event").size());
    }

    @Test
    public void isPackageInstalledAnswersOneOrZero() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // The answers are the strings "1" and "0", not booleans.
        assertEquals("1", call(activity, "CordovaAnalytics", "isPackageInstalled", "com.evrivio.lobby").get(0).getMessage());
        assertEquals("0", call(activity, "CordovaAnalytics", "isPackageInstalled", "com.example.absent").get(0).getMessage());
    }

    @Test
    public void uninstallAsksToDeleteTheAppsOwnPackage() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        call(activity, "CordovaAnalytics", "uninstall");
        // Robolectric records the started intent instead of launching anything; this takes it from
        // that record.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.evrivio.lobby", intent.getDataString());
    }

    @Test
    public void certAnswersEachCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The PKCS12 keystore file and password come from the javax.net.ssl system properties of
        // the test run.
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        byte[] certificate = keyStore.getCertificate("localhost").getEncoded();

        MainActivity activity = AppHarness.launch().get();
        // The certificate goes in as Base64 of its DER bytes and is expected back byte for byte as
        // the only array element.
        Results results = call(activity, "CordovaAnalytics", "cert", Base64.encodeToString(certificate, Base64.DEFAULT));
        JSONArray certificates = new JSONArray(results.get(0).getMessage());
        assertEquals(1, certificates.length());
        assertTrue(java.util.Arrays.equals(certificate, Base64.decode(certificates.getString(0), Base64.DEFAULT)));
    }

    @Test
    public void getInfoExAnswersTheApplicationInfo() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        JSONArray result = new JSONArray(call(activity, "CordovaAnalytics", "getInfoEx").get(0).getMessage());
        // Element 0 names the class and element 1 is an object with a packageName.
        assertTrue(result.getString(0).endsWith("android.content.pm.ApplicationInfo"));
        assertEquals("com.evrivio.lobby", result.getJSONObject(1).getString("packageName"));
    }

    @Test
    public void storedAttributionGoesIntoDeviceInfoAndAdEvents() throws Exception {
        // Stored before launch, so the first DeviceInfo picks it up; clicktime is expected as
        // ATTR_time and querytime not at all.
        prefs().edit().putString("xd.lobby.attribution",
                "{\"nonorganic\": 1, \"channel\": \"video\", \"clicktime\": \"1700000000\", \"querytime\": 1700000500}").commit();
        ActivityController<MainActivity> app = AppHarness.launch();
        JSONObject deviceInfo = awaitRecord("DeviceInfo").getJSONObject("attributes");
        assertEquals("1", deviceInfo.getString("ATTR_nonorganic"));
        assertEquals("video", deviceInfo.getString("ATTR_channel"));
        assertEquals("1700000000", deviceInfo.getString("ATTR_time"));
        assertFalse(deviceInfo.has("ATTR_querytime"));

        // A static report with the application context and no plugin call; it arrives after the
        // pause and carries the same attribution.
        CordovaAnalytics.ReportADClick(app(), CordovaAnalytics.ADType_RewardedVideo, "admob", "unit-1", "tradplus", "tp-1", "CN");
        app.pause();
        JSONObject click = awaitRecord("ADClick").getJSONObject("attributes");
        assertEquals("video", click.getString("ATTR_channel"));
        assertEquals("unit-1", click.getString("unit"));
    }

    @Test
    public void staticAdReportsQueueTheirAttributes() throws Exception {
        ActivityController<MainActivity> app = launchWithBootstrap();
        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(app(), CordovaAnalytics.ADType_Interstitial, "admob", "unit-2", "tradplus", "tp-2", "US", "CNY", 12.5);
        CordovaAnalytics.ReportADCacheEfficiency(app(), true, CordovaAnalytics.ADType_Banner, "tradplus", "tp-3");
        CordovaAnalytics.ReportADResult(app(), CordovaAnalytics.ADType_Splash, "tradplus", "tp-4", false, 350);
        // None of the three is sent by itself within half a second.
        runFor(500);
        assertTrue(received("ADImpression").isEmpty());

        // a rewarded-video impression goes at once
        CordovaAnalytics.ReportADImpression(app(), CordovaAnalytics.ADType_RewardedVideo, "pangle", "unit-5", "tradplus", "tp-5", "JP");
        // Two impressions, because the rewarded-video post sends the whole queue, the earlier
        // interstitial one included, in file order.
        runUntil("impressions sent", () -> received("ADImpression").size() == 2);
        JSONObject accurate = received("ADImpression").get(0).getJSONObject("attributes");
        assertEquals("Interstitial", accurate.getString("type"));
        assertEquals("admob", accurate.getString("network"));
        assertEquals("tp-2", accurate.getString("aggregatorUnit"));
        assertEquals("US", accurate.getString("region"));
        assertEquals("CNY", accurate.getString("currency"));
        // The eCPM travels as a string, so it is parsed and compared with a small tolerance.
        assertEquals(12.5, Double.parseDouble(accurate.getString("accurateEcpm")), 1e-9);
        // true becomes "1", just as false becomes "0" and 350 becomes "350" below.
        assertEquals("1", awaitRecord("ADCacheEfficiency").getJSONObject("attributes").getString("isCached"));
        JSONObject result = awaitRecord("ADPlayResult").getJSONObject("attributes");
        assertEquals("0", result.getString("isSuccess"));
        assertEquals("350", result.getString("delay"));
    }
}
