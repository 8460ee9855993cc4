package app.ad.error.report;

/** How the ad was shown when a beacon was made. */
public enum ShowMode {
    NORMAL,
    FULL_SCREEN
}
