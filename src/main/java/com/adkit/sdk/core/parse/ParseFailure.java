package com.adkit.sdk.core.parse;

import app.ad.error.AdErrorCode;

/**
 * A response or stored file that is valid JSON but holds a value the parser does not know, such
 * as an unknown enum code. errorCode names what was wrong.
 */
public class ParseFailure extends Exception {
    public final AdErrorCode errorCode;

    public ParseFailure(AdErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
