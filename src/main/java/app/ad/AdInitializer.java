package app.ad;

import app.ad.error.AdConfigData;
import app.ad.error.AdErrorCode;
import app.ad.error.AdRegistry;
import app.ad.error.AdSelector;
import app.ad.error.ResponseParser;
import app.ad.error.config.AdConfig;
import app.ad.error.config.MoatConfig;
import app.ad.error.config.ViewabilityConfig;
import app.ad.error.file.CacheFileName;
import a.b.a.a.file.CachedData;
import app.ad.error.file.FileCache;
import app.ad.error.file.FileStorage;
import app.ad.error.model.AdDefinition;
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
import app.ad.error.storage.StorageWorker;
import app.ad.error.util.SizeLimitedQueue;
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

/**
 * Builds every SDK component in the constructor. initialize() prepares both storage areas,
 * restores saved ads and config, and starts the worker threads and request queues.
 */
public class AdInitializer {
    public static final String TAG = "a.b.a.fa";

    public ConnectivityManager.NetworkCallback networkCallback;
    public boolean started;
    public final BroadcastReceiver connectivityReceiver;
    public final Context context;
    public final FiveAdConfig config;
    public final FileKeyFactory keyFactory;
    public final ConnectionProvider connectionProvider;
    public final AtomicReference<AdErrorCode> errorRef;
    public final Random random;
    public final AtomicReference<UserConfig> userConfigRef;
    public final DeviceInfo deviceInfo;
    public final HttpClient httpClient;
    public final Clock clock;
    public final TaskQueue fastQueue;
    public final TaskQueue normalQueue;
    public final TaskQueue slowQueue;
    public final FileCache fileCache;
    public final StorageWorker storageWorker;
    public final AdRegistry adRegistry;
    public final ResponseParser parser;
    public final AdStorage adStorage;
    public final UrlBuilder urlBuilder;
    public final ResourceDownloader resourceDownloader;
    public final MovieResourceCacheManager movieCacheManager;
    public final AdStateManager stateManager;
    public final AdLoader adLoader;
    public final AdStateObserver stateObserver;
    public final CacheMaintainer cacheMaintainer;
    public final AdRequestHandler requestHandler;
    public final AdControllerFactory controllerFactory;
    public final ListenerRegistry listenerRegistry;
    public final CacheCleaner cacheCleaner;
    public final SizeLimitedQueue limitedQueue;

    /**
     * Only the application context is kept, so this object does not hold on to an Activity. Worker
     * threads and queues are started later, in initialize().
     */
    public AdInitializer(Context appContext, FiveAdConfig config) {
        FileKeyFactory keyFactory = new FileKeyFactory();
        AdRequestParams requestParams = new AdRequestParams();
        ConnectionProvider connectionProvider = new ConnectionProvider();
        this.started = false;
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
        this.fastQueue = new ThreadTaskQueue(1, clock);
        this.normalQueue = new ThreadTaskQueue(1, clock);
        this.slowQueue = new ThreadTaskQueue(3, clock);
        FileStorage fileStorage = new FileStorage(context.getFilesDir(), this.keyFactory);
        this.fileCache = new FileCache(fileStorage);
        this.storageWorker = new StorageWorker(fileCache);
        ResourceLoader resourceLoader = new ResourceLoader(storageWorker);
        ResourceRegistry resourceRegistry = new ResourceRegistry();
        this.adRegistry = new DefaultAdRegistry(context, this.config, random, storageWorker, resourceRegistry);
        this.parser = new ResponseParser();
        this.adStorage = new FileAdStorage(context.getFilesDir());
        this.urlBuilder = new AdUrlBuilder(requestParams, context.getPackageName(), this.config, deviceInfo, clock);
        this.resourceDownloader = new ResourceDownloader(this.keyFactory, storageWorker, this.connectionProvider);
        this.movieCacheManager = new MovieResourceCacheManager(storageWorker, this.connectionProvider);
        // The selector, requestHandler and this class share one errorRef, so an error set here or
        // in reload() is visible to the others.
        AdSelector adSelector = new AdSelector(adRegistry, random, errorRef);
        this.stateManager = new AdStateManager(adStorage, storageWorker, resourceLoader, resourceRegistry, fastQueue,
                userConfigRef, resourceDownloader, movieCacheManager);
        this.adLoader = new AdLoader(resourceLoader, resourceRegistry, adRegistry, stateManager, adSelector,
                resourceDownloader, movieCacheManager);
        this.stateObserver = new AdStateObserver(stateManager);
        this.cacheMaintainer = new CacheMaintainer(fileCache, resourceLoader, storageWorker);
        this.requestHandler = new AdRequestHandler(urlBuilder, parser, stateManager, adRegistry, httpClient,
                normalQueue, slowQueue, cacheMaintainer, errorRef, clock);
        this.controllerFactory = new AdControllerFactory(storageWorker, context, stateManager, adLoader,
                requestHandler, urlBuilder, httpClient);
        this.listenerRegistry = new ListenerRegistry();
        this.cacheCleaner = new CacheCleaner(this.keyFactory, storageWorker);
        this.limitedQueue = new SizeLimitedQueue(3);
    }

