/*
 * Forwards a click on an ad content view to that view's pending click handler, which is held by
 * reference and cast to PlayerEventListener. A cleared reference means the click is dropped.
 * Errors during lookup or dispatch are reported to ErrorReporter rather than thrown.
 */
package app.ad;

import android.view.View;

public class ViewClickListener implements View.OnClickListener {
   public final AdContentView view;

   public ViewClickListener(AdContentView view) {
      this.view = view;
   }

   @Override
   public void onClick(View clickedView) {
      AdClickHandler clickHandler;
      AdContentView target;
      try {
         clickHandler = (AdClickHandler)AdContentView.getPendingRef(this.view).get();
         if (clickHandler == null) {
            return;
         }

         target = this.view;
      } catch (Throwable e) {
         ErrorReporter.reportException(e);
         return;
      }

      PlayerEventListener eventListener = (PlayerEventListener)clickHandler;
      try {
         eventListener.onPlayerEvent(target);
      } catch (Throwable e) {
         ErrorReporter.reportException(e);
      }

   }
}
