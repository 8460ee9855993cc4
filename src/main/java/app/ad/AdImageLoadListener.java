/*
 * Image-load callback for an ImageAdView. On success it wraps the bitmap in a new ImageView,
 * attaches that view to the ad and registers the ad view with its event sink as a poller. On
 * failure it forwards the error through ImageAdView.notifyError.
 */
package app.ad;

import app.ad.error.ErrorInfo;
import app.ad.error.resource.ImageLoader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class AdImageLoadListener implements ImageLoader.Callback {

    public final ImageAdView owner;

    public AdImageLoadListener(ImageAdView owner) {
        this.owner = owner;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        owner.imageView = new ImageView(owner.context);
        owner.imageView.setImageBitmap(bitmap);
        owner.addAdView(owner.imageView);
        owner.eventSink.addPoller(owner);
    }

    @Override
    public void onError(ErrorInfo error) {
        ImageAdView.notifyError(owner, error);
    }
}
