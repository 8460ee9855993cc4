package app.ad.error.model;

/**
 * What a click does with the ad's click url.
 */
public enum RedirectType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
