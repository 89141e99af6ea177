// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): a loaded ad.
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
