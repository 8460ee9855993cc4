/*
 * Runnable that tells a holder's listener the ad loaded, unless the holder is closed or its ad or
 * listener is null.
 */
package app.ad;

public class LoadNotifier implements Runnable {

    public final AdListenerHolder target;

    public LoadNotifier(AdListenerHolder target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.closed) {
            return;
        }
        if (target.adInterface != null && target.adListener != null) {
            target.adListener.onFiveAdLoad(target.adInterface);
        }
    }

}
