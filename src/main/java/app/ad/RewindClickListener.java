package app.ad;

import android.view.View;

public final class RewindClickListener implements View.OnClickListener {
   public final VideoPlayerView view;
   public final LegacyAdController controller;

   public RewindClickListener(VideoPlayerView view, LegacyAdController controller) {
      this.view = view;
      this.controller = controller;
   }

   @Override
   public void onClick(View clickedView) {
      // Passes the player view's position to controller.onClose. Any exception is reported and
      // never escapes the click handler.
      try {
         int currentPosition = this.view.player.getPosition();
         this.controller.onClose(currentPosition);
      } catch (Throwable e) {
         ErrorReporter.reportException(e);
      }

   }
}
