package app.ad;

/**
 * A view that shows how far the movie has played.
 */
public interface ProgressView {
    void setProgress(int currentMs, int durationMs);
}
