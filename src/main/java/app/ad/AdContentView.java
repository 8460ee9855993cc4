/*
 * Base frame for an ad creative: it holds one AdLayout child, sizes and offsets that child to show
 * a crop of the creative, and measures how much of it is visible on screen. It also keeps the
 * lock, main-thread handler and weakly held tracked views that subclasses share. Changing the crop
 * through setCrop only marks the layout dirty; the next onMeasure call then runs layoutAd, which
 * pushes new layout params to the AdLayout's children. The static create method picks the concrete
 * subclass from the creative type, and subclasses supply playback through the abstract methods.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.ad.error.thread.LooperPool;
import app.ad.spec.AdSize;
import app.ad.spec.layout.MovieConfig;
import app.ad.error.AdContent;
import app.ad.model.MediaConfig;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.ImageLoader;
import a.b.a.a.result.Clock;
import a.b.a.a.result.WeakList;
import app.ad.view.AdLayout;
import app.cache.movie.download.MovieResourceCacheManager;
import app.util.text.StringUtil;

import com.five_corp.ad.CreativeType;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdContentView extends FrameLayout {

  private static final String TAG = AdContentView.class.toString();

  public final Context context;
  public final AdSize adMetrics;

  /**
   * Bound to the main looper, so anything posted to it runs on the UI thread.
   */
  public final Handler handler;

  /**
   * Read and written through AtomicReference methods; getPendingRef hands out this same reference.
   */
  public final AtomicReference<AdClickHandler> pendingTask = new AtomicReference<>();

  public final AdLayout adLayout;

  /**
   * Its active flag switches getVisibleRatio to the plain visible-rect check.
   */
  public final MediaConfig visibilityTracker;

  /**
   * A view listed here is never counted as covering the ad, and the children of a tracked ancestor
   * are not checked as covering views either; entries are weak references, so listing a view does
   * not keep it alive.
   */
  public final WeakList<View> trackedViews;

  /**
   * Null below API 18; onAttachedToWindow and onDetachedFromWindow use the same version check, so
   * a null listener is never registered.
   */
  public final ViewTreeObserver.OnWindowFocusChangeListener focusListener;

  /**
   * Holds the raw width MeasureSpec of the last layoutAd run, not a pixel size; onMeasure compares
   * specs against it.
   */
  public int lastWidth;

  /**
   * Raw height MeasureSpec, paired with lastWidth.
   */
  public int lastHeight;

  /**
   * Guards writes to cropRect and viewable, additions to trackedViews and children added through
   * addAdView.
   */
  public final Object lock = new Object();

  // Write permitted only within synchronized statement.
  public MovieConfig cropRect = null;
  /**
   * Set by setCrop when the crop changes and cleared by onMeasure, which then re-runs layoutAd
   * even if the measure specs are unchanged.
   */
  public boolean layoutDirty = false;
  // Write permitted only within synchronized statement.
  public boolean viewable = true;

  public final PollScheduler eventSink;

  /**
   * Returns the share of the ad layout's area that is visible on screen. Unless the slot asks for
   * the plain check, siblings drawn above the layout shrink the visible rect and the scale of
   * every ancestor is applied to the layout's area.
   */
  public double getVisibleRatio() {

    // A view marked not viewable through setViewable reports zero without any geometry work.
    if (!viewable) {
      return 0;
    }

    if (!ViewUtils.isViewVisible(context, this)) {
      return 0;
    }

    View currentView = adLayout;
    boolean forced = visibilityTracker.active;
    Set<View> tracked = trackedViews.toSet();

    int width = currentView.getWidth();
    int height = currentView.getHeight();
    // Area in the layout's own unscaled pixels; ancestor scale is folded in later through
    // viewScale.
    int area = width * height;
    double viewScale = 1.0;

    Rect r = new Rect();
    if (currentView.getGlobalVisibleRect(r)) {
      if (forced) {
        return (double) (ViewUtils.getArea(r)) / area;
      } else {
        // Climbs from the ad layout to the root; at each level r may shrink once for every
        // covering sibling, and that level's scale is multiplied into viewScale.
        while (currentView != null) {
          ViewParent parent = currentView.getParent();
          // Siblings are only checked under a ViewGroup parent that is not a tracked view.
          if (parent != null && (parent instanceof ViewGroup) && !tracked.contains(parent)) {
            ViewGroup vg = (ViewGroup) parent;
            // Stays true while the loop is still before currentView in child order, so an
            // equal-elevation sibling counts as covering only if it comes after currentView.
            boolean hasViewAboveSet = true;

            for (int i = 0; i < vg.getChildCount(); i++) {
              View view = vg.getChildAt(i);

              // Only siblings after the current view in drawing order may cover it
              if (view == currentView) {
                hasViewAboveSet = false;
                continue;
              }

              // Skip views that are hidden or fully transparent
              if (!view.isShown() || view.getAlpha() <= 0) {
                continue;
              }
              // Skip empty view groups
              if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0) {
                continue;
              }

              // A sibling at lower elevation is drawn below currentView and cannot cover it.
              if (ViewUtils.getElevation(currentView) > ViewUtils.getElevation(view)) {
                continue;
              }

              if ((ViewUtils.getElevation(currentView) == ViewUtils.getElevation(view)
                  && hasViewAboveSet)) {
                continue;
              }
              // Skip tracked views

              if (tracked.contains(view)) {
                continue;
              }

              Rect coordsView = new Rect();
              boolean visible = view.getGlobalVisibleRect(coordsView);
              // Skip if this view is not visible or not overlapping
              if (!(visible &&
                  r.right > coordsView.left &&
                  r.bottom > coordsView.top &&
                  coordsView.right > r.left &&
                  coordsView.bottom > r.top)) {
                continue;
              }
              // r is replaced by the largest strip of r lying left of, right of, below or above
              // the covering sibling. Example: r = (0,0,100,100) and sibling (60,0,200,100) yield
              // only the left strip (0,0,60,100), area 6000, so r becomes that strip. If the
              // sibling covers r on every side no strip is formed, r becomes (0,0,0,0) and the
              // ratio ends at 0.
              int maxRight = 0;
              int maxBottom = 0;
              int maxLeft = 0;
              int maxTop = 0;

              if (r.left < coordsView.left) {
                maxLeft = r.left;
                maxRight = coordsView.left;
                maxTop = r.top;
                maxBottom = r.bottom;
              }
              Rect maxR = new Rect(maxLeft, maxTop, maxRight, maxBottom);
              if (coordsView.right < r.right) {
                maxLeft = coordsView.right;
                maxRight = r.right;
                maxTop = r.top;
                maxBottom = r.bottom;
                Rect sub = new Rect(maxLeft, maxTop, maxRight, maxBottom);

                if (ViewUtils.getArea(maxR) < ViewUtils.getArea(sub)) {
                  maxR = sub;
                }
              }
              if (coordsView.bottom < r.bottom) {
                maxLeft = r.left;
                maxRight = r.right;
                maxTop = coordsView.bottom;
                maxBottom = r.bottom;
                Rect sub = new Rect(maxLeft, maxTop, maxRight, maxBottom);
                if (ViewUtils.getArea(maxR) < ViewUtils.getArea(sub)) {
                  maxR = sub;
                }
              }
              if (r.top < coordsView.top) {
                maxLeft = r.left;
                maxRight = r.right;
                maxTop = r.top;
                maxBottom = coordsView.top;
                Rect sub = new Rect(maxLeft, maxTop, maxRight, maxBottom);
                if (ViewUtils.getArea(maxR) < ViewUtils.getArea(sub)) {
                  maxR = sub;
                }
              }
              r = maxR;
            }
          }
          // The scale of every view on the path, the ad layout included, is multiplied in; a
          // parent at 0.5 by 0.5 turns a 100x100 layout into a scaled area of 2500, against which
          // the screen-space rect r is compared.
          float viewScaleX = currentView.getScaleX();
          float viewScaleY = currentView.getScaleY();
          viewScale *= viewScaleX * viewScaleY;

          parent = currentView.getParent();
          if (parent instanceof View) {
            currentView = (View) parent;
          } else {
            currentView = null;
          }
        }

        double scaledArea = area * viewScale;
        // A zero-sized layout or a zero scale returns 0 instead of dividing by zero.
        if (scaledArea <= 0) {
          return 0;
        }
        double vArea = ViewUtils.getArea(r);

        return vArea / scaledArea;
      }
    } else {
      // getGlobalVisibleRect returns false when no part of the layout is on screen.
      return 0;
    }
	}

  public void trackView(View v) {
    // Under lock, a view already present in the list is not added a second time.
    synchronized (lock) {
      if (trackedViews.toSet().contains(v)) {
        // Nothing left to do
        return;
      }
      trackedViews.refs.add(new WeakReference(v));
    }
  }

  /**
   * Compares the new crop with the current one field by field and marks layoutDirty only when it
   * differs, so repeating the same crop does not force a re-layout; null clears the crop and marks
   * dirty only if one was set.
   */
  public void setCrop(MovieConfig crop) {
    synchronized (lock) {
      if (crop == null && cropRect == null) {
        // This means, crop is unchanged.
        return;
      }
      if (crop == null) {
        // This means, the crop is cleared.
        layoutDirty = true;
        cropRect = crop;
        return;
      }
      // The instanceof test is false while cropRect is null, so the first crop always counts as a
      // change.
      boolean cropEqualsOldCrop = cropRect instanceof MovieConfig && (
          crop.left == cropRect.left &&
              crop.top == cropRect.top &&
              crop.width == cropRect.width &&
              crop.height == cropRect.height);
      if (!cropEqualsOldCrop) {
        // This means, crop is defined and crop is changed.
        layoutDirty = true;
        cropRect = crop;
      }
    }
  }

  /**
   * Scales the child so the crop rect fills width by height and shifts it by the crop offset
   * through negative margins. Example: adMetrics 320x180, crop left 80, top 0, width 160, height
   * 90, view 640x360 give a 1280x720 child with leftMargin -(1280*80/320) = -320 and topMargin 0.
   * Integer math multiplies before dividing.
   */
  public final void layoutAd(int width, int height) {
    FrameLayout.LayoutParams adLayoutParams =
        new FrameLayout.LayoutParams(0, 0);
    if (cropRect == null) {
      adLayoutParams.width = width;
      adLayoutParams.height = height;
      adLayoutParams.topMargin = 0;
      adLayoutParams.leftMargin = 0;
    } else {
      // The child is scaled so that the crop rect fills the view,
      // and the crop offset is applied as negative margins.
      adLayoutParams.width = width * adMetrics.width / cropRect.width;
      adLayoutParams.height = height * adMetrics.height / cropRect.height;
      adLayoutParams.topMargin = -(adLayoutParams.height * cropRect.top / adMetrics.height);
      adLayoutParams.leftMargin = -(adLayoutParams.width * cropRect.left / adMetrics.width);
    }

    // Stored on adLayout as well as applied to the children present now.
    adLayout.childLayoutParams = adLayoutParams;
    for (int i = 0; i < adLayout.getChildCount(); i++) {
      View childView = adLayout.getChildAt(i);
      childView.setLayoutParams(adLayoutParams);
    }
  }

  public abstract void start();

  public abstract void stop();

  public abstract void refresh();

  public abstract void reset();

  public abstract void release();

  public void addAdView(View adView) {
    // Adds under lock, the same monitor that serialises setCrop, setViewable and trackView.
    synchronized (lock) {
      adLayout.addView(adView);
    }
  }

  public abstract boolean isStarted();

  public abstract boolean isReady();

  public abstract boolean isFinished();

  public abstract boolean isLoaded();

  public abstract boolean isError();

  public abstract boolean isPaused();

  /**
   * True while the view is shown in its host activity's window, not in a full-screen dialog. A
   * view of a non-activity context cannot be in a dialog.
   */
  public boolean isNormalScreen() {
    return !(context instanceof Activity) || ((Activity) context).getWindow().getDecorView() == getRootView();
  }

  public abstract int getProgress();

  public abstract int getDuration();

  public abstract int getState();

  public abstract void setPaused(boolean paused);

  public abstract void setStage(int stage);

  public void setViewable(boolean viewable) {
    // The flag is written under lock but refresh() runs after the lock is released; while false,
    // getVisibleRatio reports 0.
    synchronized (lock) {
      this.viewable = viewable;
    }
    refresh();
  }

  public abstract void skip();

  public abstract void setMuted(boolean muted);

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener exists only from API 18, matching the check in the constructor.
    if (Build.VERSION.SDK_INT >= 18) {
      this.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (Build.VERSION.SDK_INT >= 18) {
      this.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try {

      // Layout is recomputed only when a measure spec differs from the last one or setCrop marked
      // the layout dirty, so re-measures with the same specs skip layoutAd.
      if (lastWidth != widthMeasureSpec || lastHeight != heightMeasureSpec || layoutDirty) {
        lastWidth = widthMeasureSpec;
        lastHeight = heightMeasureSpec;
        layoutDirty = false;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        layoutAd(width, height);
      }
    } catch (Throwable t) {
      // Errors from layoutAd are reported and swallowed so that super.onMeasure below still runs
      // and sets the measured size, which View requires of every onMeasure.
      Logger.reportException(t);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public AdContentView(Context context, AdSize sizeRule, LayoutSpec layoutSpec,
                PollScheduler eventSink, MediaConfig visibilityTracker,
                boolean trackAdClicks) {
    super(context);
    this.context = context;
    this.adMetrics = sizeRule;
    this.handler = new Handler(Looper.getMainLooper());
    this.eventSink = eventSink;
    this.visibilityTracker = visibilityTracker;
    this.trackedViews = new WeakList<>();
    // Without a layout spec the AdLayout fills this view and its children get 0x0 params until the
    // first onMeasure calls layoutAd.
    if (layoutSpec == null) {
      adLayout = new AdLayout(context,
          new FrameLayout.LayoutParams(0, 0));
      addView(adLayout, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      // With a layout spec the AdLayout gets a fixed width by height, shifted left and up by the
      // crop offset through negative margins, inside a viewWidth by viewHeight area of this view.
      FrameLayout.LayoutParams adLayoutParams =
          new FrameLayout.LayoutParams(
              layoutSpec.width, layoutSpec.height);
      adLayoutParams.leftMargin = -layoutSpec.cropLeft;
      adLayoutParams.topMargin = -layoutSpec.cropTop;
      adLayoutParams.rightMargin = layoutSpec.width - layoutSpec.cropLeft;
      adLayoutParams.bottomMargin = layoutSpec.height - layoutSpec.cropTop;
      adLayout = new AdLayout(context, adLayoutParams);
      addView(adLayout, new FrameLayout.LayoutParams(layoutSpec.viewWidth, layoutSpec.viewHeight));
    }
    if (Build.VERSION.SDK_INT >= 18) {
      this.focusListener = new WindowFocusListener(this);
    } else {
      this.focusListener = null;
    }
    // A click listener is attached to the AdLayout only when click tracking is requested.
    if (trackAdClicks) {
      this.adLayout.setOnClickListener(new ViewClickListener(this));
    }
  }

  /**
   * Value holder for the fixed-size layout the constructor builds when a spec is given.
   */
  static class LayoutSpec {
    public final int width;
    public final int height;
    public final int cropLeft;
    public final int cropTop;
    public final int viewWidth;
    public final int viewHeight;

    public LayoutSpec(int width, int height, int cropLeft, int cropTop, int viewWidth, int viewHeight) {
      this.width = width;
      this.height = height;
      this.cropLeft = cropLeft;
      this.cropTop = cropTop;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
    }
  }

  public static AdContentView create(
    Context context, Logger environment, EventDispatcher eventDispatcher,
    AdResourceStore adResourceStore, AdContent adRef,
    MovieResourceCacheManager cacheManager,
    AdEventSink adEventListener, Clock clock,
    PollScheduler eventSink,
    ImageLoader imageLoader,
    MediaConfig visibility,
    LooperPool clickSpots,
    boolean previewMode) {
    // Ordinal 1 builds a VideoAdView and ordinal 2 an ImageAdView; every other ordinal throws a
    // RuntimeException carrying the type's value.
    final CreativeType creativeType = adRef.ad.creativeType;
    // Dispatch on the ordinal of the creative type
    switch (creativeType.ordinal()) {
      case 1: {
        return new VideoAdView(
            context,
            environment,
            eventDispatcher,
            adResourceStore,
            adRef, cacheManager,
            adEventListener, null, false, 200L, eventSink, imageLoader, visibility, clickSpots, previewMode);
      }
      case 2: {
        return new ImageAdView(context, adRef, adEventListener, clock, eventSink, imageLoader, visibility);
      }
      default: {
        throw new RuntimeException(
            StringUtil.newBuilder("Unknown CreativeType: ")
                .append(creativeType.value).toString());
      }
    }
  }

	/**
	 * Static accessor returning the view's own pendingTask reference, not a copy.
	 */
	public static AtomicReference getPendingRef(AdContentView adContentView) {
		return adContentView.pendingTask;
  }
}
