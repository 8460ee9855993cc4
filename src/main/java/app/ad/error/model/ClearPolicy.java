package app.ad.error.model;

/**
 * How long the ad stays in the store: until it expires, or only until its first impression.
 */
public enum ClearPolicy {
    UNTIL_EXPIRED,
    UNTIL_IMPRESSION
}
