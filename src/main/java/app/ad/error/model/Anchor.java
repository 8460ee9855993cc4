package app.ad.error.model;

/**
 * Where an overlay element is anchored in its container. NONE keeps the existing gravity.
 */
public enum Anchor {
    NONE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP_CENTER,
    MIDDLE_LEFT,
    MIDDLE_CENTER,
    MIDDLE_RIGHT,
    BOTTOM_CENTER
}
