/*
 * Result for operations with no value: value is always null, and succeed and fail carry only the
 * outcome and an error.
 */
package a.b.a.a.result;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

public class VoidResult extends Result<Void> {
    public VoidResult(boolean succeeded, ErrorInfo error) {
        super(succeeded, error, null);
    }

    public static VoidResult succeed() {
        return new VoidResult(true, null);
    }

    public static VoidResult fail(ErrorInfo error) {
        return new VoidResult(false, error);
    }

    /**
     * Same as fail(ErrorInfo) with an ErrorInfo built from just the code.
     */
    public static VoidResult fail(AdErrorCode errorCode) {
        return VoidResult.fail(new ErrorInfo(errorCode));
    }
}
