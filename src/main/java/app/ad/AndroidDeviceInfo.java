/*
 * Supplies device facts to the ad code from the Android context it was built with: advertising id,
 * screen size and density, orientation, network state, volume, locale and build details. Most
 * getters query the system on each call. Only the advertising id is cached; it is computed once
 * from Google Play services or, failing that, from a random id persisted in the default shared
 * preferences. Several lookups catch failures and return a fallback such as "0" or null instead of
 * throwing.
 */
package app.ad;

import app.ad.error.AdvertisingId;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidDeviceInfo implements DeviceInfo {

    public static final String TAG = AndroidDeviceInfo.class.toString();
    public final Context context;
    /**
     * Holds the first advertising id computed; it is set once with compareAndSet and returned on
     * every later call.
     */
    public final AtomicReference<AdvertisingId> adIdHolder = new AtomicReference<>(null);

    public AdvertisingId getAdvertisingId() {
        // The Play services lookup blocks, so this method refuses to run on the main thread and
        // must be called from a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }
        if (this.adIdHolder.get() == null) {
            AdvertisingId adId = null;
            try {
                // Class.forName throws ClassNotFoundException when the Play services client is
                // absent, which skips straight to the local fallback.
                if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") != null) {
                    // up to three attempts to read the advertising id
                    int attempt = 1;
                    while (attempt <= 3) {
                        try {
                            final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                            String id = advertisingIdInfo.getId();
                            boolean limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                            adId = new AdvertisingId(id, limitAdTrackingEnabled);
                            break;
                        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException | NullPointerException ex) {
                            final String tag = TAG;
                            attempt++;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                adId = null;
            }
            if (adId == null) {
                // fall back to a locally generated id kept in the default preferences
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                String stored = null;
                try {
                    // A stored value of another type throws ClassCastException and is treated as
                    // absent, so a new id overwrites it.
                    stored = defaultSharedPreferences.getString("com.five_corp.ad.uuid", null);
                } catch (ClassCastException e) {
                }
                // Locally made ids, whether stored or new, always report limited ad tracking as
                // false.
                if (stored != null) {
                    adId = new AdvertisingId(stored, false);
                } else {
                    String uuid = UUID.randomUUID().toString();
                    // The id is a random UUID with one letter in front: "e" for builds whose
                    // fingerprint starts with "generic", otherwise "r". That gives 37 characters
                    // in all.
                    String generated = (Build.FINGERPRINT.startsWith("generic") ? "e" : "r") + uuid;
                    final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putString("com.five_corp.ad.uuid", generated);
                    // commit writes synchronously, so the id is saved before it is returned and
                    // later app runs read back the same value.
                    editor.commit();
                    adId = new AdvertisingId(generated, false);
                }
            }
            // If another thread stored an id first, this one is discarded and both callers return
            // the stored value.
            this.adIdHolder.compareAndSet(null, adId);
        }
        return this.adIdHolder.get();
    }

    public AndroidDeviceInfo(final Context context) {
        this.context = context;
    }

    public int dpToPx(final int n) {
        // Unit 1 is density-independent pixels, and the result is truncated: 16 dp at density 2.0
        // gives 32 px, and 15 dp at 1.5 gives 22.
        return (int) TypedValue.applyDimension(1, n, this.context.getResources().getDisplayMetrics());
    }

    public boolean isNetworkConnected(final Context context) {
        // Uses the context passed in, not the one held by this object, and returns false when
        // there is no active network.
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        try {
            // Flag 128 asks for package meta-data; any failure, including a missing package,
            // yields "0".
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 128).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            final String tag = TAG;
            return "0";
        } catch (Throwable t) {
            final String tag = TAG;
            return "0";
        }
    }

    public Orientation getOrientation() {
        final int orientation = this.context.getResources().getConfiguration().orientation;
        // 1 and 2 are the configuration's portrait and landscape values; any other value, such as
        // undefined, gives null.
        if (orientation == 1) {
            return Orientation.PORTRAIT;
        }
        if (orientation == 2) {
            return Orientation.LANDSCAPE;
        }
        return null;
    }

    public float getDensity() {
        final WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getNetworkType() {
        String networkType = null;
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Type 1 is Wi-Fi and 0 is mobile. Wi-Fi wins when both are connected and returns "1",
            // mobile alone gives "0", and neither gives null.
            final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
            final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(0);
            if (wifiInfo != null && wifiInfo.isAvailable()
                    && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return "1";
            }
            if (mobileInfo != null && mobileInfo.isAvailable()
                    && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                networkType = "0";
            }
            return networkType;
        } catch (Throwable t) {
            final String tag = TAG;
            // Any thrown error also gives null.
            return null;
        }
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public int getScreenHeight() {
        final Display defaultDisplay = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        // From API 17 the real size includes system decorations. Older versions try the non-public
        // getRawHeight by reflection and fall back to the display height.
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealSize(point);
            return point.y;
        }
        try {
            return (Integer) Display.class.getMethod("getRawHeight").invoke(defaultDisplay);
        } catch (Exception ex) {
            final String tag = TAG;
            return defaultDisplay.getHeight();
        }
    }

    public int getScreenWidth() {
        final Display defaultDisplay = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        // Same scheme as getScreenHeight, using the x coordinate and getRawWidth.
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealSize(point);
            return point.x;
        }
        try {
            return (Integer) Display.class.getMethod("getRawWidth").invoke(defaultDisplay);
        } catch (Exception ex) {
            final String tag = TAG;
            return defaultDisplay.getWidth();
        }
    }

    public double getVolumeRatio() {
        final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Stream 3 is the music stream, which is used as the default.
        int volume = audioManager.getStreamVolume(3);
        int maxVolume = audioManager.getStreamMaxVolume(3);
        final Context context = this.context;
        if (context instanceof Activity) {
            try {
                // An Activity's own volume-control stream takes precedence when the audio manager
                // accepts it.
                int streamType = ((Activity) context).getWindow().getVolumeControlStream();
                volume = audioManager.getStreamVolume(streamType);
                maxVolume = audioManager.getStreamMaxVolume(streamType);
            } catch (IllegalArgumentException e) {
                // keep the music stream values
            }
        }
        // The ratio is current volume over maximum, computed in double: 5 of 15 gives about 0.333.
        return (double) volume / (double) maxVolume;
    }
}
