/*
 * Cordova plugin that builds a device and app profile, keeps a persistent 16-byte device ID, and
 * sends analytics records to a shared static AnalyticsDataStorage queue. On startup it fills
 * m_deviceInfo and loads cached bootstrap data. It then waits for the OAID and the Blockstore-held
 * duid before queuing a DeviceInfo record and a daily Active record, in some cases after a
 * TrackingIO attribution query. A pool thread downloads bootstrap JSON, retrying on I/O errors.
 * JavaScript reaches the plugin through execute, which returns info or queues events. Static
 * fields such as the storage, OAID, attribution and TrackingIO init time are shared by every
 * plugin instance in the process.
 */
package com.evrivio.sdanalytics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance state such as m_deviceInfo, the duid and the bootstrap data sits beside static
 * state that outlives one instance. A second instance reuses the static storage, start time, OAID
 * and attribution, but rebuilds its own device map.
 */
public class CordovaAnalytics extends CordovaPlugin {

    private static final String TAG = "CordovaAnalytics";
    /**
     * Created once by the first pluginInitialize. The static Report* ad methods dereference it, so
     * they must not be called before a plugin instance has initialized.
     */
    private static AnalyticsDataStorage s_dataStorage;
    private String m_channelName;
    private String m_siteName;
    private String m_contentRealm;

    /**
     * Lowercase hex of the 16-byte ID read from or stored to Blockstore. It is 32 characters when
     * set and stays null if the Blockstore read fails.
     */
    private String m_duid;
    /**
     * Set when the first WaitForDUID call starts the Blockstore request, so later callers only
     * queue a callback and no second request is made.
     */
    private boolean m_duidRequested = false;
    private boolean m_duidRequestCompleted = false;
    /**
     * Callbacks waiting for the duid. The field is reset to null once they are run, and later
     * callers run immediately because m_duidRequestCompleted is then true.
     */
    private List<Runnable> m_duidRequestCallbacks = null;
    /**
     * True once OAID waiting is over: below API 29, after an OAID was obtained, or after the
     * 3-second window from s_startTime has passed.
     */
    private static boolean s_oaid_waited = false;
    private static String s_oaid = null;
    /**
     * Process-wide start time in milliseconds, set only while zero, so later plugin instances keep
     * the first value. It feeds firstLaunchTime and the OAID timeout.
     */
    private static long s_startTime = 0;
    /**
     * Milliseconds when notifyTrackingIOInitialized was first called. While zero, attribution
     * queries are parked in s_trackingio_init_cb instead of being sent.
     */
    private static long s_trackingio_init_time = 0;
    /**
     * At most one pending attribution query. Registering another before initialization replaces
     * the previous one.
     */
    private static Runnable s_trackingio_init_cb;

    private Map<String, String> m_deviceInfo;
    /**
     * Query parameters taken from the "ssaci" response header of the bootstrap download, plus raw
     * text and timing keys. It stays null if the header was absent or empty.
     */
    private Map<String, String> m_ServerAssistedClientInfo = null;
    /**
     * Both come from static sources at init. The bootstrap download is skipped when either is null
     * or the name is empty.
     */
    private static String s_bootstrapServer;
    private static String s_bootstrapName;
    private JSONObject m_BootstrapData = null;

    /**
     * Launch count after this start's increment: 1 on the first launch, and one more on each later
     * pluginInitialize.
     */
    private int m_launchCount = 0;

    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
    private static final String LAUNCH_COUNT_PREF_KEY = "xd.lobby.launchcount";
    public static final String FIRST_LAUNCH_TIME_PREF_KEY = "xd.lobby.firstlaunchtime";
    public static final String BOOTSTRAP_DATA_KEY = "xd.lobby.bootstrapdata";

    private static final String ID_FILE_NAME = ".sdadtracid";

    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    private static final String ATTRIBUTION_KEY = "xd.lobby.attribution";
    private static final long ATTRIB_EXPIRE_TIME = 86400 * 90;
    /**
     * Latest attribution values with keys prefixed "ATTR_". They are copied into m_deviceInfo and
     * into every ad event's attributes.
     */
    private static Map<String, String> s_attributionInfo;

    private String m_android_package_name;
    /**
     * Cached raw ID bytes, so the file, preference and generation work in getUniqueID runs once
     * per instance.
     */
    private byte[] m_device_uuid_bytes;
    /**
     * Hex form of m_device_uuid_bytes, set through getUniqueIDHex while getDeviceInfo runs. It is
     * passed to the storage init and returned as "udid".
     */
    private String m_device_uuid;


