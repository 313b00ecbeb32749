// Stand-in for the Google IMA SDK (the ad service); only what this project calls. See AdsLoader and AdsManager.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

    public enum AdErrorType {
        LOAD,
        PLAY
    }

    public enum AdErrorCode {
        FAILED_TO_REQUEST_ADS,
        VAST_EMPTY_RESPONSE,
        VAST_LOAD_TIMEOUT,
        VAST_LINEAR_ASSET_MISMATCH,
        VIDEO_PLAY_ERROR,
        UNKNOWN_ERROR
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AdError [errorType: " + errorType + ", errorCode: " + errorCode + ", message: " + getMessage() + "]";
    }
}
