package app.ad;

/**
 * code is explicit and starts at 1, so reordering constants leaves it unchanged.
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
