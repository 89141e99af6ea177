/*
 * Appends analytics events as one-line JSON records to a queue file and, on one background thread,
 * posts the whole queue as a JSON array to the reportUrl in the saved bootstrap data. s_queueLock
 * covers only the file reads and writes, so the post never blocks QueueRecord. After a 200 answer
 * the sender drops just as many leading lines as it sent.
 */
package com.evrivio.sdanalytics;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the analytics records in a queue file in the app's files dir, one JSON record a line, and
 * posts them to the report server that the bootstrap data names.
 */
public class AnalyticsDataStorage {

    private static final String TAG = "AnalyticsDataStorage";
    private static final String QUEUE_FILE_NAME = "sdanalytics.queue";
    /**
     * Static, so every instance that touches the one per-app queue file takes the same lock.
     */
    private static final Object s_queueLock = new Object();
    // One sender thread, so that flushes run one after another and never post a record twice.
    private static final ExecutorService s_sender = Executors.newSingleThreadExecutor();

    /**
     * Read at queue time only; changing an id later does not alter records already in the file.
     */
    private String m_deviceID;
    private String m_accountID;
    private String m_subAppID = "";
    private String m_channelName;
    private String m_siteName;

    public void init(Activity activity, String deviceID, String accountID, String channelName, String siteName) {
        m_deviceID = deviceID;
        m_accountID = accountID;
        m_channelName = channelName;
        m_siteName = siteName;
    }

    public void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    public void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void QueueRecord(Context context, String event) {
        QueueRecord(context, event, null, 0);
    }

    public void QueueRecord(Context context, String event, Map<String, String> attributes) {
        QueueRecord(context, event, attributes, 0);
    }

    /** Appends a record to the queue; flushNow 1 sends the queue at once. */
    public void QueueRecord(Context context, String event, Map<String, String> attributes, int flushNow) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", event);
            // Whole seconds since the epoch: 12,345,678 ms becomes 12,345.
            record.put("time", System.currentTimeMillis() / 1000);
            record.put("deviceID", m_deviceID);
            record.put("accountID", m_accountID);
            record.put("subAppID", m_subAppID);
            record.put("channel", m_channelName);
            record.put("site", m_siteName);
            // A null map still gives an empty object, so every record has an attributes key.
            record.put("attributes", attributes == null ? new JSONObject() : new JSONObject(attributes));
        } catch (JSONException ignored) {
        }
        // Without the lock this append could land between the sender's read and rewrite of the
        // file and be lost.
        synchronized (s_queueLock) {
            try (OutputStream out = new FileOutputStream(getQueueFile(context), true)) {
                // The newline ends the record; the sender splits the file into records by line.
                out.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "failed to queue " + event, e);
            }
        }
        // Only 1 flushes; 0 or any other value just queues.
        if (flushNow == 1) {
            FlushRecordQueue(context);
        }
    }

    /** Posts the queued records off the UI thread; they stay queued until the server answers 200. */
    public void FlushRecordQueue(Context context) {
        Context appContext = context.getApplicationContext();
        s_sender.execute(() -> sendQueue(appContext));
    }

    private void sendQueue(Context context) {
        String reportUrl = null;
        // Read on every flush, so a changed reportUrl applies from the next flush on.
        String bootstrapData = PreferenceManager.getDefaultSharedPreferences(context).getString(CordovaAnalytics.BOOTSTRAP_DATA_KEY, null);
        if (bootstrapData != null) {
            try {
                reportUrl = new JSONObject(bootstrapData).optString("reportUrl", null);
            } catch (JSONException ignored) {
            }
        }
        // With no bootstrap data or no reportUrl nothing is sent and the queue file is left as it
        // is.
        if (reportUrl == null) {
            return;
        }

        List<String> records;
        // A snapshot taken under the lock; the post below runs without it.
        synchronized (s_queueLock) {
            records = readQueue(context);
        }
        if (records.isEmpty()) {
            return;
        }
        // Each line is already a JSON object, so lines {"a":1} and {"b":2} give [{"a":1},{"b":2}].
        String body = "[" + String.join(",", records) + "]";

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            // Any code but exactly 200 keeps every record, and the next flush posts them all
            // again.
            if (200 != responseCode) {
                Log.d(TAG, "report answered " + responseCode + ", records kept");
                return;
            }
        } catch (IOException e) {
            Log.d(TAG, "report failed, records kept: " + e);
            return;
        }

        // Records queued while the post ran stand after the ones sent, and stay.
        synchronized (s_queueLock) {
            List<String> queue = readQueue(context);
            try {
                Files.write(getQueueFile(context).toPath(), queue.subList(records.size(), queue.size()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e(TAG, "failed to drop sent records", e);
            }
        }
        Log.d(TAG, "reported " + records.size() + " records");
    }

    /**
     * A missing or unreadable file gives an empty list, which the sender takes as nothing to send.
     */
    private static List<String> readQueue(Context context) {
        File file = getQueueFile(context);
        try {
            if (file.exists()) {
                return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to read the queue", e);
        }
        return new ArrayList<>();
    }

    private static File getQueueFile(Context context) {
        return new File(context.getFilesDir(), QUEUE_FILE_NAME);
    }
}
