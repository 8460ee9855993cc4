package app.ad.error.response;

/**
 * Receives the parsed ad-check answer.
 */
public interface AdResponseCallback {
    void onResponse(AdResponse response);
}
