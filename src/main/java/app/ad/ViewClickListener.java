package app.ad;

import android.view.View;

public class ViewClickListener implements View.OnClickListener {
   public final AdContainerView2 view;

   public ViewClickListener(AdContainerView2 view) {
      this.view = view;
   }

   @Override
   public void onClick(View clickedView) {
      AdClickHandler clickHandler;
      AdContainerView2 target;
      try {
         // A cleared reference returns null, and the click is then ignored.
         clickHandler = (AdClickHandler)AdContainerView2.getPendingRef(this.view).get();
         if (clickHandler == null) {
            return;
         }

         target = this.view;
      } catch (Throwable e) {
         ErrorReporter.reportException(e);
         return;
      }

      PlayerEventListener eventListener = (PlayerEventListener)clickHandler;
      // Errors in the lookup and in the dispatch are each reported and swallowed, so neither
      // escapes onClick.
      try {
         eventListener.onPlayerEvent(target);
      } catch (Throwable e) {
         ErrorReporter.reportException(e);
      }

   }
}
