package app.ad.error.model;

/**
 * Screen orientation while full screen: whether it follows rotation, and a forced orientation
 * (ordinal 1 portrait, 2 landscape).
 */
public class LayoutState {
    public final boolean autoRotate;
    public final Orientation orientation;

    public enum Orientation {
        ANY,
        PORTRAIT,
        LANDSCAPE
    }

    public LayoutState(boolean autoRotate, Orientation orientation) {
        this.autoRotate = autoRotate;
        this.orientation = orientation;
    }
}
