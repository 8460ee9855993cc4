/*
 * Builds and starts the ad runtime. The constructor wires the file cache, resource store,
 * downloaders, task queues and request components from one application context and config, and
 * they all share the clock, random source, error reference and user-config reference. initialize
 * must run before the rest is used. It prunes the file cache against a stored version marker,
 * starts the background threads, restores saved ad responses and settings into the request
 * factory, starts the task queues and registers for connectivity changes. reload wakes the queues
 * and downloaders, and when the stored error is a network error it clears it and flushes pending
 * requests.
 */
package app.ad;

import com.adkit.sdk.core.ConfigSnapshot;
import app.ad.error.AdErrorCode;
import app.ad.error.AdConditionEvaluator;
import app.ad.error.AdSelector;
import app.ad.error.ResponseParser;
import app.ad.model.MediaConfig;
import app.ad.model.AdFlag;
import app.ad.model.AdFlagHolder;
import a.b.a.a.file.ResourceNames;
import a.b.a.a.file.CachedData;
import a.b.a.a.file.CacheEntryRemover;
import a.b.a.a.file.CacheDirectory;
import app.ad.error.model.Ad;
import app.ad.error.net.HttpClient;
import app.ad.error.net.connection.ConnectionProvider;
import app.ad.error.net.download.DownloadScheduleTask;
import app.ad.error.net.download.ResourceDownloader;
import app.cache.movie.download.MovieResourceCacheManager;
import app.cache.movie.download.ScheduleTask;
import app.ad.error.params.AdRequestParams;
import a.b.a.a.result.Clock;
import a.b.a.a.result.Pair;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.ad.error.storage.CacheCleaner;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.util.SizeLimitedQueue;
import app.ad.error.resource.ImageLoader;
import app.ad.error.thread.LooperPool;
import app.moat.wrapper.MoatBridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AdInitializer {
    public static final String TAG = "a.b.a.fa";

    /**
     * Set only on API 28 and later, during initialize, to the callback registered as the
     * default-network callback. It stays null on older releases, where connectivityReceiver is
     * registered instead.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    public boolean started;
    public final BroadcastReceiver connectivityReceiver;
    public final Context context;
    public final FiveAdConfig config;
    public final Logger keyFactory;
    public final ConnectionProvider connectionProvider;
    /**
     * Shared last-error slot, where null means no error. initialize sets STORAGE_ERROR when
     * restoring saved state fails, and reload clears it only when it maps to a network error. The
     * same reference is handed to AdSelector and EventTracker.
     */
    public final AtomicReference<AdErrorCode> errorRef;
    public final Random random;
    /**
     * Holds the AudioSettings parsed from user_config.txt during initialize, and is null until
     * then. The same reference is given to RequestFactory.
     */
    public final AtomicReference<AudioSettings> userConfigRef;
    public final DeviceInfo deviceInfo;
    public final HttpClient httpClient;
    public final Clock clock;
    /**
     * fastQueue and normalQueue each run one worker and slowQueue runs three, all on the shared
     * clock. None of them is started until initialize has restored saved state successfully.
     */
    public final TaskExecutor fastQueue;
    public final TaskExecutor normalQueue;
    public final TaskExecutor slowQueue;
    public final CacheEntryRemover fileCache;
    public final AdResourceStore storageWorker;
    public final AdConditionEvaluator adRegistry;
    public final ResponseParser parser;
    public final ResponseStore adStorage;
    public final AdUrlBuilder urlBuilder;
    public final ResourceDownloader resourceDownloader;
    public final MovieResourceCacheManager movieCacheManager;
    public final RequestFactory stateManager;
    public final AdDispatcher adLoader;
    public final EventDispatcher stateObserver;
    public final StaleEntryRemover cacheMaintainer;
    public final EventTracker requestHandler;
    public final WebViewAdBridge controllerFactory;
    public final ListenerRegistry listenerRegistry;
    public final CacheCleaner cacheCleaner;
    public final SizeLimitedQueue limitedQueue;
    public final ImageLoader imageLoader;
    public final PollScheduler sequencer;
    public final LooperPool taskPool;

    /**
     * Each component is created after every object it takes, so the cache, resource store and
     * condition checker exist before the request factory, dispatcher and event tracker that use
     * them. Only the application context is kept, not the context passed in. Nothing is started
     * here: threads, handlers, queues and connectivity registration all wait for initialize.
     */
    public AdInitializer(Context appContext, FiveAdConfig config) {
        Logger keyFactory = new Logger();
        AdRequestParams requestParams = new AdRequestParams();
        ConnectionProvider connectionProvider = new ConnectionProvider();
        this.started = false;
        // Created here but registered only by initialize, and only below API 28.
        this.connectivityReceiver = new ConnectivityReceiver(this);
        this.context = appContext.getApplicationContext();
        this.config = config;
        this.keyFactory = keyFactory;
        this.connectionProvider = connectionProvider;
        this.errorRef = new AtomicReference<>(null);
        this.random = new Random();
        this.userConfigRef = new AtomicReference<>(null);
        this.deviceInfo = new AndroidDeviceInfo(context);
        this.httpClient = new HttpClient(this.connectionProvider);
        this.clock = new Clock();
        this.fastQueue = new TaskExecutor(1, clock);
        this.normalQueue = new TaskExecutor(1, clock);
        this.slowQueue = new TaskExecutor(3, clock);
        // The cache lives in the app's private files directory, and ResponseFileStore below is
        // given the same files directory.
        CacheDirectory fileStorage = new CacheDirectory(context.getFilesDir(), this.keyFactory);
        this.fileCache = new CacheEntryRemover(fileStorage);
        this.storageWorker = new AdResourceStore(fileCache);
        // These two are held only as locals but are shared. The same AdTracker goes to
        // RequestFactory, AdDispatcher and StaleEntryRemover, and the same WeakAdRegistry goes to
        // the condition checker, RequestFactory and AdDispatcher.
        AdTracker resourceLoader = new AdTracker(storageWorker);
        WeakAdRegistry resourceRegistry = new WeakAdRegistry();
        this.adRegistry = new AdConditionChecker(context, this.config, random, storageWorker, resourceRegistry);
        this.parser = new ResponseParser();
        this.adStorage = new ResponseFileStore(context.getFilesDir());
        this.urlBuilder = new AdUrlBuilder(requestParams, context.getPackageName(), this.config, deviceInfo, clock);
        this.resourceDownloader = new ResourceDownloader(this.keyFactory, storageWorker, this.connectionProvider);
        this.movieCacheManager = new MovieResourceCacheManager(storageWorker, this.connectionProvider);
        AdSelector adSelector = new AdSelector(adRegistry, random, errorRef);
        this.stateManager = new RequestFactory(adStorage, storageWorker, resourceLoader, resourceRegistry, fastQueue,
                userConfigRef, resourceDownloader, movieCacheManager);
        this.adLoader = new AdDispatcher(resourceLoader, resourceRegistry, adRegistry, stateManager, adSelector,
                resourceDownloader, movieCacheManager);
        this.stateObserver = new EventDispatcher(stateManager);
        this.cacheMaintainer = new StaleEntryRemover(fileCache, resourceLoader, storageWorker);
        this.requestHandler = new EventTracker(urlBuilder, parser, stateManager, adRegistry, httpClient,
                normalQueue, slowQueue, cacheMaintainer, errorRef, clock);
        this.controllerFactory = new WebViewAdBridge(storageWorker, context, stateManager, adLoader,
                requestHandler, urlBuilder, httpClient);
        this.listenerRegistry = new ListenerRegistry();
        this.cacheCleaner = new CacheCleaner(this.keyFactory, storageWorker);
        this.limitedQueue = new SizeLimitedQueue(3);
        this.imageLoader = new ImageLoader(storageWorker);
        this.sequencer = new PollScheduler();
        // One player thread for the inline player and one for a full-screen sub player.
        this.taskPool = new LooperPool(2);
    }

    /**
     * Runs in stages, and each stage stops at its first failure. It prunes the file cache, loads
     * the resource store, starts the download threads, restores saved responses and settings, then
     * starts the queues and registers for connectivity. A failure while pruning or loading is
     * returned at once. A failure while restoring is not returned: it is stored as STORAGE_ERROR
     * in errorRef and leaves the task queues stopped, and the method still returns success.
     */
    public VoidResult initialize() {
        CacheEntryRemover fileCache = this.fileCache;
        // Every pruning step reassigns result, so the check after the pruning pass sees the first
        // failure.
        VoidResult result = fileCache.store.cache.initDirectory();
        boolean moatEnabled = false;
        if (result.succeeded) {
            // versionChanged ends up true when no sdk.version entry exists or when its text
            // differs from the current version string, and false when they match. A failed read is
            // carried forward as a failure.
            Result versionChanged = fileCache.store.cache.fileExists("sdk.version");
            if (versionChanged.succeeded) {
                if (!(Boolean) versionChanged.value) {
                    // A missing marker counts as a changed version, so a first run also takes the
                    // full-prune path.
                    versionChanged = Result.success(Boolean.valueOf(true));
                } else {
                    Result storedVersion = fileCache.store.cache.readData("sdk.version");
                    if (!storedVersion.succeeded) {
                        versionChanged = Result.failure(storedVersion.error);
                    } else {
                        // The stored text is compared with the version constant turned into a
                        // string. Equal text means the cache was written by this same version.
                        versionChanged = Result.success(Boolean.valueOf(!((CachedData) storedVersion.value).asText()
                                .equals(new StringBuilder().append("").append(20200423).toString())));
                    }
                }
            }
            if (!versionChanged.succeeded) {
                result = VoidResult.fail(versionChanged.error);
            } else if ((Boolean) versionChanged.value) {
                // Stored SDK version differs: remove every entry except those of kind 5, then store the current version.
                Result names = fileCache.store.cache.listNames();
                if (names.succeeded) {
                    Iterator iterator = ((List) names.value).iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = VoidResult.succeed();
                            break;
                        }
                        String name = (String) iterator.next();
                        // Entries of kind 5 survive a version change and all others are removed.
                        // The loop stops at the first removal that fails and leaves that failure
                        // in result.
                        if (ResourceNames.typeOf(name).ordinal() == 5) {
                            continue;
                        }
                        result = fileCache.removeFile(name);
                        if (!result.succeeded) {
                            break;
                        }
                    }
                } else {
                    result = VoidResult.fail(names.error);
                }
                if (result.succeeded) {
                    // The marker is written only after every removal has succeeded, so a prune
                    // that stops partway repeats on the next start.
                    result = fileCache.store.cache.writeData("sdk.version",
                            new StringBuilder().append("").append(20200423).toString().getBytes());
                    if (result.succeeded) {
                        result = VoidResult.succeed();
                    }
                }
            } else {
                // Remove kind 4 entries without a matching kind 2 or 3 entry, then entries of unknown kind.
                Result names = fileCache.store.cache.listNames();
                if (names.succeeded) {
                    // set collects the kind 2 and kind 3 names and list collects the kind 4 names.
                    // Other kinds are left alone in this pass.
                    Set set = new HashSet<>();
                    List list = new ArrayList<>();
                    for (String name : (List<String>) names.value) {
                        int ordinal = ResourceNames.typeOf(name).ordinal();
                        if (ordinal != 2 && ordinal != 3) {
                            if (ordinal != 4) {
                                continue;
                            }
                            list.add(name);
                            continue;
                        }
                        set.add(name);
                    }
                    Iterator iterator = list.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = VoidResult.succeed();
                            break;
                        }
                        String name = (String) iterator.next();
                        // A kind 4 entry is kept when its name with the suffix stripped matches a
                        // collected kind 2 or kind 3 name. For example, an entry whose stripped
                        // name equals a present kind 3 name stays, while one with no such partner
                        // is removed.
                        if (set.contains(ResourceNames.stripSuffix(name))) {
                            continue;
                        }
                        result = fileCache.removeFile(name);
                        if (!result.succeeded) {
                            break;
                        }
                    }
                } else {
                    result = VoidResult.fail(names.error);
                }
                if (result.succeeded) {
                    // Names are listed again so that the unknown-kind sweep sees the cache after
                    // the removals above.
                    Result allNames = fileCache.store.cache.listNames();
                    if (allNames.succeeded) {
                        Iterator iterator = ((List) allNames.value).iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                result = VoidResult.succeed();
                                break;
                            }
                            String name = (String) iterator.next();
                            if (ResourceNames.typeOf(name) == ResourceNames.ResourceType.UNKNOWN) {
                                result = fileCache.removeFile(name);
                                if (!result.succeeded) {
                                    break;
                                }
                            }
                        }
                    } else {
                        result = VoidResult.fail(allNames.error);
                    }
                    if (result.succeeded) {
                        result = VoidResult.succeed();
                    }
                }
            }
        }
        // Any pruning failure ends initialize before any thread is started or any saved state is
        // read.
        if (!result.succeeded) {
            return result;
        }
        AdResourceStore storageWorker = this.storageWorker;
        // getLooper is read only after start, since a HandlerThread has its looper only once it
        // runs. The handler is set before load is called.
        storageWorker.thread.start();
        storageWorker.handler = new Handler(storageWorker.thread.getLooper());
        VoidResult loadResult = this.storageWorker.load();
        if (!loadResult.succeeded) {
            return loadResult;
        }
        ResourceDownloader resourceDownloader = this.resourceDownloader;
        // The same start-then-handler order applies to both download threads. reload posts to
        // these handlers, so reload depends on initialize having run first.
        resourceDownloader.thread.start();
        resourceDownloader.handler = new Handler(resourceDownloader.thread.getLooper());
        MovieResourceCacheManager movieCacheManager = this.movieCacheManager;
        movieCacheManager.downloadThread.start();
        movieCacheManager.handler = new Handler(movieCacheManager.downloadThread.getLooper());
        // One timestamp is taken before the restore, so every saved ad is checked for availability
        // against the same instant.
        long now = clock.now();
        File directory = ((ResponseFileStore) this.adStorage).directory;
        Result storageResult;
        // A newly made ad directory gets read, write and execute for its owner, not for all. An
        // existing directory is used as it is.
        if (!directory.exists() && (!directory.mkdirs() || !directory.setReadable(true, true)
                || !directory.setWritable(true, true) || !directory.setExecutable(true, true))) {
            storageResult = VoidResult.fail(AdErrorCode.STORAGE_ERROR);
        } else {
            storageResult = VoidResult.succeed();
        }
        Result restoreResult;
        if (storageResult.succeeded) {
            ResponseFileStore fileAdStorage = (ResponseFileStore) this.adStorage;
            Result versionFile = fileAdStorage.readFile("sdk.version");
            // A missing or unreadable marker, or one whose trimmed text differs from the current
            // version, empties the ad directory except for the two user_config files and then
            // writes the new marker.
            if (!versionFile.succeeded || !new String((byte[]) versionFile.value).trim().equals("20200423")) {
                String storageTag = ResponseFileStore.TAG;
                File[] files = fileAdStorage.directory.listFiles();
                int length = files.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        storageResult = fileAdStorage.writeWithMarker("20200423".getBytes(), "sdk.version");
                        break;
                    }
                    File file = files[index];
                    // user_config.txt and its _SUCCESS companion are kept so the sound setting
                    // survives a version change. Any other file that cannot be deleted fails this
                    // stage and stops the loop.
                    if (!file.getName().equals("user_config.txt") && !file.getName().equals("user_config.txt_SUCCESS")
                            && !file.delete()) {
                        storageResult = VoidResult.fail(AdErrorCode.STORAGE_ERROR);
                        break;
                    }
                    index++;
                }
            } else {
                storageResult = VoidResult.succeed();
            }
            if (storageResult.succeeded) {
                ResponseStore storage = this.adStorage;
                ResponseParser parser = this.parser;
                storageResult = ((ResponseFileStore) storage).loadResponses(parser);
                if (storageResult.succeeded) {
                    List storedAds = (List) storageResult.value;
                    List<Ad> validAds = new ArrayList<>();
                    // A null list is treated as having no saved ads.
                    if (storedAds != null) {
                        for (Ad ad : (List<Ad>) storedAds) {
                            // Ads that are no longer available at the startup time are deleted
                            // from storage and left out of the restored list.
                            if (!adRegistry.isAdAvailable(ad, now)) {
                                ((ResponseFileStore) this.adStorage).deleteResponse(ad);
                                continue;
                            }
                            validAds.add(ad);
                        }
                    }
                    ResponseFileStore configStorage = (ResponseFileStore) this.adStorage;
                    Result configText;
                    // Without a marked user_config.txt the text is empty, and that parses to an
                    // AudioSettings with nothing set.
                    if (!configStorage.hasMarkedFile("user_config.txt")) {
                        configText = Result.success("");
                    } else {
                        Result configFile = configStorage.readFile("user_config.txt");
                        if (!configFile.succeeded) {
                            configText = Result.failure(configFile.error);
                        } else {
                            configText = Result.success(new String((byte[]) configFile.value));
                        }
                    }
                    if (configText.succeeded) {
                        String text = (String) configText.value;
                        AudioSettings userConfig = new AudioSettings();
                        // Each line is read as key:value, and a line without exactly one colon is
                        // skipped. For example, soundEnabled:X sets soundEnabled only if X names
                        // an Ad.SoundSetting constant. Any other key, or an unknown value, is
                        // ignored.
                        String[] lines = text.split("\n");
                        for (String line : lines) {
                            String[] parts = line.split(":");
                            if (parts.length == 2) {
                                String key = parts[0];
                                String value = parts[1];
                                if (key.equals("soundEnabled")) {
                                    try {
                                        userConfig.soundEnabled = Ad.SoundSetting.valueOf(value);
                                    } catch (Throwable e) {
                                        // unrecognised values are ignored
                                    }
                                }
                            }
                        }
                        // The settings are published before the saved config is loaded, so they
                        // are set even if that load fails.
                        userConfigRef.set(userConfig);
                        ResponseStore configSource = this.adStorage;
                        ResponseParser configParser = this.parser;
                        // loadConfigs yields the save time and the config snapshot. applyUpdateAt
                        // rebuilds the request factory's state from the surviving ads plus the
                        // saved play times, slot entries and media config, dated at that save
                        // time.
                        Result storedConfig = ((ResponseFileStore) configSource).loadConfigs(configParser);
                        if (storedConfig.succeeded) {
                            Pair pair = (Pair) storedConfig.value;
                            Long savedAt = (Long) pair.first;
                            ConfigSnapshot configData = (ConfigSnapshot) pair.second;
                            restoreResult = stateManager.applyUpdateAt(validAds, configData.nextPlayableTimes,
                                    configData.slotEntries, configData.mediaConfig, savedAt.longValue());
                            if (restoreResult.succeeded) {
                                restoreResult = VoidResult.succeed();
                            }
                        } else {
                            restoreResult = VoidResult.fail(storedConfig.error);
                        }
                    } else {
                        restoreResult = VoidResult.fail(configText.error);
                    }
                } else {
                    restoreResult = VoidResult.fail(storageResult.error);
                }
            } else {
                restoreResult = VoidResult.fail(storageResult.error);
            }
        } else {
            restoreResult = VoidResult.fail(storageResult.error);
        }
        Context appContext = context;
        // The snapshot is read after the restore. A null snapshot, holder or flag leaves the flag
        // false, and MoatBridge is initialized in every case once pruning and loading have
        // succeeded.
        MediaConfig adConfig = stateManager.snapshot;
        if (adConfig != null) {
            AdFlagHolder viewabilityConfig = adConfig.config;
            if (viewabilityConfig != null) {
                AdFlag moatConfig = viewabilityConfig.flag;
                if (moatConfig != null && moatConfig.enabled) {
                    moatEnabled = true;
                }
            }
        }
        MoatBridge.initialize(appContext, moatEnabled);
        if (restoreResult.succeeded) {
            fastQueue.start();
            normalQueue.start();
            TaskExecutor normal = normalQueue;
            TaskExecutor slow = this.slowQueue;
            // Starts the slow queue only when it is a different executor from the normal one, so a
            // single executor is never started twice.
            if (normal != slow) {
                slow.start();
            }
        } else {
            // A restore failure is reported through errorRef rather than through the return value,
            // and the queues stay stopped.
            errorRef.set(AdErrorCode.STORAGE_ERROR);
        }
        // Below API 28 the connectivity broadcast is used. From API 28 a default-network callback
        // is registered and kept in networkCallback. Registration happens even after a failed
        // restore.
        if (Build.VERSION.SDK_INT < 28) {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            networkCallback = new NetworkAvailableCallback(this);
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
        }
        // Success is returned even when restoring saved state failed, so callers learn of that
        // failure through errorRef.
        return VoidResult.succeed();
    }

    /**
     * Wakes the normal and slow queues and posts a scheduling task to each downloader so that
     * pending work runs again. Only an error that maps to the public NETWORK_ERROR is cleared, and
     * queued requests are flushed after it is cleared; any other error stays in place. Every
     * throwable is caught and sent to ErrorReporter, so the caller never sees one.
     */
    public final void reload() {
        try {
            normalQueue.notifyWorkers();
            this.slowQueue.notifyWorkers();
            ResourceDownloader downloader = resourceDownloader;
            downloader.handler.post(new DownloadScheduleTask(downloader));
            MovieResourceCacheManager manager = movieCacheManager;
            manager.handler.post(new ScheduleTask(manager));
            if (errorRef.get() != null
                    && AdErrorCode.getErrorCode(errorRef.get()) == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                errorRef.set(null);
                requestHandler.flushQueue();
            }
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Static form of reload that takes the instance as its argument.
     */
    public static void reloadAll(AdInitializer adInitializer) {
        adInitializer.reload();
    }
}
