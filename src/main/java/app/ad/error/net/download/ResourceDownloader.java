package app.ad.error.net.download;

import app.ad.Logger;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.Ad;
import app.ad.error.model.AdResource;
import app.ad.error.net.HttpClient;
import app.ad.error.net.HttpResponse;
import app.ad.error.net.connection.ConnectionProvider;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;
import a.b.a.a.result.VoidResult;

import android.os.Handler;
import android.os.HandlerThread;

import com.five_corp.ad.CreativeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the display resources of ads (images, HTML and the like; movies have their own
 * progressive downloader) into the resource store. Every method runs on thread, one download at a
 * time; a failed download stays pending until the next schedule, for example when the network
 * comes back.
 */
public class ResourceDownloader {
    public static final String TAG = ResourceDownloader.class.getName();

    public final Logger logger;
    public final AdResourceStore store;
    public final HttpClient httpClient;
    public final HandlerThread thread;
    public Handler handler;
    private final List<AdResource> pending = new ArrayList<>();

    public ResourceDownloader(Logger logger, AdResourceStore store, ConnectionProvider connectionProvider) {
        this.logger = logger;
        this.store = store;
        this.httpClient = new HttpClient(connectionProvider);
        this.thread = new HandlerThread("ResourceDownloader");
    }

    /** Queues the display resources of ad behind those already pending, or in front of them. */
    public void enqueue(Ad ad, boolean first) {
        List<AdResource> resources = new ArrayList<>();
        for (AdResource resource : ad.resources) {
            // The main file of a movie ad is left to the movie cache.
            if (ad.creativeType == CreativeType.MOVIE && resource.equals(ad.resource)) {
                continue;
            }
            pending.remove(resource);
            resources.add(resource);
        }
        pending.addAll(first ? 0 : pending.size(), resources);
    }

    /** Downloads every pending resource that is not cached yet; failed ones stay pending. */
    public void downloadPending() {
        List<AdResource> failed = new ArrayList<>();
        while (!pending.isEmpty()) {
            AdResource resource = pending.remove(0);
            CachedResource cached = store.getResource(resource);
            if (cached.isComplete()) {
                continue;
            }
            VoidResult result = download(resource, cached);
            if (!result.succeeded) {
                logger.warn(TAG, "download failed: " + resource.url + ", " + result.error);
                failed.add(resource);
            }
        }
        pending.addAll(failed);
    }

    private VoidResult download(AdResource resource, CachedResource cached) {
        HttpResponse response = httpClient.fetch(resource.url);
        if (!response.success) {
            return VoidResult.fail(new ErrorInfo(AdErrorCode.NETWORK_CONNECTION_ERROR, "url: " + resource.url));
        }
        if (response.statusCode != 200) {
            return VoidResult.fail(new ErrorInfo(unexpectedStatus(response.statusCode),
                    "url: " + resource.url + ", status: " + response.statusCode));
        }
        VoidResult written = cached.fileStore.writeData(cached.fileName, response.body);
        if (!written.succeeded) {
            return written;
        }
        return cached.markComplete();
    }

    private static AdErrorCode unexpectedStatus(int statusCode) {
        switch (statusCode / 100) {
            case 3:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX;
            case 4:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX;
            case 5:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX;
            default:
                return AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE;
        }
    }
}
