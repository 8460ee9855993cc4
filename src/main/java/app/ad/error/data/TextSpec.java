package app.ad.error.data;

/**
 * A text button: its label and its text and background colours ("#rrggbb" or "#aarrggbb").
 */
public class TextSpec {
    public final String label;
    public final String color;
    public final String background;

    public TextSpec(String label, String color, String background) {
        this.label = label;
        this.color = color;
        this.background = background;
    }
}
