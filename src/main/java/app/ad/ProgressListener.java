package app.ad;

/**
 * Notified with the playback position and the duration, both in ms, as the ad plays.
 */
public interface ProgressListener {
    void onProgressChanged(int current, int duration);
}
