/*
 * Checks that a launch registers the three plugin services with their classes and that only those
 * marked onload already have instances, while GooglePlay is built on its first getPlugin.
 */
package com.evrivio.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ads.tradplus.TradPlusCordova;
import com.evrivio.sdanalytics.CordovaAnalytics;
import org.lantanix.googleplay.GooglePlay;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchRegistersThePluginsAndInitializesTheOnloadOnes() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        PluginManager plugins = AppHarness.appView(activity).getPluginManager();

        Map<String, String> registered = new HashMap<>();
        for (PluginEntry entry : plugins.getPluginEntries()) {
            // Joining the class name and the onload flag lets one assertEquals check both.
            registered.put(entry.service, entry.pluginClass + (entry.onload ? " onload" : ""));
        }
        assertEquals(GooglePlay.class.getName(), registered.get("GooglePlay"));
        assertEquals(CordovaAnalytics.class.getName() + " onload", registered.get("CordovaAnalytics"));
        assertEquals(TradPlusCordova.class.getName() + " onload", registered.get("TradPlusCordova"));

        // pluginMap holds only the plugins created so far; reading it by reflection creates none,
        // as getPlugin would.
        Field pluginMap = PluginManager.class.getDeclaredField("pluginMap");
        pluginMap.setAccessible(true);
        Map<?, ?> started = (Map<?, ?>) pluginMap.get(plugins);
        assertTrue(started.get("CordovaAnalytics") instanceof CordovaAnalytics);
        assertTrue(started.get("TradPlusCordova") instanceof TradPlusCordova);
        // Must come before the getPlugin below, which creates and keeps the GooglePlay instance.
        assertNull(started.get("GooglePlay"));
        assertTrue(plugins.getPlugin("GooglePlay") instanceof GooglePlay);
    }
}
