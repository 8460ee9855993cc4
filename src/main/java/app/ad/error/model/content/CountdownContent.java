package app.ad.error.model.content;

/**
 * A countdown item: a ring with the seconds left, in these colours.
 */
public class CountdownContent {
    public final String textColor;
    public final String trackColor;
    public final String progressColor;
    public final String fillColor;

    public CountdownContent(String textColor, String trackColor, String progressColor, String fillColor) {
        this.textColor = textColor;
        this.trackColor = trackColor;
        this.progressColor = progressColor;
        this.fillColor = fillColor;
    }
}
