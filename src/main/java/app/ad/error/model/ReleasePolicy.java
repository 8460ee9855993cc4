package app.ad.error.model;

/**
 * When a shown ad is pinned (its next playable time set): never, at impression, or at view-through.
 */
public enum ReleasePolicy {
    NONE,
    START,
    VIEW_THROUGH
}
