package app.ad.error.params;

/** Fixed values every ad-server URL carries: the SDK version and the request protocol version. */
public class AdRequestParams {
    public final String sdkVersion = "20200423";
    public final int protocolVersion = 1;
}
