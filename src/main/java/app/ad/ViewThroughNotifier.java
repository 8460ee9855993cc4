/*
 * Runnable posted to the main looper by AdListenerHolder.notifyViewThrough that delivers the
 * view-through event to the holder's listener.
 */
package app.ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class ViewThroughNotifier implements Runnable {
  public final AdListenerHolder holder;

  public ViewThroughNotifier(AdListenerHolder holder) {
    this.holder = holder;
  }

  @Override
  public void run() {
    // A closed holder, or a missing interface or listener, suppresses the event.
    if (this.holder.closed) {
      return;
    }
    FiveAdInterface fiveAdInterface = this.holder.adInterface;
    if (fiveAdInterface != null) {
      FiveAdListener fiveAdListener = this.holder.adListener;
      if (fiveAdListener != null) {
        fiveAdListener.onFiveAdViewThrough(fiveAdInterface);
      }
    }
  }
}
