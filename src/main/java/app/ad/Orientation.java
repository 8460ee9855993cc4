/*
 * Two orientation values: portrait and landscape.
 */
package app.ad;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
