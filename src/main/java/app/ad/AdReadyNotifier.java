/*
 * Posted to the main handler by AdCheckResultHandler.scheduleShow; when it runs, it hands the
 * prepared ad content to that handler's listener through onAdReady.
 */
package app.ad;

import app.ad.error.AdContent;

public class AdReadyNotifier implements Runnable {

    public final AdCheckResultHandler target;
    public final AdContent ad;

    public AdReadyNotifier(AdCheckResultHandler ah, AdContent ad) {
        this.target = ah;
        this.ad = ad;
    }

    @Override
    public void run() {
        target.errorListener.onAdReady(ad);
    }
}
