package app.ad.core.config;

/**
 * The prefill window, in seconds, added to the play position when buffering a movie.
 */
public class TimeoutSpec {
    public final int seconds;

    public TimeoutSpec(int seconds) {
        this.seconds = seconds;
    }
}
