// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): custom segment values.
package com.tradplus.ads.base.util;

import java.util.HashMap;
import java.util.Map;

public class SegmentUtils {
    private static Map<String, String> s_customMap = new HashMap<>();

    public static void initCustomMap(Map<String, String> customMap) {
        s_customMap = new HashMap<>(customMap);
    }
}
