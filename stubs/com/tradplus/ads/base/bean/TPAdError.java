// Stand-in for the TradPlus ad SDK (an ad service no registry here serves): a load or show error.
package com.tradplus.ads.base.bean;

public class TPAdError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public TPAdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
