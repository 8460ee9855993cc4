package app.ad.error.model.beacon;

/**
 * The event a third-party tracking url is fired on.
 */
public enum TrackEvent {
    LOADED,
    IMPRESSION,
    VIEWABLE_IMPRESSION,
    PAUSE,
    RESUME,
    REWIND,
    CLICK_BEACON,
    CLOSE,
    ERROR,
    VT_100
}
