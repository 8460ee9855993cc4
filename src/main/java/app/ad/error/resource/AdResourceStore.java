package app.ad.error.resource;

import a.b.a.a.file.CacheEntryRemover;
import a.b.a.a.file.FileStore;
import a.b.a.a.file.ResourceNames;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.ad.error.model.Ad;
import app.ad.error.model.AdResource;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one CachedResource per resource file name. The resource files are written and read on
 * thread, whose handler the initializer binds once the thread has started.
 */
public class AdResourceStore {
    public final CacheEntryRemover fileCache;
    public final HandlerThread thread;
    public Handler handler;
    private final Map<String, CachedResource> resources;

    public AdResourceStore(CacheEntryRemover fileCache) {
        this.fileCache = fileCache;
        this.thread = new HandlerThread("AdResourceStore");
        this.resources = new HashMap<>();
    }

    /**
     * Registers every permanent and temporary resource file already on disk; a file is complete
     * when its ".success" marker is there too.
     */
    public VoidResult load() {
        Result<List<String>> names = fileCache.store.cache.listNames();
        if (!names.succeeded) {
            return VoidResult.fail(names.error);
        }
        Set<String> present = new HashSet<>(names.value);
        synchronized (resources) {
            for (String name : names.value) {
                ResourceNames.ResourceType type = ResourceNames.typeOf(name);
                if (type == ResourceNames.ResourceType.PERMANENT_RESOURCE
                        || type == ResourceNames.ResourceType.TEMPORARY_RESOURCE) {
                    boolean complete = present.contains(ResourceNames.toSuccessName(name));
                    resources.put(name, new CachedResource(name, fileCache.store.cache, handler, complete));
                }
            }
        }
        return VoidResult.succeed();
    }

    /** The entry for the file of resource; a resource not seen before gets a new, empty entry. */
    public CachedResource getResource(AdResource resource) {
        String name = ResourceNames.fileName(resource);
        synchronized (resources) {
            CachedResource cached = resources.get(name);
            if (cached == null) {
                FileStore fileStore = fileCache.store.cache;
                cached = new CachedResource(name, fileStore, handler, false);
                resources.put(name, cached);
            }
            return cached;
        }
    }

    /** The entries of every resource of ad, in the order of ad.resources. */
    public List<CachedResource> getResources(Ad ad) {
        List<CachedResource> list = new ArrayList<>();
        for (AdResource resource : ad.resources) {
            list.add(getResource(resource));
        }
        return list;
    }

    /** The local file path of a completely cached resource, or null. */
    public String getPath(AdResource resource) {
        if (resource == null) {
            return null;
        }
        CachedResource cached = getResource(resource);
        return cached.isComplete() ? cached.getLocalPath() : null;
    }

    public Collection<String> keys() {
        synchronized (resources) {
            return new ArrayList<>(resources.keySet());
        }
    }

    /** Forgets the entry; deleting its files is the caller's part. */
    public void remove(String key) {
        synchronized (resources) {
            resources.remove(key);
        }
    }
}
