package app.ad.error.model.layout;

/**
 * What a tap on a custom layout's hit area does.
 */
public enum HitType {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    FULL_SCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
