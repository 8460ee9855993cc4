package com.five_corp.ad;

import app.ad.error.ErrorInfo;

/**
 * The movie player behind a video ad view. Its two implementations name the same operations
 * differently (one with single letters, one with descriptive names), so each pair below is one
 * operation whose default delegates to the other name; an implementation overrides one name of
 * each pair. Positions are in milliseconds.
 */
public interface MoviePlayer {

    void start();

    void pause();

    /**
     * Prepares playback; the first frame is reported through onMoviePlayerPrepare.
     */
    default void c() {
        prepare();
    }

    default void prepare() {
        c();
    }

    /**
     * The playback position in milliseconds.
     */
    default int d() {
        return getPosition();
    }

    default int getPosition() {
        return d();
    }

    /**
     * Turns the sound on (true) or off.
     */
    default void a(boolean audible) {
        setAudible(audible);
    }

    default void setAudible(boolean audible) {
        a(audible);
    }

    /**
     * Rewinds to the start and prepares again, for a replay.
     */
    default void b() {
        reset();
    }

    default void reset() {
        b();
    }

    /**
     * Called when the view is hidden or detached.
     */
    default void e() {
    }

    /**
     * Receives the player's state changes on the main thread.
     */
    interface MoviePlayerCallbacks {

        void onMoviePlayerPrepare(MoviePlayer moviePlayer);

        void onMoviePlayerRecoverable(MoviePlayer moviePlayer);

        void willMoviePlayerRelease();

        void onMoviePlayerStall(MoviePlayer moviePlayer);

        void onMoviePlayerPause(MoviePlayer moviePlayer);

        void onMoviePlayerComplete(MoviePlayer moviePlayer);

        void onMoviePlayerError(MoviePlayer moviePlayer, ErrorInfo error);
    }
}
