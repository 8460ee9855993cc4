/*
 * Carries an operation's outcome: a success holds a value and a null error, while a failure holds
 * an error and a null value. The fields are public and mutable, so the factories only set up this
 * pairing at creation.
 */
package a.b.a.a.result;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;

public class Result<T> {
    public boolean succeeded;
    public ErrorInfo error;
    public T value;

    public Result(boolean succeeded, ErrorInfo error, T value) {
        this.succeeded = succeeded;
        this.error = error;
        this.value = value;
    }

    /**
     * Callers must check succeeded before reading value, since a failure's value is null.
     */
    public static <T> Result<T> failure(ErrorInfo error) {
        return new Result<T>(false, error, null);
    }

    public static <T> Result<T> failure(AdErrorCode code) {
        return failure(new ErrorInfo(code));
    }

    /**
     * A null value is accepted, so a success result can still hold a null value.
     */
    public static <T> Result<T> success(T value) {
        return new Result<T>(true, null, value);
    }
}
