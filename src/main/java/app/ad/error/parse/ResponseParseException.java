package app.ad.error.parse;

import app.ad.error.AdErrorCode;

/**
 * What the parser throws: its error code is the ENUM_UNKNOWN_* code of the value it could not
 * read.
 */
public class ResponseParseException extends AdParseException {
    public ResponseParseException(AdErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
