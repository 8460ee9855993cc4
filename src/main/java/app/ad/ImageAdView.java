/*
 * Displays a static image ad. Apart from skip and refresh, the overridden playback methods do
 * nothing or return false or 0. skip starts the work: it asks the image loader's resource cache to
 * load the ad's resource and attaches an AdImageLoadListener, which later fills imageView and
 * registers this view for polling. refresh reports the wall-clock time and the visible ratio to
 * the event callback, and load errors reach the same callback through notifyError.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.ErrorInfo;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.AdResource;
import app.ad.model.MediaConfig;
import a.b.a.a.result.Clock;

import android.content.Context;
import android.widget.ImageView;

public class ImageAdView
        extends AdContentView {

	private static final String TAG = ImageAdView.class.getName();
	public final AdContent adResponse;
	public final AdEventSink callback;
	public final ImageLoader imageLoader;
    public final Context context;

	public ImageAdView(final Context context,
                final AdContent response,
                final AdEventSink callback,
                final Clock clock,
                final PollScheduler poll,
                final ImageLoader imageLoader,
                final MediaConfig slot) {
        // The ad's own size sets the view size; the other arguments are passed to AdContentView as
        // given.
        super(context, response.ad.size, null, poll, slot, false);
        this.context = context;
        this.adResponse = response;
        this.callback = callback;
        this.imageLoader = imageLoader;
    }

    public static ImageView getImageView(ImageAdView view) {
        return view.imageView;
    }

    public static ImageView setImageView(ImageAdView view, ImageView imageView) {
        view.imageView = imageView;
        return imageView;
    }

    public static Context contextOf(ImageAdView view) {
        return view.context;
    }

    /**
     * Null until the image loads; AdImageLoadListener.onLoaded creates and assigns it.
     */
    public ImageView imageView;

    /**
     * Created on the first skip and then reused, so later skips attach the same listener object.
     */
    public ImageLoader.Callback adListener;

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void skip() {
        if (adListener == null) {
            adListener = new AdImageLoadListener(this);
        }
        final AdResource resource = adResponse.ad.resource;
        // The cache entry for the resource loads its URL on the loader's executor, and the
        // listener is then told of success or error.
        imageLoader.resourceCache.entryFor(resource).load(resource.url, imageLoader.executor).addCallback(adListener);
    }

    @Override
    public void reset() {
    }

    @Override
    public void setStage(int stageNumber) {

    }

    @Override
    public void release() {

    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void setPaused(boolean paused) {

    }

    @Override
    public void refresh() {
        double ratio;
        // The visible ratio is read while holding the inherited lock.
        synchronized (lock) {
            ratio = getVisibleRatio();
        }
        // The time is System.currentTimeMillis, not the injected Clock.
        callback.onTimeUpdated(System.currentTimeMillis(), ratio);
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int getState() {
        return 0;
    }

    /**
     * Errors from this view always reach the callback with 0 as the second argument.
     */
    public static void notifyError(ImageAdView view, ErrorInfo playbackError) {
        view.callback.onError(playbackError, 0);
    }
}
