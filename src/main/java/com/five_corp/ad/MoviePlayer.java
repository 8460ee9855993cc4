package com.five_corp.ad;

import app.ad.error.ErrorInfo;

/**
 * The movie player behind a video ad view. Positions are in milliseconds.
 */
public interface MoviePlayer {

    void start();

    void pause();

    /**
     * Prepares playback; the first frame is reported through onMoviePlayerPrepare.
     */
    void prepare();

    /**
     * The playback position in milliseconds.
     */
    int getPosition();

    /**
     * Turns the sound on (true) or off.
     */
    void setAudible(boolean audible);

    /**
     * Rewinds to the start and prepares again, for a replay.
     */
    void reset();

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
