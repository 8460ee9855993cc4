package app.ad.core.config;

/**
 * A control on the left of the seek bar.
 */
public enum LeftButton {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
