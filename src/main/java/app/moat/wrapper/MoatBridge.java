/*
 * Reaches an optional analytics SDK only through reflection, so this code loads and runs whether
 * or not the SDK classes are on the classpath. initialize probes for the SDK's analytics class,
 * starts it through MoatAnalyticsHolder when asked, and records the outcome in the shared static
 * status. A caller then builds a ReactiveVideoTrackerWrapper from a partner code and passes it to
 * MoatFactoryWrapper.createCustomTracker to get a MoatTrackerWrapper. That tracker is then driven
 * with MoatAdEventWrapper events, volume changes and stop calls. Reflective failures in the
 * wrapper methods are rethrown as MoatException, and the factory and plugin constructors instead
 * leave their object null. runSafely posts work to the main thread, where SafeMoatRunnable sends
 * any failure to the action's onError.
 */
package app.moat.wrapper;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class MoatBridge {
    public static final String TAG = MoatBridge.class.getName();
    /**
     * Stays UNSPECIFIED until initialize, or a successful MoatAnalyticsHolder.start, writes an
     * outcome.
     */
    public static MoatAvailability status = MoatAvailability.UNSPECIFIED;

    /**
     * Holds the SDK factory returned by its static create method; factory is null whenever the
     * class is missing or create throws, and createCustomTracker then fails with MoatException.
     */
    public static class MoatFactoryWrapper {
        public static final String TAG = MoatFactoryWrapper.class.getName();
        public final Object factory;

        public MoatFactoryWrapper() {
            Object factoryLocal = null;
            try {
                final Class c;
                try {
                    c = Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
                } catch (final Throwable e) {
                    // Wrapping here only routes a missing class to the outer catch, which swallows
                    // it like any other failure.
                    throw new MoatException(e);
                }
                final Method create = c.getMethod("create");
                // create is static, so invoke gets a null receiver.
                factoryLocal = create.invoke(null);
            } catch (final Throwable e) {
                // the factory stays null when the Moat SDK is unavailable
            }
            // Assigned once after the try so the final field receives a value on every path.
            factory = factoryLocal;
        }

        /**
         * Looks up createCustomTracker by the SDK's plugin class and calls it with the wrapped
         * plugin; a missing class, a null factory (getClass then throws) or a null plugin each end
         * as MoatException.
         */
        public MoatTrackerWrapper createCustomTracker(ReactiveVideoTrackerWrapper plugin) throws MoatException {
            final Class mt;

            try {
                mt = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (final Throwable e) {
                throw new MoatException(e);
            }
            try {
                final Method ct = factory.getClass().getMethod("createCustomTracker", mt);
                // The check sits inside the try, so this MoatException is wrapped again by the
                // catch below, giving a two-level cause chain.
                if (plugin.plugin == null) {
                    throw new MoatException(null);
                }
                return new MoatTrackerWrapper(ct.invoke(factory, plugin.plugin));
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Builds the SDK's video tracker plugin through its single-String constructor with the partner
     * code; plugin is null if the class or constructor is missing or construction throws.
     */
    public static class ReactiveVideoTrackerWrapper {
        public static final String TAG = ReactiveVideoTrackerWrapper.class.getName();
        public final Object plugin;

        public ReactiveVideoTrackerWrapper(String partnerCode) {
            Object pluginTemp = null;
            try {
                final Object[] params = {partnerCode};
                final Class[] paramsTypes = {String.class};
                final Class c;
                try {
                    c = Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
                } catch (final Throwable e) {
                    throw new MoatException(e);
                }
                final Constructor constructor = c.getConstructor(paramsTypes);
                pluginTemp = constructor.newInstance(params);
            } catch (Throwable t) {
                // the plugin stays null when it cannot be created
            }
            // Single assignment after the try, for the same reason as in MoatFactoryWrapper.
            plugin = pluginTemp;
        }
    }

    /**
     * Each call looks the method up by name and exact parameter types on the tracker's runtime
     * class and then invokes it; any lookup or invocation failure, including a null tracker,
     * becomes MoatException.
     */
    public static class MoatTrackerWrapper {
        public static final String TAG = MoatTrackerWrapper.class.getName();
        public final Object tracker;

        public MoatTrackerWrapper(Object tracker) {
            this.tracker = tracker;
        }

        public void stopTracking() throws MoatException {
            try {
                final Method st = tracker.getClass().getMethod("stopTracking");
                st.invoke(tracker);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public boolean trackVideoAd(Map<String, String> metadata, Integer duration, View view) throws MoatException {
            try {
                // The parameter types must match the SDK's declared signature exactly: the boxed
                // Integer, not int.
                final Method tva = tracker.getClass().getMethod("trackVideoAd", Map.class, Integer.class, View.class);
                // The returned Boolean is unboxed. A null return would throw NullPointerException
                // inside the try and come out as MoatException.
                return (boolean) tva.invoke(tracker, metadata, duration, view);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public void setPlayerVolume(Double volume) throws MoatException {
            try {
                // Double.class rather than double.class, so the lookup only matches a boxed Double
                // parameter.
                final Method spv = tracker.getClass().getMethod("setPlayerVolume", Double.class);
                spv.invoke(tracker, volume);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        public void dispatchEvent(MoatAdEventWrapper moatAdEvent) throws MoatException {
            try {
                // The parameter type is the SDK event class, resolved at call time, and the
                // wrapper is converted with toMoatEvent before the invoke.
                final Method d = tracker.getClass().getMethod("dispatchEvent", MoatAdEventWrapper.getEventClass());
                d.invoke(tracker, moatAdEvent.toMoatEvent());
            } catch (Throwable t) {
                throw new MoatException(t);
            }

        }
    }

    /**
     * Describes one tracker event without SDK types. Whether index and volume are set decides
     * which SDK event constructor toMoatEvent uses.
     */
    public static class MoatAdEventWrapper {
        public static final String TAG = MoatAdEventWrapper.class.getName();
        public final MoatAdEventType eventType;
        /**
         * Both stay null unless set. Volume has no constructor parameter, so callers assign it
         * directly.
         */
        public Integer index = null;
        public Double volume = null;
        static public final Double ZERO_VOLUME = 0.0;
        static public final Double FULL_VOLUME = 1.0;

        public MoatAdEventWrapper(MoatAdEventType t) {
            eventType = t;
        }

        public MoatAdEventWrapper(MoatAdEventType t, Integer index) {
            eventType = t;
            this.index = index;
        }

        public static Class<?> getEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Chooses the SDK constructor by the fields that are set. For example,
         * (AD_EVT_VOLUME_CHANGE, 3, ZERO_VOLUME) uses the three-argument constructor, an index
         * alone uses the two-argument one, and neither uses the type alone. A volume without an
         * index falls to the type-only constructor and is not passed.
         */
        public Object toMoatEvent() throws MoatException {
            try {
                if (eventType != null && index != null && volume != null) {
                    return getEventClass().getConstructor(MoatAdEventType.getEventClass(), Integer.class, Double.class).
                            newInstance(eventType.toMoatEventType(), index, volume);
                } else if (eventType != null && index != null) {
                    return getEventClass().getConstructor(MoatAdEventType.getEventClass(), Integer.class).
                            newInstance(eventType.toMoatEventType(), index);
                } else if (eventType != null){
                    return getEventClass().getConstructor(MoatAdEventType.getEventClass()).newInstance(eventType.toMoatEventType());
                } else {
                    // A null eventType cannot be mapped; this RuntimeException is caught below and
                    // wrapped in MoatException.
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Mirrors the SDK's event type constants name for name; toMoatEventType maps each to the SDK
     * constant with the same name.
     */
    public enum MoatAdEventType { 
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * The cast is unchecked. Class.forName yields Class<?>, while Enum.valueOf below needs the
         * class of an enum type.
         */
        public static Class<Enum> getEventClass() throws MoatException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }


        /**
         * Each case looks up the SDK constant by its name string. If the SDK lacks that name,
         * Enum.valueOf throws IllegalArgumentException, which is rethrown as MoatException. The
         * default branch is reached only by a constant added here without a matching case.
         */
        public Object toMoatEventType() throws MoatException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE: return Enum.valueOf(getEventClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN: return Enum.valueOf(getEventClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN: return Enum.valueOf(getEventClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE: return Enum.valueOf(getEventClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT: return Enum.valueOf(getEventClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED: return Enum.valueOf(getEventClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING: return Enum.valueOf(getEventClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED: return Enum.valueOf(getEventClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START: return Enum.valueOf(getEventClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED: return Enum.valueOf(getEventClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE: return Enum.valueOf(getEventClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE: return Enum.valueOf(getEventClass(), "AD_EVT_VOLUME_CHANGE");
                    default: throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new MoatException(t);
            }
        }
    }

    /**
     * Carries two option flags and copies them onto a new instance of the SDK's options class.
     */
    static class MoatOptionsWrapper {
        public static final String TAG = MoatOptionsWrapper.class.getName();
        public boolean locationServicesDisabled = false;
        public boolean loggingEnabled = false;

        public MoatOptionsWrapper() {
        }

        public static Class<?> getOptionsClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (final Throwable t) {
                throw new MoatException(t);
            }
        }

        /**
         * Sets the SDK option fields by public field name. Two fields are always false and the
         * other two copy this wrapper's flags. A missing or non-boolean field throws, which
         * becomes MoatException.
         */
        public Object toMoatOptions() throws MoatException {
            Object optionsInstance;
            try {
                optionsInstance = getOptionsClass().getConstructor().newInstance();
                optionsInstance.getClass().getField("autoTrackGMAInterstitials").setBoolean(optionsInstance, false);
                optionsInstance.getClass().getField("disableAdIdCollection").setBoolean(optionsInstance, false);
                optionsInstance.getClass().getField("disableLocationServices").setBoolean(optionsInstance, locationServicesDisabled);
                optionsInstance.getClass().getField("loggingEnabled").setBoolean(optionsInstance, loggingEnabled);
            } catch (Throwable t) {
                throw new MoatException(t);
            }
            return optionsInstance;
        }
    }

    /**
     * Lazily created singleton whose start passes options and the Application to the SDK's own
     * analytics singleton.
     */
    static class MoatAnalyticsHolder {
        public static final String TAG = "a.b.a.a.j.d$d";
        public final static Object lock = new Object();
        public static MoatAnalyticsHolder instance = null;

        public MoatAnalyticsHolder() {

        }

        /**
         * The null check and the creation both run under lock, so concurrent first calls share one
         * instance.
         */
        public static MoatAnalyticsHolder getInstance() throws MoatException {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MoatAnalyticsHolder();
                }
                return instance;
            }

        }

        /**
         * Gets the SDK analytics singleton from its static getInstance, converts the options, then
         * calls start(options, Application). status becomes EXISTS_AND_ENABLED only after that
         * call returns. Any failure leaves status unchanged and throws MoatException, wrapped
         * twice when it comes from the inner block.
         */
        public void start(MoatOptionsWrapper options, Application app) throws MoatException {
            try {
                final Object analyticsInstance = getMoatAnalyticsClass().getMethod("getInstance").invoke(null);
                try {
                    final Object o = options.toMoatOptions();
                    analyticsInstance.getClass().
                            getMethod("start", MoatOptionsWrapper.getOptionsClass(), Application.class).
                            invoke(analyticsInstance, o, app);
                    status = MoatAvailability.EXISTS_AND_ENABLED;
                } catch (final Throwable t2) {
                    throw new MoatException(t2);
                }
            } catch (final Throwable t1) {
                throw new MoatException(t1);
            }
        }

        /**
         * Throws rather than returning null when the class is absent, and initialize turns that
         * exception into NO_MOAT_SDK.
         */
        public static Class<?> getMoatAnalyticsClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (final Throwable t) {
                throw new MoatException(t);
            }
        }

    }

    /**
     * Only an Application context on API 16 or newer can lead to the SDK being started, because
     * start needs an Application. An Activity context gives NO_MOAT_SDK without touching the SDK.
     * An Application on API 21 with the class present gives EXISTS_BUT_DISABLED for useMoat false,
     * and EXISTS_AND_ENABLED after a successful start for true. A missing class or a failed start
     * gives NO_MOAT_SDK.
     */
    public static void initialize(Context context, boolean useMoat) {
        try {
            if (context instanceof Application) {
                if (Build.VERSION.SDK_INT >= 16) {
                    Class c = MoatAnalyticsHolder.getMoatAnalyticsClass();
                    if (c != null) {
                        if (useMoat) {
                            MoatOptionsWrapper options = new MoatOptionsWrapper();
                            // Location services are turned off in the options handed to the SDK,
                            // and logging keeps its default of false.
                            options.locationServicesDisabled = true;
                            MoatAnalyticsHolder.getInstance().start(options, (Application) context);
                            status = MoatAvailability.EXISTS_AND_ENABLED;
                        } else {
                            status = MoatAvailability.EXISTS_BUT_DISABLED;
                        }
                    } else {
                        status = MoatAvailability.NO_MOAT_SDK;
                    }
                } else {
                    status = MoatAvailability.NO_MOAT_SDK;
                }
            } else {
                status = MoatAvailability.NO_MOAT_SDK;
            }
        } catch (MoatException e) {
            status = MoatAvailability.NO_MOAT_SDK;
        }

    }

    /**
     * Posts the action to the main Looper and returns at once. The action runs later inside
     * SafeMoatRunnable, so its failures reach onError rather than this caller. Even on the main
     * thread, it waits until the current message finishes.
     */
    public static void runSafely(String label, MoatAction action) {
        new Handler(Looper.getMainLooper()).post(new SafeMoatRunnable(action, label));
    }

    /**
     * run does the SDK work and may throw. onError receives whatever run throws when
     * SafeMoatRunnable executes it.
     */
    public interface MoatAction {
        void onError(Throwable t);
        void run() throws MoatException;
    }
}
