/*
 * Stateless helpers for ad views. They map a size type's ordinal to percent, margin and padding
 * values, build action views, backgrounds and layout parameters, and run animation and visibility
 * checks. The ordinal-based methods depend on enum constant order, so reordering those enums
 * changes their results. The show and fade helpers first clear any running animation through
 * AdViewFactory, and views are detached with removeFromParent, which does nothing for unattached
 * views.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.data.ActionSpec;
import app.ad.error.model.AdResource;
import app.ad.spec.AdSize;
import app.ad.error.model.Anchor;
import app.ad.error.model.Placement;
import app.ad.error.model.ActionTrigger;
import app.ad.error.model.OverlayStyle;
import app.ad.error.data.TextSpec;
import app.ad.spec.layout.ContentType;
import app.ad.spec.layout.LayoutItem;
import app.ad.spec.layout.LayoutSpec;
import app.ad.error.resource.ImageLoader;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ViewUtils {
    /**
     * Ordinals 0 and 2 give 50, and ordinals 1 and 3 give 100; later ordinals throw.
     * getMovieSizeMargin (15 or 30) and getMovieSizePadding (10 or 20) use the same split.
     */
    public static int getMovieSizePercent(AdSize adSize) {
        int ordinal = adSize.type.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        return 100;
                    }
                    throw new IllegalArgumentException("MovieSize must be landscape");
                }
                return 50;
            }
            return 100;
        }
        return 50;
    }

    public static int getMovieSizeMargin(AdSize adSize) {
        int ordinal = adSize.type.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        return 30;
                    }
                    throw new IllegalArgumentException("MovieSize must be landscape");
                }
                return 15;
            }
            return 30;
        }
        return 15;
    }

    public static int getMovieSizePadding(AdSize adSize) {
        int ordinal = adSize.type.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal == 3) {
                        return 20;
                    }
                    throw new IllegalArgumentException("MovieSize must be landscape");
                }
                return 10;
            }
            return 20;
        }
        return 10;
    }

    /**
     * Ordinal 0 builds a TextView from the text spec, and ordinal 1 asks the image loader for a
     * view of the resource; any other kind, or a missing text or resource, returns null.
     */
    public static View createActionView(Context context, ImageLoader imageLoader, ActionSpec actionSpec) {
        int ordinal = actionSpec.kind.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                return null;
            }
            AdResource adResource = actionSpec.resource;
            if (adResource == null) {
                return null;
            }
            return imageLoader.createImageView(context, adResource);
        }
        TextSpec textSpec = actionSpec.text;
        if (textSpec == null) {
            return null;
        }
        TextView textView = new TextView(context);
        textView.setText(textSpec.label);
        textView.setTextColor(parseColor(textSpec.color));
        GradientDrawable createRoundedBackground = createRoundedBackground(parseColor(textSpec.background));
        // The one-pixel border takes the text color, so the label and the outline match.
        createRoundedBackground.setStroke(1, parseColor(textSpec.color));
        textView.setBackgroundDrawable(createRoundedBackground);
        // 17 is Gravity.CENTER, which centres the label in the view.
        textView.setGravity(17);
        return textView;
    }

    /**
     * Right padding of the layout divided by the ad width, e.g. 30 / 300 = 0.1; because the
     * division is in double, a zero width yields Infinity or NaN instead of an exception.
     */
    public static double getRatio(AdContent adContent, BounceLayout bounceLayout) {
        double padding = bounceLayout.padding.right;
        double width = adContent.ad.size.width;
        Double.isNaN(padding);
        Double.isNaN(width);
        return padding / width;
    }

    public static float getElevation(View view) {
        // View.getZ exists only from API 21, so earlier versions report 0.
        return Build.VERSION.SDK_INT < 21 ? 0.0f : view.getZ();
    }

    /**
     * Not clamped: an empty rect gives 0, and a rect with one inverted side gives a negative area.
     */
    public static int getArea(Rect rect) {
        return (rect.bottom - rect.top) * (rect.right - rect.left);
    }

    /**
     * Adds a leading # when missing, e.g. ff0000 becomes #ff0000; any failure, including a
     * malformed or null string, returns black.
     */
    public static int parseColor(String str) {
        try {
            if (!str.startsWith("#")) {
                str = "#" + str;
            }
            return Color.parseColor(str);
        } catch (Throwable unused) {
            return Color.BLACK;
        }
    }

    public static GradientDrawable createRoundedBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // Radius is in pixels and is not scaled for density.
        gradientDrawable.setCornerRadius(5.0f);
        return gradientDrawable;
    }

    /**
     * Width is the size times the orientation's width ratio, truncated to int; height is the
     * height ratio times that truncated width. Example: size 1000, width ratio 0.8 and height
     * ratio 0.5625 give 800 by 450. Any orientation other than PORTRAIT, null included, uses the
     * landscape ratios, and a null height ratio throws when unboxed.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Orientation orientation, Placement orientationSizes, int size) {
        int width;
        double widthValue;
        Double heightRatio;
        if (orientation == Orientation.PORTRAIT) {
            double sizeValue = size;
            double widthRatio = orientationSizes.portraitWidthRatio;
            Double.isNaN(sizeValue);
            width = (int) (widthRatio * sizeValue);
            widthValue = width;
            heightRatio = orientationSizes.portraitHeightRatio;
        } else {
            double sizeValue = size;
            double widthRatio = orientationSizes.landscapeWidthRatio;
            Double.isNaN(sizeValue);
            width = (int) (widthRatio * sizeValue);
            widthValue = width;
            heightRatio = orientationSizes.landscapeHeightRatio;
        }
        // height is a ratio of the computed width
        double heightRatioValue = heightRatio;
        Double.isNaN(widthValue);
        return new FrameLayout.LayoutParams(width, (int) (heightRatioValue * widthValue));
    }

    /**
     * Clears the current animation, then builds a 100 ms alpha fade with a listener on a
     * main-looper handler. With a zero delay the fade starts at once; otherwise a hold animation
     * of delay milliseconds runs first, and the fade is handed to its AnimationEndPoster.
     */
    public static void fadeOut(View view, int delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        AdViewFactory.clearAnimation(view);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(100L);
        alphaAnimation.setAnimationListener(new ViewAnimationListener(handler, view));
        if (delay == 0) {
            view.startAnimation(alphaAnimation);
            return;
        }
        // keep the view fully visible for the delay, then fade out
        AlphaAnimation holdAnimation = new AlphaAnimation(1.0f, 1.0f);
        holdAnimation.setDuration(delay);
        holdAnimation.setAnimationListener(new AnimationEndPoster(handler, view, alphaAnimation));
        view.startAnimation(holdAnimation);
    }

    public static void applyGravity(FrameLayout.LayoutParams layoutParams, Anchor anchorPosition) {
        int gravity;
        // Ordinals 1 to 9 map to android.view.Gravity combinations, such as 51 = TOP | LEFT;
        // ordinal 0 or any later one returns without touching the existing gravity.
        switch (anchorPosition.ordinal()) {
            case 1:
                gravity = 51;
                break;
            case 2:
                gravity = 53;
                break;
            case 3:
                gravity = 83;
                break;
            case 4:
                gravity = 85;
                break;
            case 5:
                gravity = 49;
                break;
            case 6:
                gravity = 19;
                break;
            case 7:
                gravity = 17;
                break;
            case 8:
                gravity = 21;
                break;
            case 9:
                gravity = 81;
                break;
            default:
                return;
        }
        layoutParams.gravity = gravity;
    }

    /**
     * Stops and detaches every view, then empties the caller's collection itself.
     */
    public static void removeViews(Collection<View> collection) {
        for (View view : collection) {
            AdViewFactory.clearAnimation(view);
            removeFromParent(view);
        }
        collection.clear();
    }

    /**
     * A null view is ignored; otherwise the running animation is cleared, and only trigger ordinal
     * 1 goes further. An unattached view is added to the frame with a 100 ms fade-in. A
     * fadeDuration in the options then schedules fadeOut, even for a view that was already
     * attached.
     */
    public static void showWithAnimation(Map<View, ActionTrigger> map, View view, FrameLayout frameLayout, OverlayStyle showOptions) {
        if (view == null) {
            return;
        }
        AdViewFactory.clearAnimation(view);
        ActionTrigger showMode = map.get(view);
        if (showMode == null) {
            return;
        }
        int ordinal = showMode.ordinal();
        if (ordinal != 0 && ordinal == 1) {
            if (view.getParent() == null) {
                frameLayout.addView(view);
                view.startAnimation(AdViewFactory.fadeIn(100L));
            }
            if (showOptions != null) {
                Integer num = showOptions.fadeDuration;
                if (num != null) {
                    fadeOut(view, num.intValue());
                }
            }
        }
    }

    /**
     * A positive threshold is capped at 0.99, so with threshold 1.0 a value of 0.99 passes; a zero
     * or negative threshold accepts any positive value.
     */
    public static boolean isAboveThreshold(double value, double threshold) {
        if (threshold > 0.0d) {
            return value >= Math.min(threshold, 0.99d);
        }
        return value > 0.0d;
    }

    /**
     * True as soon as one item's content is HTML; an empty layout gives false.
     */
    public static boolean containsHtml(LayoutSpec layoutSpec) {
        Iterator<LayoutItem> it = layoutSpec.items.iterator();
        while (it.hasNext()) {
            if (it.next().content.type == ContentType.HTML) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the view to be shown, the screen on, the keyguard not restricting input and the
     * window visible. It then walks up the parents while they are Views and fails on any alpha of
     * zero, which isShown does not check.
     */
    public static boolean isViewVisible(Context context, View view) {
        Object obj = view;
        if (!view.isShown() || !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn() || ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() || view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        // any fully transparent ancestor hides the view
        while (obj != null && (obj instanceof View)) {
            View current = (View) obj;
            if (current.getAlpha() <= 0.0f) {
                return false;
            }
            obj = current.getParent();
        }
        return true;
    }

    public static void removeFromParent(View view) {
        ViewParent parent;
        // Does nothing for a null view, an unattached view or a parent that is not a ViewGroup.
        if (view == null || (parent = view.getParent()) == null || !(parent instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) parent).removeView(view);
    }
}
