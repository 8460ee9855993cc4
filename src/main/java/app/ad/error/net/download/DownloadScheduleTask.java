package app.ad.error.net.download;

/** Tries the pending downloads again, for example once the network is back. */
public class DownloadScheduleTask implements Runnable {
    public final ResourceDownloader downloader;

    public DownloadScheduleTask(ResourceDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        downloader.downloadPending();
    }
}
