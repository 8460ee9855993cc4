/*
 * Runnable that reports one error code to a holder's ad listener and closes the holder; if the
 * holder is already closed it does nothing.
 */
package app.ad;

import com.five_corp.ad.FiveAdListener;

public class AdErrorNotifier implements Runnable {

    public final AdListenerHolder target;
    public final FiveAdListener.ErrorCode code;

    public AdErrorNotifier(AdListenerHolder target, FiveAdListener.ErrorCode code) {
        this.target = target;
        this.code = code;
    }

    @Override
    public void run() {
        if (target.closed) {
            return;
        }
        // Closing before the callback means only one error reaches the listener, and the click,
        // load and impression notifiers return early from then on.
        target.closed = true;

        if (target.adInterface != null && target.adListener != null) {
            target.adListener.onFiveAdError(target.adInterface, code);
        }
    }
}
