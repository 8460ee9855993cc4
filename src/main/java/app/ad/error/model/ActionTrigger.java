package app.ad.error.model;

/**
 * When an overlay element is shown: always, or when the ad is tapped.
 */
public enum ActionTrigger {
    ALWAYS,
    ON_TAP
}