    /**
     * Order matters here. The device map must exist before checkSignatures and the attribution
     * merge write into it. getDeviceInfo also fills m_device_uuid, which s_dataStorage.init
     * receives. Reports are queued only after the OAID and duid waits, and the bootstrap download
     * runs off the UI thread.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        if (0 == s_startTime) {
            s_startTime = System.currentTimeMillis();
        }

        // The application context is captured for the deferred report lambdas, so they do not hold
        // the activity.
        Context appContext = cordova.getActivity().getApplicationContext();
        if (s_dataStorage == null) {
            s_dataStorage = new AnalyticsDataStorage();
        }
        m_channelName = "";
        m_siteName = "";

        m_android_package_name = appContext.getPackageName();
        ApplicationInfo ai;
        // If metaData is null, the NPE is swallowed: channel and site stay "" and contentRealm
        // stays null. Any key missing from the manifest gets the given default.
        try {
            ai = appContext.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            m_channelName = ai.metaData.getString("LobbyChannelName", "");
            m_siteName = ai.metaData.getString("LobbySiteName", "");
            m_contentRealm = ai.metaData.getString("LobbyContentRealm", "");
            s_bootstrapServer = ai.metaData.getString("SD_BOOTSTRAP_SERVER", null);
            s_bootstrapName = ACRAApplication.getBootstrapName();
        } catch (Exception ignored) {
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        // A stored count of 0 marks the first launch. For example, a stored 4 becomes
        // m_launchCount 5 and is written back at once.
        boolean isFirstLaunch = 0 == (m_launchCount = sharedPreferences.getInt(LAUNCH_COUNT_PREF_KEY, 0));
        m_launchCount += 1;
        sharedPreferences.edit().putInt(LAUNCH_COUNT_PREF_KEY, m_launchCount).apply();

        // First launch time is stored in seconds, from s_startTime / 1000. It is rewritten on the
        // first launch or whenever the stored value is missing or zero.
        long firstLaunchTime = sharedPreferences.getLong(FIRST_LAUNCH_TIME_PREF_KEY, 0);
        if (isFirstLaunch || 0 == firstLaunchTime) {
            firstLaunchTime = s_startTime / 1000;
            sharedPreferences.edit().putLong(FIRST_LAUNCH_TIME_PREF_KEY, firstLaunchTime).apply();
        }

        // getDeviceInfo computes the persistent device ID as a side effect, so m_device_uuid is
        // ready for s_dataStorage.init below.
        m_deviceInfo = getDeviceInfo(this.cordova);
        m_deviceInfo.put("os", "android");
        m_deviceInfo.put("bundleID", m_android_package_name);
        m_deviceInfo.put("launchCount", String.valueOf(m_launchCount));
        m_deviceInfo.put("firstLaunchTime", String.valueOf(firstLaunchTime));
        checkSignatures();

        // A cached copy from an earlier successful download is used until a fresh download
        // replaces it. Unparseable JSON leaves the field null.
        if (null == m_BootstrapData) {
            String bootstrapDataString = sharedPreferences.getString(BOOTSTRAP_DATA_KEY, null);
            if (bootstrapDataString != null) {
                try {
                    m_BootstrapData = new JSONObject(bootstrapDataString);
                } catch (JSONException ignored) {
                }
            }
        }

        s_dataStorage.init(this.cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);

        // A stored result is merged into m_deviceInfo right away, so the DeviceInfo record carries
        // the ATTR_ keys and no new query is made.
        boolean hasAttributionStored = getStoredTrackingIOAttribInfo(this.cordova.getContext());
        // The DeviceInfo and Active records are queued only after the OAID and the duid are
        // resolved or given up on. This way both IDs appear in the record when they are available.
        WaitForDeferredIDsReady(() -> {
            if (hasAttributionStored) {
                ReportDeviceInfo(appContext, m_deviceInfo);
                RecordActive();
            } else {
                tryGetTrackingIOAttribution(() -> {
                    ReportDeviceInfo(appContext, m_deviceInfo);
                    RecordActive();
                });
            }
        });

        // The download uses blocking HTTP, so it runs on Cordova's thread pool. The callback is
        // empty, and 5 allows up to five attempts.
        cordova.getThreadPool().submit(() -> {
            waitForBoostrapData(() -> {
            }, 5);
        });
    }

    /**
     * The OAID wait goes first and the duid wait second. The callback runs only after both,
     * whatever the outcome of each.
     */
    private void WaitForDeferredIDsReady(Runnable callback) {
        WaitForOAID(() -> {
            WaitForDUID(callback);
        });
    }

    /**
     * Collects concurrent waiters so that getDeviceUserID runs once. When it completes, every
     * queued callback runs in the order it was added.
     */
    private void WaitForDUID(Runnable callback) {
        if (m_duidRequestCompleted) {
            callback.run();
            return;
        }

        if (m_duidRequestCallbacks == null) {
            m_duidRequestCallbacks = new ArrayList<>();
        }
        m_duidRequestCallbacks.add(callback);

        if (!m_duidRequested) {
            m_duidRequested = true;
            getDeviceUserID(() -> {
                m_duidRequestCompleted = true;
                // The list is detached before running the callbacks. This means a callback that
                // calls WaitForDUID again takes the immediate path instead of changing the list
                // during iteration.
                List<Runnable> m_duidRequestCallbacksCopy = m_duidRequestCallbacks;
                if (m_duidRequestCallbacksCopy != null) {
                    m_duidRequestCallbacks = null;
                    for (Runnable r : m_duidRequestCallbacksCopy) {
                        r.run();
                    }
                }
            });
        }

    }

    /**
     * Fire-and-forget write. Success or failure is only logged, and the caller goes on with the
     * bytes either way.
     */
    private void storeNewDeviceUserID(BlockstoreClient bsc, byte[] deviceUserId) {
        bsc.storeBytes(
                new StoreBytesData.Builder()
                        .setBytes(deviceUserId)
                        .setKey(DUID_KEY)
                        .build()
        )
                .addOnSuccessListener(response -> Log.d(TAG, "success saved duid to BlockStore"))
                .addOnFailureListener(e -> Log.e(TAG, "failed to save duid to BlockStore"));

    }

    final String DUID_KEY = "duid";

    /**
     * Prefers an ID held in Blockstore. If none exists or it is not 16 bytes, the local ID from
     * getUniqueID is used and also saved to Blockstore. On failure m_duid stays unset, but the
     * callback still runs so waiters are released.
     */
    private void getDeviceUserID(Runnable callback) {
        BlockstoreClient bsc = Blockstore.getClient(cordova.getContext());

        bsc.retrieveBytes(
                new RetrieveBytesRequest.Builder()
                        .setKeys(Collections.singletonList(DUID_KEY))
                        .build()
        ).addOnSuccessListener(response -> {
            RetrieveBytesResponse.BlockstoreData blockStoreData = response.getBlockstoreDataMap().get(DUID_KEY);

            byte[] bytes = null;
            if (blockStoreData != null) {
                bytes = blockStoreData.getBytes();
            }
            if (null == bytes || bytes.length != 16) {
                bytes = getUniqueID(cordova);
                storeNewDeviceUserID(bsc, bytes);
            }
            // For example, 16 bytes become a 32-character lowercase hex string, which is also
            // added to the device map as "duid".
            m_duid = byte2Hex(bytes);
            m_deviceInfo.put("duid", m_duid);
            callback.run();
        }).addOnFailureListener(e -> {
            Log.d(TAG, "onFailure");
            callback.run();
        });
    }



    /**
     * Replaces the static attribution map with this result and copies it into m_deviceInfo. ATTR_
     * keys left in m_deviceInfo from an earlier result are not removed.
     */
    private void mergeToDeviceInfo(JSONObject attributionInfo) {
        if (null == s_attributionInfo) {
            s_attributionInfo = new HashMap<>(attributionInfo.length());
        } else {
            s_attributionInfo.clear();
        }

        // ATTR_time prefers clicktime and falls back to querytime, then to "0". For example,
        // {"nonorganic":1,"querytime":1000} gives ATTR_nonorganic "1" and ATTR_time "1000".
        String timeKey = "clicktime";
        String dateStr = attributionInfo.optString(timeKey, null);
        if (null == dateStr) {
            timeKey = "querytime";
            dateStr = attributionInfo.optString(timeKey, "0");
        }

        Iterator<String> iterator = attributionInfo.keys();
        while (iterator.hasNext()) {
            String propName = iterator.next();
            if (!propName.equals("querytime") && !propName.equals("clicktime")) {
                try {
                    // getString turns non-string values such as the numeric nonorganic flag into
                    // strings.
                    s_attributionInfo.put("ATTR_" + propName, attributionInfo.getString(propName));
                } catch (JSONException ignored) {
                }
            }
        }
        s_attributionInfo.put("ATTR_time", dateStr);
        m_deviceInfo.putAll(s_attributionInfo);
    }

