package app.ad.error.exception;

import app.ad.error.AdErrorCode;

/** A message from an ad's web view that the SDK cannot handle, such as an unknown type code. */
public class WebViewException extends Exception {
    public WebViewException(AdErrorCode errorCode, int value) {
        super(errorCode + ": " + value);
    }
}
