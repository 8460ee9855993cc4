/*
 * Loads ad image bitmaps and hands them to views. BitmapCache keeps one Entry per AdResource, and
 * each entry runs at most one load at a time on the executor. A load decodes the stored file when
 * the store gives a path, and otherwise fetches the url and decodes the response body. When a load
 * ends, finish stores the bitmap or the error under the entry's lock and delivers it to each
 * waiting callback on the main thread. Callbacks added after that get the stored result at once.
 */
package app.ad.error.resource;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import app.ad.error.model.AdResource;
import app.ad.error.net.HttpClient;
import app.ad.error.net.HttpResponse;
import app.ad.error.net.connection.ConnectionProvider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Turns the image resources of ads into bitmaps and image views. A bitmap is decoded from the
 * cached file when the resource store holds it completely, otherwise it is fetched from its url.
 * Decoding runs on executor; callbacks run on the main thread.
 */
public class ImageLoader {
    /** Receives the bitmap of one resource, or the error that stopped it, on the main thread. */
    public interface Callback {
        void onLoaded(Bitmap bitmap);

        void onError(ErrorInfo error);
    }

    public final BitmapCache resourceCache;
    public final Executor executor;

    public ImageLoader(AdResourceStore resourceStore) {
        this.resourceCache = new BitmapCache(resourceStore, new HttpClient(new ConnectionProvider()));
        // The pool has two daemon threads, so at most two decodes or fetches run at once, and
        // these threads do not keep the process alive.
        this.executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ImageLoader");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * An image view for resource, or null for no resource. The bitmap is set as soon as it is
     * loaded; a failed load leaves the view empty.
     */
    public ImageView createImageView(Context context, AdResource resource) {
        if (resource == null) {
            return null;
        }
        final ImageView imageView = new ImageView(context);
        // Two views for the same resource share one entry and one load. load returns the entry, so
        // the callback is added after the load starts, and addCallback still answers if the load
        // has already finished.
        resourceCache.entryFor(resource).load(resource.url, executor).addCallback(new Callback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(ErrorInfo error) {
            }
        });
        return imageView;
    }

    /** One entry per resource; an entry keeps its bitmap once loaded. */
    public static class BitmapCache {
        public final AdResourceStore resourceStore;
        public final HttpClient httpClient;
        /**
         * Entries are only added, never removed, so a loaded bitmap stays held for the life of the
         * cache. The lookup depends on AdResource's equals and hashCode.
         */
        private final Map<AdResource, Entry> entries = new HashMap<>();

        public BitmapCache(AdResourceStore resourceStore, HttpClient httpClient) {
            this.resourceStore = resourceStore;
            this.httpClient = httpClient;
        }

        public Entry entryFor(AdResource resource) {
            // Locking the map means two threads asking for a new resource at the same moment get
            // the same entry, not two parallel loads.
            synchronized (entries) {
                Entry entry = entries.get(resource);
                if (entry == null) {
                    entry = new Entry(this, resource);
                    entries.put(resource, entry);
                }
                return entry;
            }
        }
    }

    /** The load of one bitmap. A failed load is tried again by the next load call. */
    public static class Entry {
        private static final Handler mainHandler = new Handler(Looper.getMainLooper());

        public final BitmapCache cache;
        public final AdResource resource;
        private final List<Callback> callbacks = new ArrayList<>();
        /**
         * loading, bitmap and error are guarded by the entry's monitor. At most one of bitmap and
         * error is non-null, because a new load clears error and only starts while bitmap is null.
         */
        private boolean loading = false;
        private Bitmap bitmap = null;
        private ErrorInfo error = null;

        public Entry(BitmapCache cache, AdResource resource) {
            this.cache = cache;
            this.resource = resource;
        }

        /** Starts loading on executor unless the bitmap is loaded or loading already. */
        public Entry load(final String url, Executor executor) {
            synchronized (this) {
                // A loaded bitmap or a running load leaves nothing to start. An earlier error does
                // not block a new attempt.
                if (loading || bitmap != null) {
                    return this;
                }
                loading = true;
                // Clearing the old error makes addCallback queue callbacks for the retry instead
                // of answering them with the stale failure.
                error = null;
            }
            // The decode runs outside the lock, so addCallback is not blocked while the download
            // or decode runs.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    finish(decode(url));
                }
            });
            return this;
        }

        /** The callback gets the result at once if there is one, else when the load ends. */
        public void addCallback(Callback callback) {
            Bitmap loaded;
            ErrorInfo failed;
            synchronized (this) {
                loaded = bitmap;
                failed = error;
                // With no result yet, the callback waits in the list until finish delivers it.
                if (loaded == null && failed == null) {
                    callbacks.add(callback);
                    return;
                }
            }
            // Delivery happens outside the lock, so a callback that calls back into the entry
            // cannot deadlock.
            deliver(callback, loaded, failed);
        }

        private Object decode(String url) {
            String path = cache.resourceStore.getPath(resource);
            try {
                // A stored file that fails to decode is reported as an error and is not fetched
                // again from the url.
                if (path != null) {
                    Bitmap fromFile = BitmapFactory.decodeFile(path);
                    if (fromFile != null) {
                        return fromFile;
                    }
                    return new ErrorInfo(AdErrorCode.BITMAP_FACTORY_DECODE_FAIL_INVALID_IMAGE, "File path: " + path);
                }
            } catch (OutOfMemoryError e) {
                // Catching OutOfMemoryError turns an oversized image into an error code, and the
                // executor thread survives.
                return new ErrorInfo(AdErrorCode.BITMAP_FACTORY_DECODE_FAIL_OUT_OF_MEMORY_ERROR, null, e);
            }
            HttpResponse response = cache.httpClient.fetch(url);
            if (!response.success) {
                return new ErrorInfo(AdErrorCode.NETWORK_CONNECTION_ERROR, "url: " + url);
            }
            // Only status 200 is accepted. A 204 or a 404, for example, gives
            // NETWORK_CLIENT_ERROR.
            if (response.statusCode != 200) {
                return new ErrorInfo(AdErrorCode.NETWORK_CLIENT_ERROR, "url: " + url + ", status: " + response.statusCode);
            }
            try {
                Bitmap fromBytes = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
                if (fromBytes != null) {
                    return fromBytes;
                }
                return new ErrorInfo(AdErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE, "url: " + url);
            } catch (OutOfMemoryError e) {
                return new ErrorInfo(AdErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR, null, e);
            }
        }

        private void finish(Object result) {
            List<Callback> waiting;
            Bitmap loaded;
            ErrorInfo failed;
            synchronized (this) {
                loading = false;
                if (result instanceof Bitmap) {
                    bitmap = (Bitmap) result;
                } else {
                    // decode returns only a Bitmap or an ErrorInfo, so this cast holds.
                    error = (ErrorInfo) result;
                }
                loaded = bitmap;
                failed = error;
                // Copying and clearing the list under the lock hands each queued callback exactly
                // one delivery. A callback added later sees the stored result through addCallback.
                waiting = new ArrayList<>(callbacks);
                callbacks.clear();
            }
            for (Callback callback : waiting) {
                deliver(callback, loaded, failed);
            }
        }

        private static void deliver(final Callback callback, final Bitmap loaded, final ErrorInfo failed) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Either loaded is set or, by the entry's invariant, failed is.
                    if (loaded != null) {
                        callback.onLoaded(loaded);
                    } else {
                        callback.onError(failed);
                    }
                }
            };
            // On the main thread the callback runs immediately. From executor threads it is posted
            // to the main looper, so code such as setImageBitmap runs on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                mainHandler.post(task);
            }
        }
    }
}
