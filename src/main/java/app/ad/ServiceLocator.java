package app.ad;

import app.ad.error.AdErrorCode;
import app.ad.error.IntentAction;
import app.ad.error.model.Ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.FiveAdConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The single SDK instance. initialize() builds the AdInitializer from the host's config; the
 * controllers read it from here.
 */
public class ServiceLocator {
    private static final Object lock = new Object();
    private static ServiceLocator instance = null;

    public final AdInitializer adInitializer;
    /** Set when the WebView check at start fails; ads cannot be shown then. */
    public final AtomicReference<AdErrorCode> initializationError = new AtomicReference<>(null);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final UserAgentProvider userAgentProvider = new UserAgentProvider();
    /** The latest redirect intent per action key, run once on the main looper. */
    private final Map<String, IntentAction> pendingActions = new HashMap<>();

    private ServiceLocator(AdInitializer adInitializer) {
        this.adInitializer = adInitializer;
    }

    /**
     * Starts the SDK once. Later calls return the running instance and ignore the config.
     */
    public static ServiceLocator initialize(Context context, FiveAdConfig config) {
        synchronized (lock) {
            if (instance == null) {
                AdInitializer initializer = new AdInitializer(context, config);
                // A failed storage start is kept in errorRef; loads then report it.
                if (!initializer.initialize().succeeded) {
                    initializer.errorRef.set(AdErrorCode.STORAGE_ERROR);
                }
                instance = new ServiceLocator(initializer);
                instance.mainHandler.post(new WebViewInitTask(initializer.context, instance));
            }
            return instance;
        }
    }

    /** Null until initialize() has run. */
    public static ServiceLocator getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    /** The sound setting the user saved last; sound is off until it is enabled. */
    public boolean isSoundEnabled() {
        AudioSettings settings = adInitializer.userConfigRef.get();
        return settings != null && settings.soundEnabled == Ad.SoundSetting.ENABLED;
    }

    /**
     * Queues the action under its key and runs it on the main looper. An action queued again under
     * the same key before it ran replaces the first, so one redirect starts once.
     */
    public void registerAction(final String key, IntentAction action) {
        synchronized (pendingActions) {
            pendingActions.put(key, action);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IntentAction pending;
                synchronized (pendingActions) {
                    pending = pendingActions.remove(key);
                }
                if (pending != null) {
                    pending.run();
                }
            }
        });
    }
}
