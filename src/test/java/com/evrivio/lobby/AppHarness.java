/*
 * Starts MainActivity under Robolectric with BootstrapServer already listening at the address from
 * the SD_BOOTSTRAP_SERVER meta-data, finds the Cordova web view and plugins through reflection,
 * and calls plugin actions while collecting what they send back. Time advances in steps that run
 * the paused main looper and also sleep in real time, because background threads and the server
 * work on the wall clock.
 */
package com.evrivio.lobby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.BootstrapServer;

/** Starts the app as a person would, with the stand-in server up, and runs its looper. */
public final class AppHarness {

    public static ActivityController<MainActivity> launch() throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return build().setup();
    }

    /** The app, not yet created. */
    public static ActivityController<MainActivity> build() throws Exception {
        // The server starts before the activity exists, so requests made at creation can reach it.
        BootstrapServer.start(metaData("SD_BOOTSTRAP_SERVER"));
        return Robolectric.buildActivity(MainActivity.class);
    }

    public static String metaData(String key) throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
    }

    public static CordovaWebView appView(CordovaActivity activity) throws ReflectiveOperationException {
        // appView is not public in CordovaActivity, so it is read through reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) throws ReflectiveOperationException {
        return appView(activity).getPluginManager().getPlugin(service);
    }

    /** Runs the main looper, 100 ms of its clock at a time as the wall clock goes, until done. */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // 300 steps of 100 ms: the wait gives up after about 30 s of looper clock and of real
        // time.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            step();
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for this much of its clock. */
    public static void runFor(long millis) throws InterruptedException {
        // Rounds up to whole steps: 250 ms runs three steps, 300 ms of looper time.
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The sleep gives background threads real time to catch up with the advanced looper clock.
        Thread.sleep(100);
    }

    /** The results that a plugin sends the page for one call. */
    public static class Results extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public synchronized int size() {
            return results.size();
        }

        public synchronized PluginResult get(int i) {
            return results.get(i);
        }
    }

    public static Results call(CordovaActivity activity, String service, String action, Object... args) throws Exception {
        Results results = new Results(appView(activity));
        // Answers may come later, so callers poll size() with runUntil instead of reading results
        // at once.
        plugin(activity, service).execute(action, new JSONArray(args), results);
        return results;
    }
}
