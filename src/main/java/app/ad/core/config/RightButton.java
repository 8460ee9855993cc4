package app.ad.core.config;

/**
 * A control on the right of the seek bar.
 */
public enum RightButton {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
