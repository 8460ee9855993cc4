package com.adkit.sdk.core.net;

import android.net.Uri;

/**
 * The ad server: every URL the SDK builds for requests, beacons and reports starts from baseUrl.
 * The default is a placeholder host; a run against a local stand-in server sets baseUrl (or the
 * system property adkit.endpoint) before the SDK starts.
 */
public class EndpointConfig {
    public static volatile String baseUrl = System.getProperty("adkit.endpoint", "https://ad-server.example");

    /** A builder on the scheme and host of baseUrl; callers append or set the path. */
    public Uri.Builder baseUriBuilder() {
        return Uri.parse(baseUrl).buildUpon();
    }
}
