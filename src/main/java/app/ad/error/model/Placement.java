package app.ad.error.model;

/**
 * Size of an overlay element per orientation: the width as a ratio of the screen width, the height
 * as a ratio of that width.
 */
public class Placement {
    public double portraitWidthRatio;
    public double portraitHeightRatio;
    public double landscapeWidthRatio;
    public double landscapeHeightRatio;
}
