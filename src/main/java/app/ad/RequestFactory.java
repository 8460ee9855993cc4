/*
 * Keeps the current ads, pins and tags in an AdSnapshot guarded by lock and replaces that snapshot
 * whole rather than editing it. Writers copy the state under the lock and build a new snapshot
 * outside it. They commit only if lastUpdateTime is unchanged, and otherwise repeat the whole
 * call. Committed snapshots are also kept weakly in stateHistory, so getItems and getItemIds still
 * cover ads held by snapshots referenced elsewhere. After a commit, removeItems and applyUpdate
 * persist changes through the sink, and applyUpdate also feeds the tracker, the event sender and
 * the cache manager.
 */
package app.ad;

import app.ad.error.AdRequest;
import app.ad.error.AdSession;
import app.ad.error.AdSnapshot;
import com.adkit.sdk.core.ConfigSnapshot;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.model.AdResource;
import app.ad.error.data.AdTag;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;
import app.ad.error.net.download.ResourceDownloader;
import app.ad.error.service.event.PostEventsTask;
import app.ad.model.MediaConfig;
import app.cache.movie.download.MovieResourceCacheManager;
import app.cache.movie.download.PreloadAllTask;

import a.b.a.a.file.ResourceNames;
import a.b.a.a.result.VoidResult;
import a.b.a.a.result.WeakList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RequestFactory {
    /**
     * Cast to ResponseFileStore wherever responses or configs are written, so any other
     * ResponseStore fails at those calls.
     */
    public final ResponseStore sink;
    public final AdResourceStore config;
    public final AdTracker tracker;
    public final WeakAdRegistry repository;
    public final TaskQueue executor;
    /**
     * Set by saveConfig to the most recently queued settings, after the save task has already been
     * enqueued.
     */
    public final AtomicReference<AudioSettings> pendingCallback;
    public final ResourceDownloader eventSender;
    public final MovieResourceCacheManager viewHandler;
    public final AtomicBoolean running;
    /**
     * Guards state, snapshot, lastSaveTime, lastUpdateTime and additions to stateHistory; no
     * persistence or side effect runs while it is held.
     */
    public final Object lock;
    public AdSnapshot state;
    /**
     * Weak references to committed snapshots, starting with the constructor's empty one; a
     * snapshot drops out of getItems once nothing else holds it strongly.
     */
    public WeakList<AdSnapshot> stateHistory;
    /**
     * Timestamp of the saved config; after applyUpdate writes a new config, it deletes the one
     * stored under the value it read here at the start of the call.
     */
    public long lastSaveTime;
    /**
     * Version stamp for the optimistic commits: each commit compares it with the value copied at
     * the start and, on success, sets it to the current time.
     */
    public long lastUpdateTime;
    /**
     * Media config last committed by applyUpdate; null until the first one, and read together with
     * state by createSession.
     */
    public MediaConfig snapshot;

    /**
     * Swaps in a new snapshot directly under the lock and advances lastUpdateTime, so a retrying
     * update that copied the state before starts over. Unlike them, it does not record the
     * snapshot in stateHistory. Pinning an item again overwrites its earlier value.
     */
    public void pin(AdItem item) {
        synchronized (lock) {
            Map<String, List<AdTag>> tags = state.tags;
            List<Ad> ads = new ArrayList<>(state.ads);
            Map<AdItem, Long> pinned = new HashMap<>(state.pinned);
            // pinned until far in the future
            pinned.put(item, 4102444800000L);
            // The ad list and pin map are fresh copies, while the tag map is shared with the
            // previous snapshot.
            state = new AdSnapshot(ads, pinned, tags, config);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Adds the ads of every snapshot still in stateHistory to the set from repository.activeAds(),
     * so an ad removed from the current state is still reported while an older snapshot is alive.
     * The history is copied under the lock, and the union is built outside it.
     */
    public final Set<Ad> getItems() {
        List<AdSnapshot> snapshots;
        synchronized (lock) {
            snapshots = stateHistory.toList();
        }
        Set<Ad> set = repository.activeAds();
        for (AdSnapshot snap : snapshots) {
            set.addAll(snap.ads);
        }
        return set;
    }

    /**
     * File names of every cached resource of the ads from getItems; a file shared by two ads
     * appears once.
     */
    public Collection<String> getItemIds() {
        Set<String> set = new HashSet<>();
        for (Ad ad : getItems()) {
            for (CachedResource resource : config.getResources(ad)) {
                set.add(resource.fileName);
            }
        }
        return set;
    }

    /**
     * Matching ads are deleted through the sink only after the new snapshot is committed, so an
     * attempt that has to retry deletes nothing itself. An empty collection still commits an
     * unchanged copy.
     */
    public void removeItems(Collection<AdItem> items) {
        List<Ad> ads;
        Map<AdItem, Long> pinned;
        Map<String, List<AdTag>> tags;
        long updateTime;
        synchronized (lock) {
            ads = new ArrayList<>(state.ads);
            pinned = new HashMap<>(state.pinned);
            tags = state.tags;
            updateTime = this.lastUpdateTime;
        }
        // Ads whose item is being removed, kept so their stored responses can be deleted after the
        // commit.
        List<Ad> copy = new ArrayList<>();
        for (Ad ad : ads) {
            if (items.contains(ad.item)) {
                copy.add(ad);
            }
        }
        ads.removeAll(copy);
        // Pins are dropped for every requested item, even one that has no ad in the state.
        for (AdItem item : items) {
            pinned.remove(item);
        }
        AdSnapshot snap = new AdSnapshot(ads, pinned, tags, config);
        long currentTimeMillis = System.currentTimeMillis();
        boolean next = false;
        synchronized (lock) {
            if (lastUpdateTime == updateTime) {
                state = snap;
                stateHistory.refs.add(new WeakReference<>(snap));
                lastUpdateTime = currentTimeMillis;
                next = true;
            }
        }
        if (!next) {
            // state changed meanwhile; start over
            removeItems(items);
        } else {
            for (Ad ad : copy) {
                ((ResponseFileStore) sink).deleteResponse(ad);
            }
        }
    }

    /**
     * Reads only the current state, unlike getItems, which also includes older snapshots and the
     * registry.
     */
    public Collection<AdItem> getAllKeys() {
        Set<AdItem> set = new HashSet<>();
        synchronized (lock) {
            for (Ad ad : state.ads) {
                set.add(ad.item);
            }
        }
        return set;
    }

    /**
     * Collects the items of current ads that have any resource whose file name equals the given
     * one, then removes them through removeItems after the lock is released; removeItems copies
     * the state again and works on whatever is current by then.
     */
    public void removeMatching(CachedResource resource) {
        List<AdItem> list = new ArrayList<>();
        synchronized (lock) {
            for (Ad ad : state.ads) {
                Iterator<AdResource> it = ad.resources.iterator();
                boolean contains = false;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    AdResource res = it.next();
                    if (ResourceNames.fileName(res).equals(resource.fileName)) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    list.add(ad.item);
                }
            }
        }
        removeItems(list);
    }

    /**
     * Queues a UserConfigSaveTask at the tail of the executor's task list and wakes its workers
     * before recording the settings in pendingCallback; the executor must be a TaskExecutor.
     */
    public void saveConfig(AudioSettings config) {
        TaskQueue queue = executor;
        UserConfigSaveTask task = new UserConfigSaveTask(this, AsyncRequestTask.RequestType.SaveUserConfig, config);
        ((TaskExecutor) queue).tasks.addLast(task);
        ((TaskExecutor) executor).notifyWorkers();
        pendingCallback.set(config);
    }

    /**
     * Replaces every current ad whose item is in items, appends ads, merges pins, then drops pins
     * whose item has no ad left. Example: ads for A and B pinned as {A, B}, items [A], ads [C] and
     * pins {C} give ads [B, C] and pins {B, C}. Returns the first failing response save, in which
     * case later responses and the config are not written.
     */
    public VoidResult applyUpdate(List<Ad> ads, List<AdItem> items, Map<AdItem, Long> pins, Map<String, List<AdTag>> tags, MediaConfig snapshot) {
        List<Ad> existingAds;
        Map<AdItem, Long> existingPins;
        long lastSave;
        long lastUpdate;
        synchronized (lock) {
            existingAds = new ArrayList<>(state.ads);
            existingPins = new HashMap<>(state.pinned);
            lastSave = lastSaveTime;
            lastUpdate = lastUpdateTime;
        }
        // Old ads for the replaced items; their stored responses are deleted only after the
        // commit.
        List<Ad> oldRemoved = new ArrayList<>();
        for (Ad ad : existingAds) {
            if (items.contains(ad.item)) {
                oldRemoved.add(ad);
            }
        }
        existingAds.removeAll(oldRemoved);
        existingAds.addAll(ads);
        existingPins.putAll(pins);
        HashSet<AdItem> validKeys = new HashSet<>();
        for (Ad ad : existingAds) {
            validKeys.add(ad.item);
        }
        List<AdItem> staleKeys = new ArrayList<>();
        for (AdItem k : existingPins.keySet()) {
            if (!validKeys.contains(k)) {
                staleKeys.add(k);
            }
        }
        for (AdItem k : staleKeys) {
            existingPins.remove(k);
        }
        AdSnapshot snap = new AdSnapshot(existingAds, existingPins, tags, config);
        long currentTimeMillis = System.currentTimeMillis();
        boolean next = false;
        synchronized (lock) {
            if (lastUpdateTime == lastUpdate) {
                lastUpdateTime = currentTimeMillis;
                state = snap;
                stateHistory.refs.add(new WeakReference<>(snap));
                this.snapshot = snapshot;
                // The commit also moves lastSaveTime to this call's time, the same value the new
                // config is saved under below.
                lastSaveTime = currentTimeMillis;
                next = true;
            }
        }
        if (!next) {
            // state changed meanwhile; start over
            return applyUpdate(ads, items, pins, tags, snapshot);
        }
        // These side effects run once, after the attempt that committed, never on one that
        // retried.
        for (Ad ad : ads) {
            tracker.addEntry(ad);
        }
        ResourceDownloader sender = eventSender;
        sender.handler.post(new PostEventsTask(sender, ads));
        viewHandler.applyConfig(snapshot);
        MovieResourceCacheManager cacheManager = viewHandler;
        cacheManager.handler.post(new PreloadAllTask(cacheManager, ads));
        // Old responses are deleted before the new ones are saved.
        for (Ad ad : oldRemoved) {
            ((ResponseFileStore) sink).deleteResponse(ad);
        }
        for (Ad ad : ads) {
            VoidResult result = ((ResponseFileStore) sink).saveResponse(ad);
            if (!result.succeeded) {
                return result;
            }
        }
        // Holds the merged map kept in the snapshot, so earlier pins survive a restart.
        ConfigSnapshot newData = new ConfigSnapshot(existingPins, tags, snapshot);
        ResponseStore store = sink;
        // deleteConfig runs only when this save succeeded, so a failed save leaves the previous
        // config in place.
        VoidResult result = ((ResponseFileStore) store).saveConfig(newData, currentTimeMillis);
        if (result.succeeded) {
            ((ResponseFileStore) sink).deleteConfig(lastSave);
            result = VoidResult.succeed();
        }
        if (!result.succeeded) {
            return result;
        }
        return VoidResult.succeed();
    }

    /**
     * Sets lastSaveTime to the given timestamp before applying, so the config stored under that
     * timestamp is the one applyUpdate deletes after writing the new one. No items are passed for
     * replacement, so the given ads are only added.
     */
    public VoidResult applyUpdateAt(List<Ad> ads, Map<AdItem, Long> pins, Map<String, List<AdTag>> tags, MediaConfig snapshot, long timestamp) {
        synchronized (lock) {
            lastSaveTime = timestamp;
        }
        VoidResult result = applyUpdate(ads, new ArrayList<>(), pins, tags, snapshot);
        if (!result.succeeded) {
            return result;
        }
        return VoidResult.succeed();
    }

    public RequestFactory(ResponseStore sink, AdResourceStore config, AdTracker tracker, WeakAdRegistry repository, TaskQueue executor, AtomicReference<AudioSettings> pendingCallback, ResourceDownloader eventSender, MovieResourceCacheManager viewHandler) {
        this.running = new AtomicBoolean(true);
        this.lock = new Object();
        this.lastUpdateTime = 0L;
        this.lastSaveTime = 0L;
        this.sink = sink;
        this.config = config;
        this.tracker = tracker;
        this.repository = repository;
        this.executor = executor;
        this.pendingCallback = pendingCallback;
        this.eventSender = eventSender;
        this.viewHandler = viewHandler;
        // Overwrites the zero set above with the creation time, which the first optimistic commit
        // compares against.
        this.lastUpdateTime = System.currentTimeMillis();
        // Starts with an empty state that is also the first history entry; snapshot stays null
        // until applyUpdate runs.
        this.state = new AdSnapshot(new ArrayList<>(), new HashMap<>(), new HashMap<>(), config);
        WeakList<AdSnapshot> list = new WeakList<>();
        this.stateHistory = list;
        list.add(this.state);
    }

    public static ResponseStore getSink(RequestFactory factory) {
        return factory.sink;
    }

    /**
     * Reads state and snapshot in one locked step, so the session never gets a snapshot from one
     * commit and a config from the next.
     */
    public AdSession createSession(AdRequest request) {
        AdSnapshot snap;
        MediaConfig slot;
        synchronized (lock) {
            snap = state;
            slot = snapshot;
        }
        return new AdSession(request, slot, snap);
    }

    static {
        RequestFactory.class.toString();
    }
}