    /**
     * Returns true whenever a stored result parses as JSON, and merges it on the way. The caller
     * then skips the network query. It returns false when nothing is stored or the text is not
     * valid JSON.
     */
    private boolean getStoredTrackingIOAttribInfo(Context appContext) {
        String attributionString = PreferenceManager.getDefaultSharedPreferences(appContext).getString(ATTRIBUTION_KEY, null);
        if (attributionString == null) {
            return false;
        }
        try {
            JSONObject attributionInfo = new JSONObject(attributionString);
            long lastQueryTime = attributionInfo.optLong("querytime", 0);
            long currentTime = new Date().getTime() / 1000;
            mergeToDeviceInfo(attributionInfo);
            return true;
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Saves the raw result JSON so later launches can skip the attribution query.
     */
    private void saveAttributionResult(JSONObject attributionInfo) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.cordova.getContext());
        String result = attributionInfo.toString();
        sharedPreferences.edit().putString(ATTRIBUTION_KEY, result).apply();
    }

    /**
     * Below API 29 no OAID is awaited. From API 29 on, it polls TalkingData every 100 ms until an
     * OAID arrives or 3 seconds have passed since s_startTime. For example, a call made 1 s after
     * start polls about 20 more times before giving up.
     */
    private void WaitForOAID(Runnable callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            s_oaid_waited = true;
            callback.run();
            return;
        }
        if (s_oaid_waited) {
            // The OAID is static but m_deviceInfo belongs to the instance, so a later plugin
            // instance gets the cached value copied in here.
            if (s_oaid != null && !m_deviceInfo.containsKey("oaid")) {
                m_deviceInfo.put("oaid", s_oaid);
            }
            callback.run();
            return;
        }
        String oaid = TalkingDataSDK.getOAID(this.cordova.getContext());
        if (oaid != null && !oaid.isEmpty()) {
            s_oaid = oaid;
            m_deviceInfo.put("oaid", oaid);
            s_oaid_waited = true;
            callback.run();
        } else {
            if (System.currentTimeMillis() > s_startTime + 3000) {
                s_oaid_waited = true;
                callback.run();
            } else {
                // new Handler() binds to the calling thread's looper. This path is reached from
                // pluginInitialize and from getInfo, both on the UI thread.
                new Handler().postDelayed(() -> {
                    WaitForOAID(callback);
                }, 100);
            }
        }
    }

    /**
     * Downloads the bootstrap JSON with a GET request. A non-200 reply ends the attempt without
     * retrying. An IOException schedules another attempt 3 s later while retryCount is above 1.
     * After the last failed attempt the callback is not run.
     */
    private void waitForBoostrapData(Runnable callback, int retryCount) {
        if (s_bootstrapName == null || s_bootstrapServer == null || s_bootstrapName.isEmpty()) {
            callback.run();
            return;
        }

        // A random UUID query parameter makes each request URL distinct.
        String downloadUrl = "https://" + s_bootstrapServer + "/bootstrap/" + s_bootstrapName + ".json?random=" + UUID.randomUUID().toString();
        try {
            long requestTime = System.currentTimeMillis();
            URL urlObj = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            // Only a 200 reply is read. Any other status skips parsing but still disconnects and
            // runs the callback.
            if (200 == conn.getResponseCode()) {
                long returnTime = System.currentTimeMillis();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int length = in.read(buffer); length >= 0; length = in.read(buffer)) {
                    result.write(buffer, 0, length);
                }
                String jsonString = result.toString();
                // The header is read before the streams are closed. It is parsed together with the
                // body and the request and return times.
                String serverAssistedInfo = conn.getHeaderField("ssaci");
                result.close();
                in.close();
                parseBootstrapData(serverAssistedInfo, jsonString, requestTime, returnTime);
            }
            conn.disconnect();
            callback.run();
        } catch (IOException e) {
            if (retryCount > 1) {
                // runs on a pool thread without a looper, so post to the main looper
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The delay runs on the main looper, and the retry itself goes back to the
                    // pool because it performs blocking I/O.
                    cordova.getThreadPool().submit(() -> {
                        waitForBoostrapData(callback, retryCount - 1);
                    });
                }, 3000);
            }
        }
    }

    /**
     * The header value is treated as a URL query string by parsing it after a dummy https URL. For
     * example, "a=1&b=2" gives keys a and b, plus _rawdata, and requestTime such as "1234.567" for
     * 1234567 ms.
     */
    private void parseBootstrapData(String serverAssistedClientInfo, String contentString, long requestTime, long returnTime) {
        if (serverAssistedClientInfo != null && !serverAssistedClientInfo.isEmpty()) {
            Uri uri = Uri.parse("https://localhost/?" + serverAssistedClientInfo);
            m_ServerAssistedClientInfo = new HashMap<>();
            m_ServerAssistedClientInfo.put("_rawdata", serverAssistedClientInfo);
            m_ServerAssistedClientInfo.put("requestTime", String.format("%.3f", requestTime / 1000.0));
            m_ServerAssistedClientInfo.put("returnTime", String.format("%.3f", returnTime / 1000.0));
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                m_ServerAssistedClientInfo.put(name, uri.getQueryParameter(name));
            }
        }

        // Invalid JSON throws before any state changes, so the previous data and preference stay.
        // A valid body replaces both.
        if (contentString != null) {
            try {
                m_BootstrapData = new JSONObject(contentString);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
                boolean hasPreviousBootstrapData = sharedPreferences.contains(BOOTSTRAP_DATA_KEY);
                sharedPreferences.edit().putString(BOOTSTRAP_DATA_KEY, contentString).apply();
                // The storage queue is flushed only on the first bootstrap data ever saved, not on
                // later refreshes.
                if (!hasPreviousBootstrapData) {
                    s_dataStorage.FlushRecordQueue(cordova.getContext());
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Collects up to three MD5 fingerprints. "sign" comes from ACRAApplication's info bytes,
     * "sign2" from the first legacy signature, and "sign3" (API 28+) from the first APK content
     * signer. Each is added only when it differs from the one before, so identical values produce
     * just "sign".
     */
    private void checkSignatures() {
        Context appContext = this.cordova.getActivity().getApplicationContext();
        String appMd5 = null;
        String sigMd5 = null;
        String apkMd5 = null;
        try {
            byte[] infoString = ACRAApplication.getInfoStr();
            if (infoString != null) {
                appMd5 = md5Hex(infoString);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }

        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNATURES);
            // Any exception in these lookups, including a missing signature array, just leaves
            // that fingerprint null.
            if (packageInfo.signatures.length > 0) {
                sigMd5 = md5Hex(packageInfo.signatures[0].toByteArray());
            }
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(m_android_package_name, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = packageInfo.signingInfo;
                Signature[] sigs = si.getApkContentsSigners();
                if (sigs.length > 0) {
                    apkMd5 = md5Hex(sigs[0].toByteArray());
                }
            } catch (Exception ignored) {
            }
        }

        // With appMd5 null, sign2 is still added whenever a signature was read, since the equals
        // check compares against null.
        if (appMd5 != null) {
            m_deviceInfo.put("sign", appMd5);
        }
        if (sigMd5 != null && !sigMd5.equals(appMd5)) {
            m_deviceInfo.put("sign2", sigMd5);
        }
        if (apkMd5 != null && !apkMd5.equals(sigMd5)) {
            m_deviceInfo.put("sign3", apkMd5);
        }
    }

    /**
     * Queued with the same final argument of 1 that Pay and rewarded-video impressions use. Other
     * events use 0 or the shorter overload.
     */
    private void ReportDeviceInfo(Context context, Map<String, String> deviceInfo) {
        s_dataStorage.QueueRecord(context, "DeviceInfo", deviceInfo, 1);
    }

    /**
     * The eCPM double is stored as its String.valueOf text. For example, 1.5 becomes "1.5".
     */
    public static void ReportADImpressionWithAccurateEcpm(Context context, String adType, String ADNetwork, String unit, String aggregator, String aggregatorUnit, String region, String currency, double accurateEcpm) {
        Map<String, String> attrs = new ArrayMap<>(2);
        attrs.put("currency", currency);
        attrs.put("accurateEcpm", String.valueOf(accurateEcpm));
        ReportADEvent(context, "ADImpression", adType, ADNetwork, unit, aggregator, aggregatorUnit, region, attrs);
    }

    public static void ReportADImpression(Context context, String adType, String ADNetwork, String unit, String aggregator, String aggregatorUnit, String region) {
        ReportADEvent(context, "ADImpression", adType, ADNetwork, unit, aggregator, aggregatorUnit, region, null);
    }

    public static void ReportADClick(Context context, String adType, String ADNetwork, String unit, String aggregator, String aggregatorUnit, String region) {
        ReportADEvent(context, "ADClick", adType, ADNetwork, unit, aggregator, aggregatorUnit, region, null);
    }

    /**
     * Public string identifiers that callers pass as the network, aggregator and ad type values of
     * ad events. Only ADType_RewardedVideo is compared inside this class.
     */
    public static String ADNetwork_Pangle = "pangle";
    public static String ADNetwork_Facebook = "facebook";
    public static String ADNetwork_Admob = "admob";
    public static String ADNetwork_Applovin = "applovin";
    public static String ADNetwork_Mintegral = "mintegral";
    public static String ADNetwork_GDT = "gdt";
    public static String ADNetwork_IronSource = "ironsource";
    public static String ADNetwork_UnityAds = "unity";
    public static String ADNetwork_Vungle = "vungle";
    public static String ADNetwork_KS = "ks";
    public static String ADNetwork_Klevin = "klevin";

    public static String ADNetwork_TopOn = "topOn";
    public static String ADNetwork_Sigmob = "sigmob";
    public static String ADNetwork_Adcolony = "adcolony";
    public static String ADNetwork_Inmobi = "inmobi";


    public static String ADAggregator_Topon = "topon";
    public static String ADAggregator_IronSource = "ironsource";

    public static String ADAggregator_Gromore = "gromore";
    public static String ADAggregator_Mi = "mi";
    public static String ADAggregator_Huawei = "huawei";
    public static String ADAggregator_4399 = "4399";

    public static String ADType_Banner = "Banner";
    public static String ADType_RewardedVideo = "RewardedVideo";
    public static String ADType_Splash = "Splash";
    public static String ADType_Interstitial = "Interstitial";
    public static String ADType_Native = "Native";

    /**
     * A cache hit is recorded as "1" and a miss as "0", with no network, unit or region.
     */
    public static void ReportADCacheEfficiency(Context context, boolean isCached, String adType, String aggregator, String aggregatorUnit) {
        Map<String, String> attrs = new ArrayMap<>(1);
        attrs.put("isCached", isCached ? "1" : "0");
        ReportADEvent(context, "ADCacheEfficiency", adType, null, null, aggregator, aggregatorUnit, null, attrs);
    }

    /**
     * The delay is stored as given, in whatever unit the caller uses.
     */
    public static void ReportADResult(Context context, String adType, String aggregator, String aggregatorUnit, boolean isSuccess, long delay) {
        Map<String, String> attrs = new ArrayMap<>(2);
        attrs.put("isSuccess", isSuccess ? "1" : "0");
        attrs.put("delay", String.valueOf(delay));
        ReportADEvent(context, "ADPlayResult", adType, null, null, aggregator, aggregatorUnit, null, attrs);
    }
    /**
     * Attributes are layered in order: base keys, then attribution, then custom attributes. A
     * later layer overwrites an earlier one on a key clash. "type" is always present, even when
     * null.
     */
    private static void ReportADEvent(Context context, String event, String type, String ADNetwork, String unit, String aggregator, String aggregatorUnit, String region, Map<String, String> customAttributes) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("type", type);
        if (ADNetwork != null) {
            attrs.put("network", ADNetwork);
        }
        if (unit != null) {
            attrs.put("unit", unit);
        }
        if (aggregator != null) {
            attrs.put("aggregator", aggregator);
        }
        if (aggregatorUnit != null) {
            attrs.put("aggregatorUnit", aggregatorUnit);
        }
        if (region != null) {
            attrs.put("region", region);
        }
        if (s_attributionInfo != null) {
            attrs.putAll(s_attributionInfo);
        }
        if (customAttributes != null) {
            attrs.putAll(customAttributes);
        }

        // A rewarded-video impression is the only ad event queued with 1. Every other ad event is
        // queued with 0.
        if (ADType_RewardedVideo.equals(type) && "ADImpression".equals(event)) {
            s_dataStorage.QueueRecord(context, event, attrs, 1);
        } else {
            s_dataStorage.QueueRecord(context, event, attrs,0);
        }

    }

    /**
     * Records only the first initialization time. A pending attribution query is taken out of the
     * field before it runs, so one registered during its run is not lost.
     */
    public static void notifyTrackingIOInitialized() {
        if (0 == s_trackingio_init_time) {
            s_trackingio_init_time = System.currentTimeMillis();
        }
        if (s_trackingio_init_cb != null) {
            Runnable callback = s_trackingio_init_cb;
            s_trackingio_init_cb = null;
            callback.run();
        }
    }

    /**
     * The query is sent only when a TrackingIO app key is configured and a device identifier
     * exists. Below API 29 that is the IMEI or the uppercased android_id, and from API 29 on the
     * uppercased OAID. In every other case the callback runs at once.
     */
    private void tryGetTrackingIOAttribution(Runnable callback) {

        CordovaPreferences preferences = this.webView.getPreferences();
        String appKey = preferences.getString("trackingio_app_key", null);
        if (appKey == null) {
            callback.run();
            return;
        }
        String url = "https://uri6.com/tkio/attributionquery?appkey=" + appKey + "&os=android";
        boolean hasDeviceID = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // there's not OAID, need to add device id
            if (m_deviceInfo.containsKey("imei")) {
                url = url + "&imei=" + m_deviceInfo.get("imei");
                hasDeviceID = true;
            } else if (m_deviceInfo.containsKey("android_id")) {
                // The android_id stands in under the imei parameter when no IMEI was read.
                url = url + "&imei=" + m_deviceInfo.get("android_id").toUpperCase();
                hasDeviceID = true;
            }
        } else {
            // Android 10 or higher
            if (m_deviceInfo.containsKey("oaid")) {
                url = url + "&oaid=" + m_deviceInfo.get("oaid").toUpperCase();
                hasDeviceID = true;
            }
        }
        if (!hasDeviceID) {
            callback.run();
        } else {
            String finalUrl = url;
            // If TrackingIO has not reported initialization yet, the query waits in the static
            // slot until notifyTrackingIOInitialized runs it.
            if (0 == s_trackingio_init_time) {
                s_trackingio_init_cb = () -> {

                    sendTrackingioQuery(callback, finalUrl);
                };
            } else {
                sendTrackingioQuery(callback, finalUrl);
            }

        }
    }

    /**
     * Sends no earlier than 2.5 s after TrackingIO initialization. For example, init at 10,000 ms
     * and now at 11,000 ms gives a 1,500 ms delay, and a negative delay posts right away. new
     * Handler() needs a Looper on the calling thread.
     */
    private void sendTrackingioQuery(Runnable callback, String finalUrl) {
        long delay = s_trackingio_init_time + 2500 - System.currentTimeMillis();
        new Handler().postDelayed(() -> {
            // The HTTP request runs on the pool, and the callback is returned to the UI thread
            // where the report lambdas expect to run.
            cordova.getThreadPool().submit(() -> {
                sendTrackingIOAttributionQuery(finalUrl);
                cordova.getActivity().runOnUiThread(callback);
            });
        }, delay);
    }

    /**
     * Any I/O error or non-200 reply is ignored. No result is saved, and the caller's callback
     * still runs afterwards.
     */
    private void sendTrackingIOAttributionQuery(String urlString) {

        try {
            URL urlObj = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (200 == conn.getResponseCode()) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int length = in.read(buffer); length >= 0; length = in.read(buffer)) {
                    result.write(buffer, 0, length);
                }
                String jsonString = result.toString();
                result.close();
                in.close();
                parseTrackingIOResult(jsonString);
            }
            conn.disconnect();
        } catch (IOException ignored) {
        }

    }

    /**
     * A result of "null" or "organic" stores nonorganic 0. "non_organic" stores 1 and copies click
     * and campaign fields, renaming groupid, planid and creativeid to group, plan and creative.
     * Any other result, or a missing info object, leaves the object empty and nothing is saved.
     */
    private void parseTrackingIOResult(String jsonString) {
        JSONObject attributionInfo = new JSONObject();
        try {
            JSONObject body = new JSONObject(jsonString);
            JSONObject info = body.getJSONObject("info");
            switch (info.getString("result")) {
                case "null":
                case "organic":
                    // organic
                    attributionInfo.put("nonorganic", 0);
                    attributionInfo.put("querytime", new Date().getTime() / 1000);
                    break;
                case "non_organic":
                    attributionInfo.put("nonorganic", 1);
                    attributionInfo.put("querytime", new Date().getTime() / 1000);
                    optJsonString(info, "clicktime", attributionInfo,"clicktime");
                    optJsonString(info, "channel", attributionInfo,"channel");
                    optJsonString(info, "spreadname", attributionInfo,"spreadname");
                    optJsonString(info, "groupid", attributionInfo,"group");
                    optJsonString(info, "planid", attributionInfo,"plan");
                    optJsonString(info, "creativeid", attributionInfo,"creative");
                    break;
            }

        } catch (JSONException ignored) {
        }
        if (attributionInfo.length() > 0) {
            // Saving and merging happen on the UI thread, the same thread as the device-map reads.
            cordova.getActivity().runOnUiThread(() -> {
                saveAttributionResult(attributionInfo);
                mergeToDeviceInfo(attributionInfo);
            });
        }
    }

    /**
     * Copies a field only when the source has it, coerced to a string. It returns whether a copy
     * was made.
     */
    private boolean optJsonString(JSONObject srcObj, String srcName, JSONObject dstObj, String dstName) throws JSONException {
        if (srcObj.has(srcName)) {
            dstObj.put(dstName, srcObj.getString(srcName));
            return true;
        }
        return false;
    }

    /**
     * getInfo and isPackageInstalled are handled before RecordActive, so they do not count as
     * activity. Every other action, known or not, records the day's Active first.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getInfo")) {
            getInfo(args, callbackContext);
            return true;
        } else if (action.equals("isPackageInstalled")) {
            isPackageInstalled(args, callbackContext);
            return true;
        }

        RecordActive();

        if (action.equals("onSubAppStart")) {
            onSubAppStart(args, callbackContext);
            return true;
        } else if (action.equals("onLogin")) {
            onLogin(args, callbackContext);
            return true;
        } else if (action.equals("onPay")) {
            onPay(args, callbackContext);
            return true;
        } else if (action.equals("onConsume")) {
            onConsume(args, callbackContext);
            return true;
        } else if (action.equals("onEvent")) {
            onEvent(args, callbackContext);
            return true;
        } else if (action.equals("onPublicEvent")) {
            onPublicEvent(args, callbackContext);
            return true;
        } else if (action.equals("uninstall")) {
            uninstallPackage(args, callbackContext);
            return true;
        } else if (action.equals("cert")) {
            certParse(args, callbackContext);
        } else if (action.equals("getInfoEx")) {
            getInfoEx(args, callbackContext);
        }
        return false;
    }

    public CordovaAnalytics() {
        super();
    }

    /**
     * Replies only after the OAID and duid waits, so a call made soon after launch can take up to
     * about 3 seconds.
     */
    private void getInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The deferred IDs and m_deviceInfo are touched on the UI thread only.
        cordova.getActivity().runOnUiThread(() -> WaitForDeferredIDsReady(() -> {
            try {
                getInfo_after_oaid(args, callbackContext);
            } catch (JSONException ignored) {
            }
        }));
    }

    /**
     * The device map goes first, and the fixed keys overwrite any clash. args[0] must be an array
     * of manifest meta-data keys to copy to the top level. If it is missing, the exception also
     * skips filling "metadata", which stays an empty object.
     */
    private void getInfo_after_oaid(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject metaData = new JSONObject();
        JSONObject preferences = new JSONObject();
        for (Map.Entry<String, String> entry : m_deviceInfo.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        result.put("udid", m_device_uuid);
        result.put("channelName", m_channelName);
        result.put("siteName", m_siteName);
        result.put("contentRealm", m_contentRealm);
        result.put("os", "android");
        try {
            ApplicationInfo ai = cordova.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            JSONArray metaDataKey = args.getJSONArray(0);
            for (int i = 0; i < metaDataKey.length(); i++) {
                String key = metaDataKey.getString(i);
                if (bundle.containsKey(key)) {
                    // Values of any type are stored as their toString text at the top level, while
                    // the "metadata" object keeps the original values.
                    result.put(key, bundle.get(key).toString());
                }
            }

            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    metaData.put(key, value);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        for (Map.Entry<String, ?> entry : this.webView.getPreferences().getAll().entrySet()) {
            preferences.put(entry.getKey(), entry.getValue());
        }
        result.put("metadata", metaData);
        result.put("preference", preferences);
        if (null != m_BootstrapData) {
            result.put("bootstrapData", m_BootstrapData);
        }
        if (null != m_ServerAssistedClientInfo) {
            // Included only after a download returned a non-empty "ssaci" header during this
            // instance's life.
            result.put("ssaci", new JSONObject(m_ServerAssistedClientInfo));
        }

        callbackContext.success(result);
    }

    /**
     * The sub-app ID is set in the storage before AppStart is queued. It is also attached to crash
     * reports.
     */
    private void onSubAppStart(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        String subAppID = args.getString(0);
        s_dataStorage.setSubAppID(subAppID);
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "AppStart");
        CrashReport.putUserData(this.cordova.getActivity().getApplicationContext(), "AppID", subAppID);
        callbackContext.success();
    }

    /**
     * args[0] must be an object with "accountId". If it is missing, the JSONException goes back
     * through execute.
     */
    private void onLogin(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        JSONObject info = args.getJSONObject(0);
        String accountID = info.getString("accountId");
        s_dataStorage.setAccountID(accountID);
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "Logon");
        callbackContext.success();
    }


    /**
     * args are [price, itemName]. The price is stored as Double text, so 2 becomes "2.0".
     */
    private void onConsume(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        Double price = args.getDouble(0);
        String itemName = args.getString(1);
        Map<String, String> kvs = new HashMap<>();
        kvs.put("ItemName", itemName);
        kvs.put("Price", price.toString());
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "Consume", kvs);
        callbackContext.success();
    }

    /**
     * args are [orderId, amount, payMethod, itemName]. The numeric amount from args[1] is stored
     * under the "Currency" key.
     */
    private void onPay(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        String orderId = args.getString(0);
        Double currency = args.getDouble(1);
        String payMethod = args.getString(2);
        String itemName = args.getString(3);
        Map<String, String> kvs = new HashMap<>();
        kvs.put("PayMethod", payMethod);
        kvs.put("OrderID", orderId);
        kvs.put("Currency", currency.toString());
        kvs.put("ItemName", itemName);
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "Pay", kvs, 1);
        callbackContext.success();
    }

    /**
     * Every attribute value is coerced to a string. The record is always queued under the fixed
     * name "Event".
     */
    private void onEvent(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        String name = args.getString(0);
        // The event map follows the name, at args index 1. Only the keys of that object become
        // attributes.
        JSONObject info = args.getJSONObject(1);
        Map<String, String> kvs = new HashMap<>();
        Iterator<String> itor = info.keys();
        while (itor.hasNext()) {
            String key = itor.next();
            String value = info.getString(key);
            kvs.put(key, value);
        }
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), "Event", kvs);
        callbackContext.success();
    }

    /**
     * Same attribute handling as onEvent, but the record is queued under the name the caller
     * passes in args[0].
     */
    private void onPublicEvent(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        String event = args.getString(0);
        JSONObject info = args.getJSONObject(1);
        Map<String, String> kvs = new HashMap<>();
        Iterator<String> itor = info.keys();
        while (itor.hasNext()) {
            String key = itor.next();
            String value = info.getString(key);
            kvs.put(key, value);
        }
        s_dataStorage.QueueRecord(this.cordova.getActivity().getApplicationContext(), event, kvs);
        callbackContext.success();
    }

    /**
     * Active is recorded before the flush, so a new day's Active record goes out with the rest of
     * the queue. The null check covers a pause before any instance has initialized.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (s_dataStorage != null) {
            RecordActive();
            s_dataStorage.FlushRecordQueue(cordova.getContext());
        }

    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (s_dataStorage != null) {
            RecordActive();
        }

    }

    /**
     * Queues at most one Active record per day-of-year change. The default of -1 makes the first
     * call ever record one.
     */
    private void RecordActive() {
        Context context = this.cordova.getActivity().getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int recordDate = sharedPreferences.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);

        int currentDate = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (recordDate != currentDate) {
            s_dataStorage.QueueRecord(context, "Active");
            sharedPreferences.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, currentDate).apply();
        }
    }

    /**
     * Caches the hex form so repeated calls do not repeat the file and preference reads.
     */
    private String getUniqueIDHex(CordovaInterface cordova) {
        if (m_device_uuid != null) {
            return m_device_uuid;
        }

        m_device_uuid = byte2Hex(getUniqueID(cordova));
        return m_device_uuid;
    }

    /**
     * Reads three copies of the ID: the internal file, the preference and the external file. It
     * picks the first valid one in that order, or generates one, and writes it to each place that
     * had none. For example, with internal missing, preference holding A and external holding B, A
     * is chosen and written to the internal file, while external keeps B.
     */
    private byte[] getUniqueID(CordovaInterface cordova) {
        if (m_device_uuid_bytes != null) {
            return m_device_uuid_bytes;
        }
        Context appContext = cordova.getActivity().getApplicationContext();
        File extFile = GetUUIDStorageFile();

        String internalFilePath = appContext.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME;
        File internalFile = new File(internalFilePath);
        byte[] internalIDBytes = tryReadIDFromFile(internalFile);
        byte[] extIDBytes = tryReadIDFromFile(extFile);
        byte[] preferenceIDBytes = tryReadIDFromPref(appContext, PRIVATE_ID_PREF_KEY);

        byte[] uuidBytes = null;
        if (internalIDBytes != null && internalIDBytes.length == 16) {
            uuidBytes = internalIDBytes;
        } else if (preferenceIDBytes != null && preferenceIDBytes.length == 16) {
            uuidBytes = preferenceIDBytes;
        } else if (extIDBytes != null && extIDBytes.length == 16) {
            uuidBytes = extIDBytes;
        }

        if (uuidBytes == null) {
            uuidBytes = GenerateDeviceID(appContext);
        }
        // A null read means the copy is absent or unusable. Writing skips existing files because
        // tryWriteIDToFile only writes a newly created file.
        if (internalIDBytes == null) {
            tryWriteIDToFile(uuidBytes, internalFile);
        }
        if (preferenceIDBytes == null) {
            tryWriteIDToPref(appContext, uuidBytes, PRIVATE_ID_PREF_KEY);
        }
        if (extIDBytes == null) {
            tryWriteIDToFile(uuidBytes, extFile);
        }

        m_device_uuid_bytes = uuidBytes;

        return uuidBytes;
    }

    /**
     * Does a single read of at most 16 bytes. A shorter read, an unreadable file or an I/O error
     * all give null.
     */
    private byte[] tryReadIDFromFile(File extFile) {
        byte[] uuidBytes = null;
        if (extFile != null && extFile.exists() && extFile.canRead()) {
            try {
                FileInputStream fis = new FileInputStream(extFile);
                byte[] temp = new byte[16];
                int readBytes = fis.read(temp, 0, 16);
                fis.close();
                if (16 == readBytes) {
                    uuidBytes = temp;
                }

            } catch (IOException ignored) {
            }
        }
        byte[] empty = new byte[16];
        if (Arrays.equals(uuidBytes, empty)) {
            // uuid reads all 00, need to regenerate
            return null;
        }
        return uuidBytes;
    }

    /**
     * createNewFile returns false for an existing file, so this only fills in a missing file and
     * never overwrites one. Missing parent folders are created first.
     */
    private void tryWriteIDToFile(byte[] uuidBytes, File extFile) {
        if (extFile == null) {
            return;
        }
        try {
            String path = extFile.getParent();
            File parentFolder = new File(path);
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }
            if (parentFolder.exists() && extFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(extFile);
                fos.write(uuidBytes);
                fos.close();
            }
        } catch (IOException ignored) {
        }

    }

    /**
     * Accepts only a Base64 preference value that decodes to exactly 16 bytes. Invalid Base64
     * throws IllegalArgumentException, which is caught and gives null.
     */
    private byte[] tryReadIDFromPref(Context appContext, String key) {
        byte[] result = null;
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
            String base64 = p.getString(PRIVATE_ID_PREF_KEY, null);
            if (null == base64) {
                return null;
            }
            byte[] temp = Base64.decode(base64, Base64.DEFAULT);
            try {
                if (temp.length != 16) {
                    return null;
                }
                result = temp;
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    private void tryWriteIDToPref(Context appContext, byte[] uuidBytes, String key) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                editor.putString(key, Base64.encodeToString(uuidBytes, Base64.DEFAULT));
                // commit writes synchronously, so the ID is on disk before this returns.
                editor.commit();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Adding 0x100 forces three hex digits, and dropping the first leaves two. For example, 0x0A
     * gives 266, which is "10a", then "0a". The byte -1 gives 511, which is "1ff", then "ff".
     */
    private String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns null when external storage is not mounted. Callers then skip reading and writing the
     * external copy.
     */
    private File GetUUIDStorageFile() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent" + File.separator + ID_FILE_NAME;
        return new File(path);

    }

    /**
     * Gives 32 lowercase hex characters from the 16-byte digest.
     */
    private String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = md5.digest(data);
        return byte2Hex(key);
    }

    /**
     * Returns the 16-byte MD5 of the UTF-8 text, or null only if MD5 is unavailable.
     */
    private byte[] hashString(String id) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return messageDigest.digest(id.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The ID is the MD5 of the TalkingData device ID, so the same source ID always gives the same
     * 16 bytes. Random bytes are used only if hashing returns null.
     */
    private byte[] GenerateDeviceID(Context appContext) {
        String deviceID = GetDeviceIDFromTD(appContext);
        byte[] result = hashString(deviceID);
        if (result == null) {
            result = GenerateRandomID(appContext);
        }
        return result;
    }

    private String GetDeviceIDFromTD(Context appContext) {
        return TalkingDataSDK.getDeviceId(appContext);
    }

    /**
     * On API 26+ it tries the platform's strong SecureRandom and falls back to the default
     * instance if that is unavailable.
     */
    private byte[] GenerateRandomID(Context appContext) {
        byte[] uuidBytes = new byte[16];
        SecureRandom sr = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                sr = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException ignore) {
            }
        }
        if (sr == null) {
            sr = new SecureRandom();
        }
        sr.nextBytes(uuidBytes);
        return uuidBytes;
    }

    /**
     * IMEI and carrier data are read only below API 29. Calling getUniqueIDHex here also sets
     * m_device_uuid and m_device_uuid_bytes as a side effect.
     */
    private Map<String, String> getDeviceInfo(CordovaInterface cordova) {
        Map<String, String> result = new HashMap<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GetIMEI(result);
        }
        result.put("uuid", getUniqueIDHex(cordova));

        getDeviceModelInfo(result);
        getDeviceOSInfo(result);
        getSoftwareEnv(result);
        getUserPref(result);
        getAAID(result);
        return result;
    }

    private void getDeviceModelInfo(Map<String, String> result) {
        if (!Build.MANUFACTURER.isEmpty()) {
            result.put("manufacturer", Build.MANUFACTURER);
        }
        if (!Build.MODEL.isEmpty()) {
            result.put("model", Build.MODEL);
        }

        // Display.getSize reports the app's display area in pixels.
        Activity activity = cordova.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        result.put("displayWidth", Integer.toString(width));
        result.put("displayHeight", Integer.toString(height));
    }

    private void getDeviceOSInfo(Map<String, String> result) {
        result.put("os_release", Build.VERSION.RELEASE);
        result.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Reads the WebView provider's version name. Below API 26 it uses reflection on the hidden
     * WebViewFactory class. Any failure simply leaves out "WebviewVer".
     */
    private void getSoftwareEnv(Map<String, String> result) {
        try {
            PackageInfo pinfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pinfo = WebView.getCurrentWebViewPackage();
            } else {
                // The class is loaded by name because it is not part of the public SDK.
                @SuppressLint("PrivateApi")
                Class clazz = Class.forName("android.webkit.WebViewFactory");
                Method method = clazz.getMethod("getLoadedPackageInfo");
                pinfo = (PackageInfo) method.invoke(null);
            }
            String wbVer = pinfo.versionName;
            result.put("WebviewVer", wbVer);
        } catch (Exception ignored) {
        }

        String installFrom = getInstallerPackageName();
        if (installFrom != null) {
            result.put("installFrom", installFrom);
        }
    }

    /**
     * Besides identifiers, collects carrier codes. The SIM operator is used when the SIM is ready,
     * otherwise the network operator. Strings longer than 3 characters are split, so "12345" gives
     * MCC "123" and MNC "45".
     */
    private void GetIMEI(Map<String, String> result) {
        TelephonyManager manager = ((TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        String mcc = null, mnc = null;
        try {
            String imsi = null;
            if (TelephonyManager.SIM_STATE_READY == manager.getSimState()) {
                imsi = manager.getSimOperator();
            }
            if (null == imsi) {
                imsi = manager.getNetworkOperator();
            }
            if (null != imsi) {
                if (imsi.length() > 3) {
                    mcc = imsi.substring(0, 3);
                    mnc = imsi.substring(3);
                }
            }
        } catch (Exception ignored) {
        }
        // The attribution query sends the IMEI, or else android_id, as its device ID.
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            String imei = manager.getDeviceId();
            if (imei != null && !imei.isEmpty()) {
                result.put("imei", imei);
            }
        }
        String androidId = Settings.Secure.getString(cordova.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            result.put("android_id", androidId);
        }

        // From API 30 on, the first modem reporting a non-empty network country wins, and the loop
        // stops there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int ct = manager.getActiveModemCount();
            for (int i = 0; i < ct; i++) {
                String countryCode = manager.getNetworkCountryIso(i);
                if (countryCode != null && !countryCode.isEmpty()) {
                    result.put("CarrierCountryCode", countryCode.toUpperCase());
                    break;
                }
            }

        } else {
            String countryCode = manager.getNetworkCountryIso();
            if (countryCode != null && !countryCode.isEmpty()) {
                result.put("CarrierCountryCode", countryCode.toUpperCase());
            }
        }
        String simNetworkCountry = manager.getSimCountryIso();
        if (simNetworkCountry != null && !simNetworkCountry.isEmpty()) {
            result.put("SimCountryCode", simNetworkCountry.toUpperCase());
        }

        // MNC is added only together with MCC, since both are set from the same split.
        if (mcc != null) {
            result.put("MCC", mcc);
            result.put("MNC", mnc);
        }
    }

    /**
     * Uses the first locale's country, not its language. Only two-letter codes are kept, and they
     * are stored uppercased.
     */
    private void getUserPref(Map<String, String> result) {
        String lang = cordova.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        if (lang.length() == 2) {
            result.put("countryCode", lang.toUpperCase());
        }
    }

    /**
     * Reflection avoids a compile-time dependency on Play services ads. Any failure, including
     * missing classes, is logged and leaves both keys out.
     */
    private void getAAID(Map<String, String> result) {
        try {
            @SuppressLint("PrivateApi")
            Class clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method adInfoMethods = clazz.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = adInfoMethods.invoke(null, cordova.getActivity().getApplicationContext());
            Method idMethod = adInfo.getClass().getMethod("getId");
            Method isLATMethod = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            String aaid = (String) idMethod.invoke(adInfo);
            Boolean isLAD = (Boolean) isLATMethod.invoke(adInfo);
            if (aaid != null) {
                if (aaid.length() > 0) {
                    result.put("aaid", aaid);
                    result.put("aaidLimited", isLAD ? "1" : "0");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "google env not present,no aaid collected");
        }
    }

    /**
     * Checks whether the permission is granted to this app's own package.
     */
    boolean hasPermission(String perm) {

        PackageManager localPackageManager = cordova.getActivity().getApplicationContext().getPackageManager();
        int permPolicyCode = localPackageManager.checkPermission(perm, m_android_package_name);
        if (permPolicyCode == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Replies 1 when the package lookup succeeds. It replies 0 when the lookup throws, as it does
     * for a package that is not installed.
     */
    void isPackageInstalled(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String packageName = args.getString(0);
        try {
            Context c = cordova.getContext();
            //it will throw PackageManager$NameNotFoundException if not installed
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                //return 1 meaning installed
                callbackContext.success(1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callbackContext.success(0);
    }

    /**
     * Replies with [className, fields], where fields holds each public field of ApplicationInfo
     * read by reflection. Fields that cannot be read or put are skipped, and null values do not
     * appear because JSONObject.put drops the key.
     */
    private void getInfoEx(JSONArray jsonArray, CallbackContext callbackContext) {
        JSONArray resultList = new JSONArray();
        JSONObject fields = new JSONObject();
        ApplicationInfo applicationInfo = cordova.getContext().getApplicationInfo();
        resultList.put(applicationInfo.getClass().getName());

        for (Field field : applicationInfo.getClass().getFields()) {
            //Skip enum constants
            if (!field.isEnumConstant()) {
                try {
                    Object value = field.get(applicationInfo);
                    fields.put(field.getName(), value);
                } catch (IllegalAccessException | JSONException ignored) {
                }
            }
        }
        resultList.put(fields);
        callbackContext.success(resultList);
    }

    /**
     * Normalizes an empty installer name to null, so "installFrom" is added only with a real
     * value.
     */
    private String getInstallerPackageName() {
        String installFrom = null;
        try {
            installFrom = cordova.getContext().getPackageManager().getInstallerPackageName(cordova.getContext().getPackageName());
        } catch (Exception e) {
        }
        if (installFrom == null || installFrom.isEmpty())
            return null;
        return installFrom;
    }

    /**
     * Starts the system uninstall screen for this app itself. Success is reported as soon as the
     * screen is launched, not after any uninstall.
     */
    private void uninstallPackage(JSONArray args, CallbackContext callbackContext) {
        String packageUri = cordova.getContext().getPackageName();
        Intent i = new Intent(Intent.ACTION_DELETE);
        i.setData(Uri.parse("package:" + packageUri));
        cordova.getContext().startActivity(i);
        callbackContext.success();
    }

    /**
     * Decodes Base64 certificate data from args[0], parses it as X.509, and returns each
     * certificate re-encoded as Base64. If parsing fails, the certificates gathered so far are
     * still returned with OK status.
     */
    private void certParse(JSONArray args, CallbackContext callbackContext) {
        JSONArray resultList = new JSONArray();
        try {
            byte[] certList = Base64.decode(args.getString(0), Base64.DEFAULT);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates = cf.generateCertificates(new ByteArrayInputStream(certList));
            for (Certificate certificate : certificates) {
                System.out.println(certificate);
                resultList.put(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
            }
        } catch (JSONException | CertificateException e) {
            e.printStackTrace();
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultList));
    }
}
