/*
 * Turns a gesture on a custom layout into a tap on a hit item, found at the gesture's start point
 * for the current playback time; when no item is there, the movie callback is told of a play state
 * change.
 */
package app.ad;

import android.view.View;

import com.adkit.sdk.core.model.Hits.HitItem;

public class GestureListener implements AdHolder.Listener {

  public final CustomLayoutView controller;
  public final CustomLayoutView.OnItemTapListener listener;

  public GestureListener(CustomLayoutView controller, CustomLayoutView.OnItemTapListener listener) {
    super();
    this.controller = controller;
    this.listener = listener;
  }

  @Override
  public boolean accepts(Object tag) {
    // Every tag is accepted, so each gesture reaches onGesture.
    return true;
  }

  @Override
  public void onGesture(View v, Object tag, float velX, float velY, float startX, float startY) {
    // Nothing happens until both the layout and the content view are available.
    if (CustomLayoutView.getLayout(this.controller) == null) return;
    if (CustomLayoutView.getContentView(this.controller) == null) return;

    final int ms = CustomLayoutView.getContentView(this.controller).getProgress();
    final HitItem item =
        this.controller.findItemAt(ms, CustomLayoutView.getLayout(this.controller).hitItems, startX, startY);

    // The movie callback is notified only when one is set.
    if (null == item) {
      if (CustomLayoutView.getMovieCallback(this.controller) != null) {
        ((AdContainerView) CustomLayoutView.getMovieCallback(this.controller)).onPlayStateChanged();
      }
      return;
    }

    this.listener.onItemClick(item, ms);
  }
}
