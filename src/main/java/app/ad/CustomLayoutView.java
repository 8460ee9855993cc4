/*
 * Lays out the items of a LayoutSpec (text, images, HTML, slideshows, progress and countdown
 * views, scrolling image strips) over an ad's content view, scaling each item's position and size
 * from the spec's coordinate space to this view's pixel size. setup stores the content view and
 * callbacks and installs the touch handling. setLayout swaps the spec and discards every cached
 * item view. layoutItems runs on measure and on each progress tick; through canShowItem it shows
 * or hides items, then creates, positions and stacks their views. findItemAt hit-tests the spec's
 * hit items with the same scaling and conditions, and onInterceptTouchEvent uses it to claim
 * touches.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.ImageLoader;
import app.ad.error.model.AdResource;
import app.ad.spec.layout.ContentType;
import com.adkit.sdk.core.model.Hits.HitItem;
import app.ad.spec.layout.ItemCondition;
import app.ad.spec.layout.ItemContent;
import app.ad.spec.layout.LayoutItem;
import app.ad.spec.layout.LayoutSpec;
import app.ad.spec.layout.MovieConfig;
import app.ad.spec.layout.MovieRef;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomLayoutView extends FrameLayout implements ProgressListener, Layoutable {

    public static final String TAG = "a.b.a.tc";

    /**
     * When null, canShowItem returns false for every item and findItemAt returns null.
     */
    public AdContentView contentView;

    public final ImageLoader imageLoader;
    public final Handler handler;
    /**
     * While null, layoutItems does nothing and findItemAt returns null.
     */
    public LayoutSpec layout;

    // Views created for each layout item, reused on later layout passes. Movie items are not cached here.
    public final HashMap<LayoutItem, View> viewMap = new HashMap<>();
    public final AdResourceStore adResourceStore;
    public final Context context;
    /**
     * Must be set before an HTML item is first shown, otherwise layoutItems throws.
     */
    public WebAdView.WebAdListener htmlClickCallback;

    public AdLayoutHook movieCallback;

    /**
     * When non-null, onInterceptTouchEvent claims every touch, whether or not a hit item is under
     * it.
     */
    public AdHolder.TouchCallback touchCallback;

    /**
     * Read for the ad's duration when a countdown item is created, so setup must run before that.
     */
    public AdContent adContext;

    public CustomLayoutView(Context context, AdInitializer initializer) {
        super(context);
        this.context = context;

        this.handler = new Handler(Looper.getMainLooper());
        this.adResourceStore = initializer.storageWorker;
        this.imageLoader = initializer.imageLoader;
    }

    public static LayoutSpec getLayout(CustomLayoutView v) {
        return v.layout;
    }

    public static AdContentView getContentView(CustomLayoutView v) {
        return v.contentView;
    }

    public static AdLayoutHook getMovieCallback(CustomLayoutView v) {
        return v.movieCallback;
    }

    public static Context getContext(CustomLayoutView v) {
        return v.context;
    }

    public static ImageLoader getImageLoader(CustomLayoutView v) {
        return v.imageLoader;
    }

    public static Handler getHandler(CustomLayoutView v) {
        return v.handler;
    }

    /**
     * The point is in view pixels, and item bounds are scaled by the same factors as the layout,
     * edges included. For example, with a layout 320 wide shown 640 wide, sx is 2, so an item at x
     * 10 with width 50 covers pixels 20 to 120. Items whose condition currently fails are ignored.
     */
    public HitItem findItemAt(int currentTimeMs, List<HitItem> items, float x, float y) {
        if (layout == null || contentView == null) {
            return null;
        }
        // Scale factors from layout coordinates to the actual view size.
        double sx = (double) getWidth() / (double) layout.width;
        double sy = (double) getHeight() / (double) layout.height;

        HitItem hi = null;
        for (HitItem i: items) {
            if (i.condition != null && !canShowItem(currentTimeMs, i.condition))
                continue;

            if (!(((double)i.x)*sx <= x && x <= ((double)(i.x + i.width))*sx &&
                    ((double)i.y)*sy <= y && y <= ((double)(i.y + i.height))*sy))
                continue;
            if (hi == null) {
                hi = i;
            } else {
                // より上位に表示されているヒットアイテムを取得します。
                if (hi.order < i.order) {
                    hi = i;
                }
            }
        }
        return hi;
    }

    @Override
    public void onProgressChanged(int currentTimeMs, int duration) {
        // Cached item views that listen for progress get the tick first, then the re-layout
        // applies any time-based conditions that changed.
        for (Map.Entry<LayoutItem, View> kv: this.viewMap.entrySet()) {
            if (kv.getValue() instanceof ProgressListener) {
                ((ProgressListener) kv.getValue()).onProgressChanged(currentTimeMs, duration);
            }
        }

        this.layoutItems(currentTimeMs, this.getWidth(), this.getHeight());
    }

    public void setLayout(LayoutSpec layout) {
        this.layout = layout;
        AdContentView view = this.contentView;
        // The crop comes from the first movie item's config, or null when the new spec has none.
        if (view != null) view.setCrop(this.findMovieConfig(layout));
        // Cached views belong to the old spec's items. They are detached and the cache is cleared
        // so that the next layoutItems builds fresh ones.
        for (Map.Entry<LayoutItem, View> kv: this.viewMap.entrySet()) {
            ViewUtils.removeFromParent(kv.getValue());
        }
        this.viewMap.clear();
    }

    public void setup(AdContentView contentView, AdContent adContext, WebAdView.WebAdListener htmlClickCb, OnItemTapListener itemTapListner, AdHolder.TouchCallback callback) {
        this.contentView = contentView;
        this.adContext = adContext;
        this.htmlClickCallback = htmlClickCb;
        this.touchCallback = callback;

        // Makes this view clickable so that touch sequences are handled by the listener set below.
        this.setClickable(true);

        GestureListener gestureListener = new GestureListener(this, itemTapListner);
        // AdHolder becomes the touch listener, combining gesture detection, which reports item
        // taps to itemTapListner, with the raw touchCallback.
        AdHolder adHolder = new AdHolder(this, null, gestureListener, this.touchCallback);

        this.setOnTouchListener(adHolder);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * An item is shown only if its time condition, play state and screen state all pass. Each
     * check is chosen by enum ordinal: ordinal 0 means no constraint, and an unknown ordinal hides
     * the item.
     */
    public final boolean canShowItem(int currentTimeMs, ItemCondition cond) {
        if (this.contentView == null) return false;

        if (cond.timeCondition != null) {
            switch (cond.timeCondition.type.ordinal()) {
                case 0:
                    break;
                case 1:
                    if (!this.contentView.isFinished()) {
                        return false;
                    }
                    break;
                case 2:
                    if (this.contentView.isFinished()) {
                        return false;
                    }
                    break;
                // Window from startMs inclusive to endMs exclusive. With start 1000 and end 3000
                // the item shows at 1000 and 2999 and hides at 3000. A null endMs leaves the
                // window open-ended.
                case 3:
                    if (cond.timeCondition.startMs == null) {
                        return false;
                    }

                    if (currentTimeMs < cond.timeCondition.startMs) {
                        return false;
                    }

                    if (cond.timeCondition.endMs != null) {
                        if (cond.timeCondition.endMs <= currentTimeMs) {
                            return false;
                        }
                    }

                    break;
                // Shown from startMs until playback finishes, with no end time.
                case 4:
                    if (cond.timeCondition.startMs == null) {
                        return false;
                    }

                    if (currentTimeMs < cond.timeCondition.startMs) {
                        return false;
                    }

                    if (this.contentView.isFinished()) {
                        return false;
                    }

                    break;
                default:
                    return false;
            }
        }

        switch (cond.playState.ordinal()) {
            case 0:
                break;
            case 1:
                {
                    if (!this.contentView.isStarted()) {
                        return false;
                    }
                }
                break;
            case 2:
                {
                    if (this.contentView.isStarted()) {
                        return false;
                    }
                }
                break;
            default:
                return false;
        }

        switch (cond.screenState.ordinal()) {
            case 0:
                break;
            case 1:
                {
                    if (!this.contentView.isNormalScreen()) {
                        return false;
                    }
                }
                break;
            case 2:
                {
                    if (this.contentView.isNormalScreen()) {
                        return false;
                    }
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * The method returns early while either source size is zero. Sizes are scaled by integer math,
     * multiplying before dividing. For example, an item 100 wide in a 320-wide layout drawn at 640
     * gets 100*640/320 = 200, and fractions are truncated.
     */
    public final void layoutItems(int currentTimeMs, int sourceWidth, int sourceHeight) {
        if (this.layout == null || sourceWidth == 0 || sourceHeight == 0)
            return;

        // The items list is sorted in place on every pass. Its resulting order is the intended
        // stacking order, which orderCounter checks against child indexes below.
        Collections.sort(this.layout.items, new DurationComparator(this));

        boolean flagOrderWasChanged = false;
        int orderCounter = 0;

        // まず各要素のViewを配置
        for (LayoutItem i : this.layout.items) {
            View view = this.viewMap.get(i);

            if (i.condition != null) {
                if (!canShowItem(currentTimeMs, i.condition)) {
                    // A hidden view is detached but stays in viewMap, so the same view is re-added
                    // when its condition passes again.
                    ViewUtils.removeFromParent(view);
                    continue;
                }
            }

            // Views are built only when none is cached. If the item's content field is null, view
            // stays null, the item is skipped, and creation is retried on the next pass.
            if (view == null) {
                switch (i.content.type.ordinal()) {
                    case 0:
                        {
                            // text
                            if (i.content.text == null) break;
                            // Literal "<br>" tags become newlines. The last argument is true only
                            // when the text has no padding.
                            view = AdViewFactory.createTextView(context, i.content.text.value.replace("<br>", "\n"), i.content.text.textColor, i.content.text.backgroundColor, gravity(i), i.content.text.fontWeight, i.content.text.maxLines, i.content.text.padding == null);
                            break;
                        }
                    case 1:
                        {
                            // image
                            if (i.content.image == null) break;
                            ImageView imgView = imageLoader.createImageView(context, i.content.image);
                            view = imgView;
                            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                            break;
                        }
                    case 2:
                        {
                            // the content view, only when it is already a child of this view
                            if (this.contentView != null && this.contentView.getParent() == this)
                                view = this.contentView;
                            break;
                        }
                    case 3:
                        {
                            // html
                            if (i.content.html == null) break;

                            if (this.htmlClickCallback == null) {
                                throw new RuntimeException("mHtmlClickCallback must not be null");
                            }

                            WebView wv = new WebView(context);
                            view = wv;
                            WebAdView.loadHtml(wv, adResourceStore, i.content.html, null, this.htmlClickCallback);

                            wv.setVerticalScrollBarEnabled(false);
                            wv.setHorizontalScrollBarEnabled(false);
                            wv.setVisibility(View.VISIBLE);
                            break;
                        }
                    case 4:
                        {
                            // slideshow
                            if (i.content.list == null) break;
                            if (i.content.list.items.size() == 0) break;
                            FrameLayout grp = new FrameLayout(context);
                            view = grp;
                            // The slideshow task is started immediately and fills grp.
                            new ImageSlideshowTask(this, i.content.list, grp).run();
                            break;
                        }
                    case 5:
                        {
                            if (i.content.progress == null) break;
                            view = new SplitImageView(context, imageLoader, i.content.progress);
                            break;
                        }
                    case 6:
                        {
                            if (i.content.countdown == null) break;
                            view = new CountdownView(context, i.content.countdown, adContext.ad.durationMs);
                            break;
                        }
                    case 7:
                        {
                            // horizontally scrolling images
                            if (i.content.scroll == null) break;

                            HorizontalScrollView outer = new HorizontalScrollView(context);
                            view = outer;
                            if (i.content.scroll.backgroundColor != null) outer.setBackgroundColor(ViewUtils.parseColor(i.content.scroll.backgroundColor));
                            LinearLayout inner = new LinearLayout(context);
                            inner.setOrientation(LinearLayout.HORIZONTAL);
                            outer.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            boolean firstImage = true;
                            for (AdResource imr : i.content.scroll.images) {
                                ImageView imgView = imageLoader.createImageView(context, imr);
                                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imgView.setAdjustViewBounds(true);
                                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                if (firstImage) {
                                    firstImage = false;
                                } else {
                                    // The 16 px gap between images is fixed and not scaled with
                                    // the layout.
                                    ll.leftMargin = 16;
                                }
                                inner.addView(imgView, ll);
                            }
                            break;
                        }
                    default:
                        break;
                }

                // Movie-typed items are never cached, so the switch runs for them on every pass.
                if (view != null && i.content.type != ContentType.MOVIE) {
                    this.viewMap.put(i, view);
                }
            }

            if (view == null) continue;


            // -- ここまでView追加 --

            int width = i.width * sourceWidth / this.layout.width;

            if (i.content.type == ContentType.TEXT) {
                TextView tv = (TextView)view;
                if (i.content.text == null) continue;
                // Padding is scaled like widths. When padding is present, the width switches to
                // WRAP_CONTENT so the text sizes itself, and its alignment is applied as gravity.
                Float l = i.content.text.padding == null ? null :
                    (1.0f * i.content.text.padding * sourceWidth / this.layout.width);
                if (l != null) {
                    tv.setPadding(l.intValue(), 0, l.intValue(), 0);
                    width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int textGravity;
                    // Here an unknown alignment falls back to center, unlike gravity(), which
                    // throws.
                    switch (i.content.text.alignment.ordinal()) {
                        case 1:
                            textGravity = Gravity.START;
                            break;
                        case 2:
                            textGravity = Gravity.END;
                            break;
                        default:
                            textGravity = Gravity.CENTER;
                            break;
                    }
                    tv.setGravity(textGravity | Gravity.CENTER_VERTICAL);
                }
                // Font size is converted to pixels with the same factor. For example, 12 in a
                // 320-wide layout drawn at 640 becomes 24 px.
                Float s = i.content.text.fontSize == null ? null :
                        (1.0f * i.content.text.fontSize * sourceWidth / this.layout.width);
                if (s != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
            }

            int height = i.height * sourceHeight / this.layout.height;

            FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(width, height);
            ps.leftMargin = i.x * sourceWidth / this.layout.width;
            ps.topMargin  = i.y * sourceHeight / this.layout.height;

            // A non-movie view that is not yet a child is added with the new params. A view
            // already in place only gets new params when they differ, avoiding a layout request on
            // every tick.
            if (i.content.type != ContentType.MOVIE && view.getParent() != this) {
                this.addView(view, ps);
            } else {
                FrameLayout.LayoutParams curp = (FrameLayout.LayoutParams) view.getLayoutParams();
                boolean isChanged = ps.width != curp.width
                        || ps.height != curp.height
                        || ps.leftMargin != curp.leftMargin
                        || ps.topMargin != curp.topMargin;
                if (isChanged) view.setLayoutParams(ps);

                // once a child is out of order, every following child is brought to the front
                if (!flagOrderWasChanged && this.indexOfChild(view) != orderCounter) {
                    flagOrderWasChanged = true;
                }
                if (flagOrderWasChanged) this.bringChildToFront(view);
            }
            ++orderCounter;
        }
    }

    /**
     * Alignment ordinals 0, 1 and 2 map to center, start and end; any other value throws.
     */
    private int gravity(LayoutItem i) {
        switch (i.content.text.alignment.ordinal()) {
            case 0:
                return Gravity.CENTER;
            case 1:
                return Gravity.START;
            case 2:
                return Gravity.END;
            default:
                throw new RuntimeException("Unsupported gravity " + i.content.text.alignment);
        }
    }

    /**
     * Returns the config of the first movie item that has a movieRef, or null when there is none.
     */
    public final MovieConfig findMovieConfig(LayoutSpec layout) {
        for (LayoutItem li : layout.items) {
            ItemContent c = li.content;
            if (c.type == ContentType.MOVIE) {
                MovieRef ref = c.movieRef;
                if (ref != null) {
                    return ref.config;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the touch away from child views such as WebViews. That happens when
        // a visible hit item lies under the touch at the current progress, or when a touchCallback
        // is set. Any error is reported and the touch is left to the children.
        boolean recognized = false;
        try {
            if (this.layout != null && this.contentView != null) {
                HitItem hitItem = this.findItemAt(this.contentView.getProgress(), layout.hitItems, ev.getX(), ev.getY());

                if (hitItem != null || this.touchCallback != null) {
                    recognized = true;
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e);
            return false;
        }

        return recognized;
    }

    /**
     * Both fields start at 0, so the first measure with real specs triggers a layout pass.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        try {
            // Items are laid out again only when the measure specs change; time-driven changes
            // arrive through onProgressChanged instead.
            if (this.lastWidthSpec != widthSpec || this.lastHeightSpec != heightSpec) {
                this.lastWidthSpec = widthSpec;
                this.lastHeightSpec = heightSpec;
                int measuredWidth = MeasureSpec.getSize(widthSpec);
                int measuredHeight = MeasureSpec.getSize(heightSpec);

                // Without a content view, conditions are evaluated at time 0.
                int currentTimeMs = this.contentView == null ? 0 : this.contentView.getProgress();

                layoutItems(currentTimeMs, measuredWidth, measuredHeight);
            }
        } catch (Throwable e) {
            Logger.reportException(e);
        }

        // Runs even after an exception, because onMeasure must still set the measured size.
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Receives the tapped hit item together with the playback time of the tap.
     */
    public interface OnItemTapListener {
        void onItemClick(HitItem hi, int currentTimeMs);
    }
}
