/*
 * Holds the pixel geometry for placing an ad inside a container: the container's size, the ad's
 * frame, a padding pair and a second frame used for the ad's origin. The constructor derives the
 * frame size, the video offset and the video size from these, and createLayoutParams turns the
 * frame into FrameLayout size and margins. findBounds picks the rect of whichever AdUnit part
 * matches the ad's format.
 */
package app.ad;

import app.ad.error.model.Ad.AdUnit;
import app.ad.error.model.Ad.AdUnit.Button;
import app.ad.error.model.Ad.AdUnit.Html;
import app.ad.error.model.Ad.AdUnit.Icon;
import app.ad.error.model.Ad.AdUnit.Image;
import app.ad.error.model.Ad.AdUnit.Rect;
import app.ad.error.model.Ad.AdUnit.Text;
import app.ad.error.model.Ad.AdUnit.Video;

import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

public class BounceLayout {
    private static final String TAG = BounceLayout.class.getName();
    public final Frame adBounds;
    public final Frame bounds;
    /**
     * Its right and bottom fields carry the container's width and height, as the derived frameSize
     * shows.
     */
    public final Padding containerSize;
    /**
     * Subtracted from the container's far edges when the right and bottom margins are computed in
     * createLayoutParams.
     */
    public final Padding padding;
    /** The container's size, the frame the corner views are placed in. */
    public final Dimension frameSize;
    /** Where the video's bounds start in the container. */
    public final Offset videoOffset;
    public final Dimension videoSize;

    public static class Dimension {
        public final int width;
        public final int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Offset {
        public final int x;
        public final int y;

        public Offset(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Frame {
        public final int height;
        public final int left;
        public final int top;
        public final int width;

        public Frame(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    public static class Padding {
        public final int bottom;
        public final int right;

        public Padding(int right, int bottom) {
            this.right = right;
            this.bottom = bottom;
        }
    }

    public BounceLayout(Padding containerSize, Frame bounds, Padding padding, Frame adBounds) {
        this.containerSize = containerSize;
        this.bounds = bounds;
        this.padding = padding;
        this.adBounds = adBounds;
        this.frameSize = new Dimension(containerSize.right, containerSize.bottom);
        this.videoOffset = new Offset(bounds.left, bounds.top);
        this.videoSize = new Dimension(bounds.width, bounds.height);
    }

    /**
     * Chooses by the format's ordinal: 0 image, 1 video, 2 html, 3 text, 4 button, 5 icon; a null
     * unit, a missing part or any other ordinal gives null.
     */
    public Rect findBounds(FiveAdFormat format, AdUnit bounds) {
        if (bounds == null) {
            return null;
        }
        switch (format.ordinal()) {
            case 0:
                Image img = bounds.image;
                return img != null ? img.rect : null;
            case 1:
                Video vid = bounds.video;
                return vid != null ? vid.rect : null;
            case 2:
                Html html = bounds.html;
                return html != null ? html.rect : null;
            case 3:
                Text text = bounds.text;
                return text != null ? text.rect : null;
            case 4:
                Button button = bounds.button;
                return button != null ? button.rect : null;
            case 5:
                Icon icon = bounds.icon;
                return icon != null ? icon.rect : null;
            default:
                return null;
        }
    }

    /**
     * Sizes the view to the frame and sets left and top margins to the frame's origin, with right
     * and bottom margins taking what is left of the container after the padding; for example,
     * container 1080x1920, frame at (40,100) and padding 1000x1700 give a right margin of
     * 1080-40-1000=40 and a bottom margin of 1920-100-1700=120.
     */
    public FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.bounds.width, this.bounds.height);
        int leftMargin = this.bounds.left;
        int topMargin = this.bounds.top;
        layoutParams.setMargins(leftMargin, topMargin, this.containerSize.right - leftMargin - this.padding.right, this.containerSize.bottom - topMargin - this.padding.bottom);
        return layoutParams;
    }
}
