/*
 * Runnable that tells a holder's listener an image impression happened, unless the holder is
 * already closed or has no ad or listener.
 */
package app.ad;

public class ImpressionImageNotifier implements Runnable {

    public final AdListenerHolder target;

    public ImpressionImageNotifier(AdListenerHolder target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (target.closed) {
            return;
        }
        if (target.adInterface != null && target.adListener != null) {
            target.adListener.onFiveAdImpressionImage(target.adInterface);
        }
    }

}
