package app.ad.spec.layout;

/**
 * The part of the movie frame a movie item shows, in movie pixels.
 */
public class MovieConfig {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public MovieConfig(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
