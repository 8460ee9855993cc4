/*
 * Forwards window focus changes to the owner view as its viewable flag, so gaining focus counts as
 * viewable.
 */
package app.ad;

import android.view.ViewTreeObserver;

public class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
   public final AdContentView owner;

   public WindowFocusListener(AdContentView owner) {
      this.owner = owner;
   }

   @Override
   public void onWindowFocusChanged(boolean visible) {
      this.owner.setViewable(visible);
   }
}
