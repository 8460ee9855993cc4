package app.ad;

import app.ad.error.AdContent;

public class AdRunnable implements Runnable {

    public final AdRequestHandler2 target;
    public final AdContent ad;

    public AdRunnable(AdRequestHandler2 ah, AdContent ad) {
        this.target = ah;
        this.ad = ad;
    }

    @Override
    public void run() {
        target.errorListener.onAdReady(ad);
    }
}
