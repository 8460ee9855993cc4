package app.ad.error.net;

/**
 * The outcome of one HTTP exchange. success is false when no response arrived (no connection, an
 * I/O error); then statusCode is 0 and body and text are null.
 */
public class HttpResponse {
    public final boolean success;
    public final int statusCode;
    public final byte[] body;
    public final String text;

    public HttpResponse(boolean success, int statusCode, byte[] body, String text) {
        this.success = success;
        this.statusCode = statusCode;
        this.body = body;
        this.text = text;
    }
}
