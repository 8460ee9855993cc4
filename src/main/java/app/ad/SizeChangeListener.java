package app.ad;

/**
 * Notified with the new width and height after a size change.
 */
public interface SizeChangeListener {
    void onSizeChanged2(int width, int height);
}
