package app.ad.error.model;

/**
 * Screen orientation of a full-screen player.
 */
public enum OrientationMode {
    FOLLOW_ROTATION,
    LANDSCAPE,
    PORTRAIT
}
