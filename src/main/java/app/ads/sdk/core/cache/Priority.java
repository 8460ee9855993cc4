package app.ads.sdk.core.cache;

/** How urgently a movie is wanted, lowest first: preloading, a loaded ad, an ad playing now. */
public enum Priority {
    DEFAULT,
    LOADED,
    PLAYING;

    /** Negative, zero or positive as a is lower than, equal to or higher than b. */
    public static int compare(Priority a, Priority b) {
        return a.ordinal() - b.ordinal();
    }
}
