/*
 * Contract for a host exposing a FrameLayout container it can show, hide and clear.
 */
package app.ad;

import android.widget.FrameLayout;

public interface AdViewport {
    FrameLayout getContainer();
    void show();
    void hide();
    void clear();
}
