package app.ad.error.model;

/**
 * What a tap on the blank space around the movie does.
 */
public enum ClickBehavior {
    NONE,
    SKIP,
    DISMISS,
    TOGGLE_OVERLAYS
}
