/*
 * Click handler that turns the controller's sound on for the given ad frame.
 */
package app.ad;

import android.view.View;
import android.widget.FrameLayout;

public final class SoundOnClickListener implements View.OnClickListener {

  public final LegacyAdController controller;
  public final FrameLayout adFrameForMutingButton;

  public SoundOnClickListener(LegacyAdController controller, FrameLayout adFrameForMutingButton) {
    super();
    this.controller = controller;
    this.adFrameForMutingButton = adFrameForMutingButton;
  }

  @Override
  public void onClick(View view) {
    try {
      this.controller.setSoundEnabled(true, adFrameForMutingButton);
    } catch (Throwable t) {
      // Any failure is reported rather than thrown back into the click dispatch.
      Logger.reportException(t);
    }
  }
}
