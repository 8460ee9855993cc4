package app.ad;

import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

/**
 * Holds the interface and listener that the posted notifiers read when they run.
 */
public class AdListenerHolder {
  /**
   * FiveAdInterface to be used for the callbacks.
   */
  public FiveAdInterface adInterface = null;
  /**
   * FiveAdListener to be used for the callbacks.
   */
  public FiveAdListener adListener = null;

  /**
   * This is a flag set to true when the ad is closed. No callback will be called on a closed ad.
   */
  public boolean closed = false;
  /**
   * Main-looper handler, so callbacks run on the UI thread in the order posted.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  public AdListenerHolder(com.five_corp.ad.FiveAdInterface adInterface, FiveAdListener adListener) {
    this.adInterface = adInterface;
    this.adListener = adListener;
  }

  /**
   * With both fields null the notifiers do nothing.
   */
  public AdListenerHolder() {
  }

  public void notifyImpressionImage() {
    this.handler.post(new ImpressionImageNotifier(this));
  }

  public void notifyClick() {
    this.handler.post(new ClickNotifier(this));
  }

  public void notifyViewThrough() {
    this.handler.post(new ViewThroughNotifier(this));
  }

}