    /**
     * Returns failure only when the file cache cannot be prepared or storageWorker fails to load.
     * Failures while restoring ads or config are recorded in errorRef as STORAGE_ERROR, and the
     * method still returns success with the request queues left stopped.
     */
    public VoidResult initialize() {
        FileCache fileCache = this.fileCache;
        VoidResult result = fileCache.repository.storage.init();
        boolean moatEnabled = false;
        if (result.success) {
            // A missing version marker counts as a version change, so a fresh install takes the
            // wipe path.
            Result versionChanged = fileCache.repository.storage.exists("sdk.version");
            if (versionChanged.success) {
                if (!(Boolean) versionChanged.value) {
                    versionChanged = Result.success(Boolean.valueOf(true));
                } else {
                    Result storedVersion = fileCache.repository.storage.read("sdk.version");
                    if (!storedVersion.success) {
                        versionChanged = Result.failure(storedVersion.error);
                    } else {
                        // The version string is built the same way as when it is written below, so
                        // the two compare equal.
                        versionChanged = Result.success(Boolean.valueOf(!((CachedData) storedVersion.value).asString()
                                .equals(new StringBuilder().append("").append(20200423).toString())));
                    }
                }
            }
            if (!versionChanged.success) {
                result = VoidResult.failure(versionChanged.error);
            } else if ((Boolean) versionChanged.value) {
                // Stored SDK version differs: remove every entry except those of kind 5, then store the current version.
                Result names = fileCache.repository.storage.list();
                if (names.success) {
                    Iterator iterator = ((List) names.value).iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = VoidResult.success();
                            break;
                        }
                        String name = (String) iterator.next();
                        if (CacheFileName.kindOf(name).ordinal() == 5) {
                            continue;
                        }
                        // The first removal that fails stops the loop and becomes the result.
                        result = fileCache.remove(name);
                        if (!result.success) {
                            break;
                        }
                    }
                } else {
                    result = VoidResult.failure(names.error);
                }
                if (result.success) {
                    // The marker is written only after every removal has succeeded, so an
                    // interrupted wipe is repeated on the next start.
                    result = fileCache.repository.storage.write("sdk.version",
                            new StringBuilder().append("").append(20200423).toString().getBytes());
                    if (result.success) {
                        result = VoidResult.success();
                    }
                }
            } else {
                // Remove kind 4 entries without a matching kind 2 or 3 entry, then entries of unknown kind.
                Result names = fileCache.repository.storage.list();
                if (names.success) {
                    Set set = new HashSet<>();
                    List list = new ArrayList<>();
                    // Kind 2 and 3 names are collected as the entries that kind 4 entries depend
                    // on. Names of other kinds are skipped in this pass.
                    for (String name : (List<String>) names.value) {
                        int ordinal = CacheFileName.kindOf(name).ordinal();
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
                            result = VoidResult.success();
                            break;
                        }
                        String name = (String) iterator.next();
                        // A kind 4 entry is kept while the entry named by its base name is
                        // present.
                        if (set.contains(CacheFileName.baseNameOf(name))) {
                            continue;
                        }
                        result = fileCache.remove(name);
                        if (!result.success) {
                            break;
                        }
                    }
                } else {
                    result = VoidResult.failure(names.error);
                }
                if (result.success) {
                    // The listing is taken again because entries were removed above.
                    Result allNames = fileCache.repository.storage.list();
                    if (allNames.success) {
                        Iterator iterator = ((List) allNames.value).iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                result = VoidResult.success();
                                break;
                            }
                            String name = (String) iterator.next();
                            if (CacheFileName.kindOf(name) == CacheFileName.Kind.UNKNOWN) {
                                result = fileCache.remove(name);
                                if (!result.success) {
                                    break;
                                }
                            }
                        }
                    } else {
                        result = VoidResult.failure(allNames.error);
                    }
                    if (result.success) {
                        result = VoidResult.success();
                    }
                }
            }
        }
        if (!result.success) {
            return result;
        }
        StorageWorker storageWorker = this.storageWorker;
        // The Handler is bound only after start(). HandlerThread.getLooper() waits until the
        // thread's looper exists.
        storageWorker.thread.start();
        storageWorker.handler = new Handler(storageWorker.thread.getLooper());
        // A load failure aborts here, before the download threads are started.
        VoidResult loadResult = this.storageWorker.load();
        if (!loadResult.success) {
            return loadResult;
        }
        ResourceDownloader resourceDownloader = this.resourceDownloader;
        resourceDownloader.thread.start();
        resourceDownloader.handler = new Handler(resourceDownloader.thread.getLooper());
        MovieResourceCacheManager movieCacheManager = this.movieCacheManager;
        movieCacheManager.thread.start();
        movieCacheManager.handler = new Handler(movieCacheManager.thread.getLooper());
        // One timestamp is used to judge the validity of every stored ad.
        long now = clock.now();
        File directory = ((FileAdStorage) this.adStorage).directory;
        Result storageResult;
        // A newly made ad directory is opened for read, write and execute by all. An existing
        // directory is used as it is.
        if (!directory.exists() && (!directory.mkdirs() || !directory.setReadable(true, false)
                || !directory.setWritable(true, false) || !directory.setExecutable(true, false))) {
            storageResult = VoidResult.failure(AdErrorCode.STORAGE_ERROR);
        } else {
            storageResult = VoidResult.success();
        }
        Result restoreResult;
        if (storageResult.success) {
            FileAdStorage fileAdStorage = (FileAdStorage) this.adStorage;
            Result versionFile = fileAdStorage.read("sdk.version");
            // The ad directory has its own version marker, which is trimmed before comparing. On a
            // mismatch or a failed read, every file except user_config.txt and its _SUCCESS file
            // is deleted, and then the marker is rewritten.
            if (!versionFile.success || !new String((byte[]) versionFile.value).trim().equals("20200423")) {
                String storageTag = FileAdStorage.TAG;
                File[] files = fileAdStorage.directory.listFiles();
                int length = files.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        storageResult = fileAdStorage.write("20200423".getBytes(), "sdk.version");
                        break;
                    }
                    File file = files[index];
                    if (!file.getName().equals("user_config.txt") && !file.getName().equals("user_config.txt_SUCCESS")
                            && !file.delete()) {
                        storageResult = VoidResult.failure(AdErrorCode.STORAGE_ERROR);
                        break;
                    }
                    index++;
                }
            } else {
                storageResult = VoidResult.success();
            }
            if (storageResult.success) {
                AdStorage storage = this.adStorage;
                ResponseParser parser = this.parser;
                storageResult = ((FileAdStorage) storage).loadAds(parser);
                if (storageResult.success) {
                    List storedAds = (List) storageResult.value;
                    List<AdDefinition> validAds = new ArrayList<>();
                    // Ads that fail the validity check at now are deleted from storage and are not
                    // restored.
                    if (storedAds != null) {
                        for (AdDefinition ad : (List<AdDefinition>) storedAds) {
                            if (!((DefaultAdRegistry) adRegistry).isValid(ad, now)) {
                                ((FileAdStorage) this.adStorage).delete(ad);
                                continue;
                            }
                            validAds.add(ad);
                        }
                    }
                    FileAdStorage configStorage = (FileAdStorage) this.adStorage;
                    Result configText;
                    // A missing user config yields empty text, which leaves UserConfig at its
                    // defaults.
                    if (!configStorage.exists("user_config.txt")) {
                        configText = Result.success("");
                    } else {
                        Result configFile = configStorage.read("user_config.txt");
                        if (!configFile.success) {
                            configText = Result.failure(configFile.error);
                        } else {
                            configText = Result.success(new String((byte[]) configFile.value));
                        }
                    }
                    if (configText.success) {
                        String text = (String) configText.value;
                        UserConfig userConfig = new UserConfig();
                        // Each line is read as key:value. A line that does not split into exactly
                        // two parts is ignored, so a value that contains a colon is dropped. Only
                        // soundEnabled is used: soundEnabled:X sets soundState to the SoundState
                        // constant X if one exists.
                        String[] lines = text.split("\n");
                        for (String line : lines) {
                            String[] parts = line.split(":");
                            if (parts.length == 2) {
                                String key = parts[0];
                                String value = parts[1];
                                if (key.equals("soundEnabled")) {
                                    try {
                                        userConfig.soundState = AdDefinition.SoundState.valueOf(value);
                                    } catch (Throwable e) {
                                        // unrecognised values are ignored
                                    }
                                }
                            }
                        }
                        // userConfigRef is set before loadConfig, so it keeps the parsed user
                        // config even if the restore fails afterwards.
                        userConfigRef.set(userConfig);
                        AdStorage configSource = this.adStorage;
                        ResponseParser configParser = this.parser;
                        Result storedConfig = ((FileAdStorage) configSource).loadConfig(configParser);
                        if (storedConfig.success) {
                            Pair pair = (Pair) storedConfig.value;
                            Long savedAt = (Long) pair.first;
                            AdConfigData configData = (AdConfigData) pair.second;
                            // savedAt is the stored time of the config and is passed to restore
                            // together with its three parts.
                            restoreResult = stateManager.restore(validAds, configData.primaryConfig,
                                    configData.secondaryConfig, configData.tertiaryConfig, savedAt.longValue());
                            if (restoreResult.success) {
                                restoreResult = VoidResult.success();
                            }
                        } else {
                            restoreResult = VoidResult.failure(storedConfig.error);
                        }
                    } else {
                        restoreResult = VoidResult.failure(configText.error);
                    }
                } else {
                    restoreResult = VoidResult.failure(storageResult.error);
                }
            } else {
                restoreResult = VoidResult.failure(storageResult.error);
            }
        } else {
            restoreResult = VoidResult.failure(storageResult.error);
        }
        Context appContext = context;
        // Moat is enabled only when the restored config turns it on. With no config, it is still
        // initialized, but disabled.
        AdConfig adConfig = stateManager.adConfig;
        if (adConfig != null) {
            ViewabilityConfig viewabilityConfig = adConfig.viewabilityConfig;
            if (viewabilityConfig != null) {
                MoatConfig moatConfig = viewabilityConfig.moatConfig;
                if (moatConfig != null && moatConfig.enabled) {
                    moatEnabled = true;
                }
            }
        }
        MoatBridge.initialize(appContext, moatEnabled);
        // The request queues start only after a successful restore. Otherwise STORAGE_ERROR stays
        // in errorRef and the queues remain stopped.
        if (restoreResult.success) {
            ((ThreadTaskQueue) normalQueue).start();
            TaskQueue normal = normalQueue;
            TaskQueue slow = this.slowQueue;
            // slowQueue is started on its own only when it is a different object from normalQueue,
            // so one queue is not started twice.
            if (normal != slow) {
                ((ThreadTaskQueue) slow).start();
            }
        } else {
            errorRef.set(AdErrorCode.STORAGE_ERROR);
        }
        // Below API 28, connectivity changes arrive as a broadcast. From API 28 on, a default
        // network callback is registered instead. Both are bound to this instance.
        if (Build.VERSION.SDK_INT < 28) {
            context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else {
            networkCallback = new DefaultNetworkCallback(this);
            ((ConnectivityManager) context.getSystemService("connectivity")).registerDefaultNetworkCallback(networkCallback);
        }
        // This is success even when the restore failed. That failure is visible only through
        // errorRef.
        return VoidResult.success();
    }

    /**
     * Resumes both request queues and reschedules pending downloads. A pending error that maps to
     * NETWORK_ERROR is cleared and the request is retried; any other error is left in place. Any
     * throwable is reported instead of being propagated.
     */
    public final void reload() {
        try {
            String tag = TAG;
            TaskQueue normal = normalQueue;
            ((ThreadTaskQueue) normal).resume();
            TaskQueue slow = this.slowQueue;
            ((ThreadTaskQueue) slow).resume();
            ResourceDownloader downloader = resourceDownloader;
            downloader.handler.post(new DownloadScheduleTask(downloader));
            MovieResourceCacheManager manager = movieCacheManager;
            manager.handler.post(new ScheduleTask(manager));
            if (errorRef.get() != null
                    && AdErrorCode.toFiveAdErrorCode(errorRef.get()) == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                errorRef.set(null);
                requestHandler.retry();
            }
        } catch (Throwable e) {
            ErrorReporter.reportException(e);
        }
    }

    public static void reloadAll(AdInitializer adInitializer) {
        adInitializer.reload();
    }
}
