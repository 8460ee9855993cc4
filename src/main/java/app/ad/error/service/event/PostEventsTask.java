/*
 * Queues every ad in list order with the flag false, then starts one downloadPending pass for the
 * whole batch. An empty list only triggers that pass.
 */
package app.ad.error.service.event;

import app.ad.error.model.Ad;
import app.ad.error.net.download.ResourceDownloader;

import java.util.List;

/** Queues the display resources of newly stored ads and downloads them. */
public class PostEventsTask implements Runnable {
    public final ResourceDownloader downloader;
    public final List<Ad> ads;

    public PostEventsTask(ResourceDownloader downloader, List<Ad> ads) {
        this.downloader = downloader;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : ads) {
            downloader.enqueue(ad, false);
        }
        downloader.downloadPending();
    }
}
