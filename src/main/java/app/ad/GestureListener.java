package app.ad;

import android.view.View;

import com.adkit.sdk.core.model.Hits.HitItem;

/**
 * Turns a gesture into a tap on the layout item at the gesture's start point and current playback
 * time.
 */
public class GestureListener implements AdHolder.Listener {

  public final AdLayoutView2 controller;
  public final AdLayoutView2.OnItemTapListener listener;

  public GestureListener(AdLayoutView2 controller, AdLayoutView2.OnItemTapListener listener) {
    super();
    this.controller = controller;
    this.listener = listener;
  }

  @Override
  public boolean accepts(Object tag) {
    return true;
  }

  @Override
  public void onGesture(View v, Object tag, float velX, float velY, float startX, float startY) {
    // Nothing happens until both the layout and the listener are set.
    if (AdLayoutView2.getLayout(this.controller) == null) return;
    if (AdLayoutView2.getContentView(this.controller) == null) return;

    final int ms = AdLayoutView2.getContentView(this.controller).getProgress();
    final HitItem item =
        this.controller.findItemAt(ms, AdLayoutView2.getLayout(this.controller).hitItems, startX, startY);

    // A gesture on no item goes to the movie callback as a play-state change, if a callback is
    // set.
    if (null == item) {
      if (AdLayoutView2.getMovieCallback(this.controller) != null) {
        ((AdContainerView) AdLayoutView2.getMovieCallback(this.controller)).onPlayStateChanged();
      }
      return;
    }

    // Velocities are ignored; only the item and the playback time are passed on.
    this.listener.onItemClick(item, ms);
  }
}
