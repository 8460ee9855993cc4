/*
 * Task that calls LayoutController.initTrackerFor with the owner and ad content when executed.
 */
package app.ad;

import app.ad.error.AdContent;

public class TrackerInitTask extends SafeTask {

  public final LayoutController owner;
  public final AdContent adRef;

  public TrackerInitTask(LayoutController owner, AdContent adContent) {
    this.owner = owner;
    this.adRef = adContent;
  }

  @Override
  public void execute() throws Exception {
    LayoutController.initTrackerFor(this.owner, this.adRef);
  }
}
