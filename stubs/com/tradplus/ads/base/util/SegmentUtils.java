// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): custom segment values.
package com.tradplus.ads.base.util;

import java.util.Map;

public class SegmentUtils {
    /**
     * The map is ignored here, unlike TradPlus.
     */
    public static void initCustomMap(Map<String, String> customMap) {
    }
}
