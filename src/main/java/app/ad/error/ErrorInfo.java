package app.ad.error;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable error value: the SDK error code, an optional message, the throwable that caused it
 * and the error it was reported from. Result and VoidResult carry it on failure.
 */
public class ErrorInfo {
    public final AdErrorCode errorCode;
    public final String message;
    public final Throwable throwable;
    public final ErrorInfo cause;

    public ErrorInfo(AdErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public ErrorInfo(AdErrorCode errorCode, String message) {
        this(errorCode, message, null, null);
    }

    public ErrorInfo(AdErrorCode errorCode, Throwable throwable) {
        this(errorCode, null, throwable, null);
    }

    public ErrorInfo(AdErrorCode errorCode, String message, Throwable throwable) {
        this(errorCode, message, throwable, null);
    }

    public ErrorInfo(AdErrorCode errorCode, String message, Throwable throwable, ErrorInfo cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }

    /** The POST body of the error beacon: code, message, stack trace and the chain of causes. */
    public String toRequestBody() {
        return toJson().toString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errorCode == null ? 0 : errorCode.code);
            if (message != null) {
                json.put("message", message);
            }
            if (throwable != null) {
                json.put("stackTrace", Log.getStackTraceString(throwable));
            }
            if (cause != null) {
                json.put("cause", cause.toJson());
            }
        } catch (JSONException e) {
            // Only non-finite numbers make put fail; none are put here.
        }
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ErrorInfo{code=").append(errorCode);
        if (message != null) {
            sb.append(", message=").append(message);
        }
        if (throwable != null) {
            sb.append(", throwable=").append(throwable);
        }
        if (cause != null) {
            sb.append(", cause=").append(cause);
        }
        return sb.append('}').toString();
    }
}
