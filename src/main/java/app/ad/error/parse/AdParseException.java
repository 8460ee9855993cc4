package app.ad.error.parse;

import app.ad.error.AdErrorCode;

import com.adkit.sdk.core.parse.ParseFailure;

/**
 * A parse failure of an ad response.
 */
public class AdParseException extends ParseFailure {
    public AdParseException(AdErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
