package app.ads.sdk.core.resource;

import app.ad.error.resource.CachedResource;
import a.b.a.a.result.VoidResult;

/**
 * Marks a finished download complete. Posted on the resource's handler, behind the writes and the
 * close of its file.
 */
public class LoadUpdateTask implements Runnable {
    public final CachedResource resource;
    public final CachedResource.LoadListener listener;

    public LoadUpdateTask(CachedResource resource, CachedResource.LoadListener listener) {
        this.resource = resource;
        this.listener = listener;
    }

    @Override
    public void run() {
        VoidResult result = resource.markComplete();
        if (!result.succeeded) {
            listener.onWriteError(result.error);
        }
    }
}
