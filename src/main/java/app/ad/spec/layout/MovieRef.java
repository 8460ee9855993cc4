package app.ad.spec.layout;

/**
 * The ad's movie as a layout item; a null config shows the whole frame.
 */
public class MovieRef {
    public final MovieConfig config;

    public MovieRef(MovieConfig config) {
        this.config = config;
    }
}
