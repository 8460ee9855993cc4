/*
 * Looks up the androidx ScrollingView class and its three vertical-scroll computation methods by
 * reflection, so the lookup needs no compile-time reference to androidx. The constructor throws if
 * the class or any of the methods is missing.
 */
package app.ad;

import java.lang.reflect.Method;

public class ScrollingViewMethods {
    public final Class<?> scrollingViewClass;
    public final Method computeVerticalScrollExtent;
    public final Method computeVerticalScrollOffset;
    public final Method computeVerticalScrollRange;

    public ScrollingViewMethods() throws ClassNotFoundException, NoSuchMethodException {
        scrollingViewClass = Class.forName("androidx.core.view.ScrollingView");
        computeVerticalScrollExtent = scrollingViewClass.getMethod("computeVerticalScrollExtent");
        computeVerticalScrollOffset = scrollingViewClass.getMethod("computeVerticalScrollOffset");
        computeVerticalScrollRange = scrollingViewClass.getMethod("computeVerticalScrollRange");
    }
}
