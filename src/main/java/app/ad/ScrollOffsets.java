/*
 * Picks, for a given scrollable view, a strategy that computes how much content remains below the
 * visible area, with the content height capped by a scroll limit. The constructor tests the view's
 * type in a fixed order and checks RecyclerView, NestedScrollView and ScrollingView through
 * reflection. It throws IllegalArgumentException for any other type. Reflection helpers are cached
 * in static fields shared by all instances, and the RecyclerView and ScrollingView strategies read
 * those fields at compute time, so they rely on the constructor having filled them. The strategies
 * return 214748364 when the remaining distance cannot be worked out.
 */
package app.ad;

import app.ad.error.util.WebViewUtils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.five_corp.ad.FiveAdBounce;

/**
 * A class which computes the scroll offsets of a given View.
 */
@Deprecated
public class ScrollOffsets {
    public static final String TAG = FiveAdBounce.class.getName();

    /**
     * Created lazily on first need and kept for all instances; a failed creation leaves null, so
     * the next constructor call tries again.
     */
    public static RecyclerViewReflector recyclerReflector = null;
    public static ScrollingViewMethods absListReflector = null;
    public static NestedScrollViewProbe nestedScrollProbe = null;

    public interface OffsetCalculator {
        /**
         * Returns the distance between the bottom of the visible area and the end of the content,
         * with the content height capped at scrollLimit; some implementations take the scroll
         * position from the argument, others from the view itself.
         */
        int computeOffset(final int scroll, final int scrollLimit);
    }

    public final int scrollLimit;
    public OffsetCalculator offsetCalculator;

    public ScrollOffsets(final View targetView, final int scrollLimit) {
        this.scrollLimit = scrollLimit;
        // Type checks run in order: the framework WebView, ScrollView and AbsListView need no
        // reflection, and the AndroidX types are tried only after them.
        if (targetView instanceof WebView) {
            this.offsetCalculator = new WebViewOffset((WebView) targetView);
        } else if (targetView instanceof ScrollView) {
            this.offsetCalculator = new ScrollViewOffset((ViewGroup) targetView);
        } else if (targetView instanceof AbsListView) {
            this.offsetCalculator = new ListViewOffset((AbsListView) targetView);
        } else {
            // RecyclerView
            boolean isRecyclerView = false;
            try {
                if (recyclerReflector == null) {
                    recyclerReflector = new RecyclerViewReflector(new RecyclerViewReflector.RecyclerAdapterReflector());
                }
            } catch (final Throwable ex) {
                // reflection unavailable: not treated as a RecyclerView
            }
            if (recyclerReflector != null) {
                final Class<?> recyclerViewClass = recyclerReflector.recyclerViewClass;
                // isAssignableFrom also accepts subclasses of RecyclerView.
                if (recyclerViewClass != null && recyclerViewClass.isAssignableFrom(targetView.getClass())) {
                    isRecyclerView = true;
                }
            }
            if (isRecyclerView) {
                this.offsetCalculator = new RecyclerViewOffset(targetView);
            } else {
                // NestedScrollView
                boolean isNestedScrollView = false;
                try {
                    if (nestedScrollProbe == null) {
                        nestedScrollProbe = new NestedScrollViewProbe();
                    }
                } catch (final Throwable ex) {
                    // reflection unavailable: not treated as a NestedScrollView
                }
                if (nestedScrollProbe != null) {
                    final Class<?> nestedScrollViewClass = nestedScrollProbe.nestedScrollViewClass;
                    if (nestedScrollViewClass != null && nestedScrollViewClass.isAssignableFrom(targetView.getClass())) {
                        isNestedScrollView = true;
                    }
                }
                if (isNestedScrollView) {
                    // A NestedScrollView holds a single child, as a ScrollView does, so it reuses
                    // the same strategy.
                    this.offsetCalculator = new ScrollViewOffset((ViewGroup) targetView);
                } else {
                    // ScrollingView
                    boolean isScrollingView = false;
                    try {
                        if (absListReflector == null) {
                            absListReflector = new ScrollingViewMethods();
                        }
                    } catch (final Throwable ex) {
                        // reflection unavailable: not treated as a ScrollingView
                    }
                    if (absListReflector != null) {
                        final Class<?> scrollingViewClass = absListReflector.scrollingViewClass;
                        if (scrollingViewClass != null && scrollingViewClass.isAssignableFrom(targetView.getClass())) {
                            isScrollingView = true;
                        }
                    }
                    if (isScrollingView) {
                        // ScrollingView is an interface, so any view implementing it is handled
                        // through its computeVerticalScroll methods.
                        this.offsetCalculator = new ReflectiveOffset(targetView);
                    } else {
                        // Also reached when a reflection helper could not be created, because the
                        // matching test then fails.
                        throw new IllegalArgumentException("Unsupported target View.");
                    }
                }
            }
        }
    }

    private static class WebViewOffset implements OffsetCalculator {
        public final WebView webView;

        public WebViewOffset(final WebView webView) {
            this.webView = webView;
        }

