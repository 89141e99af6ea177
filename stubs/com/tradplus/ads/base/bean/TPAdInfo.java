// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): what an ad filled with.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String tpAdUnitId;
    public String adNetworkId;
    public String adSourceName;
    public String adSourcePlacementId;
    public String ecpm;
    public String ecpmPrecision;
    public String isoCode;
}
