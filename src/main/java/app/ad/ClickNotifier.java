/*
 * Runnable that tells a holder's listener about an ad click, unless the holder is closed. Unlike
 * the error notifier, it leaves the holder open.
 */
package app.ad;

public class ClickNotifier implements Runnable {

    public final AdListenerHolder target;

    public ClickNotifier(AdListenerHolder target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.closed) {
            return;
        }
        if (target.adInterface != null && target.adListener != null) {
            target.adListener.onFiveAdClick(target.adInterface);
        }
    }

}