        @Override
        public int computeOffset(final int scroll, final int scrollLimit) {
            // Content height is scaled by the factor from WebViewUtils before clipping; e.g. scale
            // 2 and content 1500 give 3000, and with limit 5000, scroll 1200 and height 800 the
            // result is 1000.
            final float scale = WebViewUtils.getScale(webView);
            final float contentHeight = webView.getContentHeight();
            final int clippedHeight = Math.min(scrollLimit, (int) (contentHeight * scale));
            final int screenHeight = webView.getHeight();
            return clippedHeight - scroll - screenHeight;
        }
    }

    private static class ListViewOffset implements OffsetCalculator {
        public final AbsListView listView;

        public ListViewOffset(final AbsListView listView) {
            this.listView = listView;
        }

        @Override
        public int computeOffset(final int scroll, final int scrollLimit) {
            // The last attached child, not the last adapter item; it is null when the list has no
            // children.
            final View lastItem = this.listView.getChildAt(this.listView.getChildCount() - 1);
            final ListAdapter adapter = this.listView.getAdapter();

            if (lastItem != null && adapter != null) {
                // A limit below 214748364 is used directly as the content height; at or above it,
                // the distance is measured from the last child instead.
                if (scrollLimit < 214748364) {
                    return scrollLimit - scroll - this.listView.getHeight();
                } else {
                    // top is how far the last child's top lies above the list's bottom; e.g.
                    // height 1000, child top 900 and child height 300 give top 100, leaving 200
                    // hidden.
                    final int top = this.listView.getHeight() - lastItem.getTop();
                    final int visible = lastItem.getHeight() - top;
                    // The measurement counts only when that child is the adapter's last item;
                    // otherwise more items lie below and the fallback is returned.
                    if (this.listView.getPositionForView(lastItem) >= adapter.getCount() - 1) {
                        return visible;
                    }
                }
            } else {
                // no lastItem or adapter!
                return 214748364;
            }
            return 214748364;
        }
    }

    private static class ScrollViewOffset implements OffsetCalculator {
        public final ViewGroup viewGroup;

        public ScrollViewOffset(final ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }

        @Override
        public int computeOffset(final int scroll, final int scrollLimit) {
            final int childCount = this.viewGroup.getChildCount();
            // With no child or with more than one, the content height is unknown and the fallback
            // is returned.
            if (childCount != 1) return 214748364;
            final View child = this.viewGroup.getChildAt(0);

            // e.g. a child of 3000, limit 2500, scroll 1000 and view height 800 give 700.
            return Math.min(scrollLimit, child.getHeight()) - scroll - this.viewGroup.getHeight();
        }
    }

    private static class RecyclerViewOffset implements OffsetCalculator {
        public final View view;

        public RecyclerViewOffset(final View view) {
            this.view = view;
        }

        @Override
        public int computeOffset(final int scroll, final int scrollLimit) {
            try {
                // Same steps as the list strategy, with each call made through the cached
                // reflection handles and the Integer result of getChildCount unboxed.
                final View itemAtPosition = (View) recyclerReflector.getChildAtMethod.invoke(view, (int) recyclerReflector.getChildCountMethod.invoke(view) - 1);
                final Object adapter = recyclerReflector.getAdapterMethod.invoke(view);
                if (itemAtPosition != null && adapter != null) {
                    if (scrollLimit < 214748364) {
                        return scrollLimit - scroll - (int) recyclerReflector.getHeightMethod.invoke(view);
                    } else {
                        final int top = (int) recyclerReflector.getHeightMethod.invoke(view) - itemAtPosition.getTop();
                        final int visible = itemAtPosition.getHeight() - top;
                        if ((int) recyclerReflector.getChildPositionMethod.invoke(view, itemAtPosition) >= (int) recyclerReflector.adapterReflector.getItemCountMethod.invoke(adapter) - 1) {
                            return visible;
                        }
                    }
                } else {
                    // no lastItem or adapter!
                    return 214748364;
                }
                return 214748364;
            } catch (final Throwable ex) {
                // Any reflection failure, including a null cached helper, yields the fallback.
                return 214748364;
            }
        }
    }

    private static class ReflectiveOffset implements OffsetCalculator {
        public final View view;

        public ReflectiveOffset(final View view) {
            this.view = view;
        }

        @Override
        public int computeOffset(final int scroll, final int scrollLimit) {
            try {
                final int scrollExtent = (int) absListReflector.computeVerticalScrollExtent.invoke(this.view);
                final int scrollOffset = (int) absListReflector.computeVerticalScrollOffset.invoke(this.view);
                final int computedScrollRange = (int) absListReflector.computeVerticalScrollRange.invoke(this.view);
                // e.g. range 5000, offset 3000 and extent 1000 give 1000, and a limit of 4500 cuts
                // the result to 500; the position comes from the view rather than the scroll
                // argument.
                final int scrollRange = Math.min(scrollLimit, computedScrollRange);
                return scrollRange - scrollOffset - scrollExtent;
            } catch (final Throwable ex) {
                // Also covers a null cached helper, since that dereference happens inside the try.
                return 214748364;
            }
        }
    }
}
