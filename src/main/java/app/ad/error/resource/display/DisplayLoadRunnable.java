package app.ad.error.resource.display;

import app.ad.error.AdContent;
import app.ad.error.net.download.ResourceDownloader;

/** Downloads the display resources of an ad about to be shown, before the other pending ones. */
public class DisplayLoadRunnable implements Runnable {
    public final ResourceDownloader downloader;
    public final AdContent holder;

    public DisplayLoadRunnable(ResourceDownloader downloader, AdContent holder) {
        this.downloader = downloader;
        this.holder = holder;
    }

    @Override
    public void run() {
        downloader.enqueue(holder.ad, true);
        downloader.downloadPending();
    }
}
