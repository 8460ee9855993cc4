package app.ad;

import app.ad.error.model.Ad.AdUnit.Position;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Sizes and places the small views a legacy player lays over its video: views at one position
 * line up side by side, in the order they were added.
 */
public final class OverlayViews {
    /** An eighth of the shorter side, at least one pixel. */
    public static int getScaledSize(int width, int height) {
        return Math.max(1, Math.min(width, height) / 8);
    }

    public static ImageView createIconView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /**
     * A size x size box at the position within a width x height frame; the index-th view at a
     * position is moved inward by index boxes.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Position position, int size, int index, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        int shift = index * size;
        switch (position) {
            case TOP_LEFT:
                params.leftMargin = shift;
                params.topMargin = 0;
                break;
            case TOP_RIGHT:
                params.leftMargin = width - size - shift;
                params.topMargin = 0;
                break;
            case BOTTOM_LEFT:
                params.leftMargin = shift;
                params.topMargin = height - size;
                break;
            case BOTTOM_RIGHT:
                params.leftMargin = width - size - shift;
                params.topMargin = height - size;
                break;
            default:
                params.leftMargin = (width - size) / 2 + shift;
                params.topMargin = (height - size) / 2;
                break;
        }
        return params;
    }
}
