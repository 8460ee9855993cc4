package app.ad.error.model;

/**
 * How tapped-in overlay elements behave; fadeDuration (ms) hides them again after that delay.
 */
public class OverlayStyle {
    public final boolean enabled;
    public final Integer fadeDuration;

    public OverlayStyle(boolean enabled, Integer fadeDuration) {
        this.enabled = enabled;
        this.fadeDuration = fadeDuration;
    }
}
