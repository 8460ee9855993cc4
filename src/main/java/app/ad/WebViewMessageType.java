package app.ad;

/**
 * The kinds of message the page's ad script sends in a request URL ("_"), found by code. The
 * bridge routes on the ordinal, so the order of the constants is fixed.
 */
public enum WebViewMessageType {
    ENV_REQUEST(1),
    LOG(2),
    AD_REQUEST(3),
    BEACON(4),
    ERROR(5),
    PING_GIF(6),
    SDK_SPECIFIED(7),
    RELEASE_AD(8);

    public final int code;

    private WebViewMessageType(int value) {
        this.code = value;
    }
}
