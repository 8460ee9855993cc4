package app.ad;

import app.ad.error.model.Ad;
import app.ad.spec.layout.ItemContent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds the small views laid over a legacy ad (the corner buttons and the sound toggle), their
 * layout params, and the fades.
 */
public final class AdViewFactory {
    /** Replays the ad from the start. */
    public static View createTopLeftIcon(Context context, VideoPlayerView player, LegacyAdController controller) {
        return icon(context, ControlIcons.largePlayIcon, new ForwardClickListener(player, controller));
    }

    /** Closes the ad. */
    public static View createTopRightIcon(Context context, VideoPlayerView player, LegacyAdController controller) {
        return icon(context, ControlIcons.largeFullscreenIcon, new RewindClickListener(player, controller));
    }

    /** The end card's replay button. */
    public static View createTopLeftView(Context context, VideoPlayerView player, LegacyAdController controller) {
        return createTopLeftIcon(context, player, controller);
    }

    /** The end card's close button. */
    public static View createTopRightView(Context context, VideoPlayerView player, LegacyAdController controller) {
        return createTopRightIcon(context, player, controller);
    }

    /** The end card's sound toggle. */
    public static FrameLayout createBottomRightView(Context context, LegacyAdController controller) {
        FrameLayout overlay = new FrameLayout(context);
        attachOverlay(context, overlay, controller);
        return overlay;
    }

    /**
     * Replaces the overlay's content with the toggle for the controller's sound state: tapping the
     * sound-on icon turns sound off, and the other way round.
     */
    public static void attachOverlay(Context context, FrameLayout overlay, LegacyAdController controller) {
        overlay.removeAllViews();
        boolean enabled = controller.soundEnabled.get();
        View toggle = enabled
                ? icon(context, ControlIcons.largeSoundOnIcon, new SoundOffClickListener(controller, overlay))
                : icon(context, ControlIcons.largeSoundOffIcon, new SoundOnClickListener(controller, overlay));
        overlay.addView(toggle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static View icon(Context context, Bitmap bitmap, View.OnClickListener listener) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Places a size x size view in the corner of a frame of width x height that starts at the
     * parent's origin, margin px from the edges.
     */
    public static FrameLayout.LayoutParams createOuterParams(Ad.SlotInfo.Corner corner, int size, int margin, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left(corner, size, margin, width);
        params.topMargin = top(corner, size, margin, height);
        return params;
    }

    /** The same corner placement inside a WebView, which lays its children out absolutely. */
    @SuppressWarnings("deprecation")
    public static AbsoluteLayout.LayoutParams createInnerParams(Ad.SlotInfo.Corner corner, int size, int margin, int width, int height) {
        return new AbsoluteLayout.LayoutParams(size, size, left(corner, size, margin, width), top(corner, size, margin, height));
    }

    private static int left(Ad.SlotInfo.Corner corner, int size, int margin, int width) {
        return corner == Ad.SlotInfo.Corner.TOP_LEFT ? margin : width - size - margin;
    }

    private static int top(Ad.SlotInfo.Corner corner, int size, int margin, int height) {
        return corner == Ad.SlotInfo.Corner.BOTTOM_RIGHT ? height - size - margin : margin;
    }

    public static Animation fadeIn(long durationMs) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(durationMs);
        return animation;
    }

    /** Stops a running fade, so the view stays as it is now. */
    public static void clearAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * A text item's view. Without its own padding the font's padding is kept; with it, the text
     * sits exactly in the item's box.
     */
    public static View createTextView(Context context, String text, String textColor, String backgroundColor, int gravity,
            ItemContent.FontWeight fontWeight, int maxLines, boolean defaultPadding) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(ViewUtils.parseColor(textColor));
        view.setBackgroundColor(ViewUtils.parseColor(backgroundColor));
        view.setGravity(gravity);
        view.setTypeface(fontWeight == ItemContent.FontWeight.BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(defaultPadding);
        return view;
    }
}
