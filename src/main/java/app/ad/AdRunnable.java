package app.ad;

import app.ad.error.AdContent;

public class AdRunnable implements Runnable {

    public final AdCheckResultHandler target;
    public final AdContent ad;

    public AdRunnable(AdCheckResultHandler ah, AdContent ad) {
        this.target = ah;
        this.ad = ad;
    }

    @Override
    public void run() {
        target.errorListener.onAdReady(ad);
    }
}
