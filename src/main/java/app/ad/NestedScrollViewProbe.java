/*
 * Loads the AndroidX NestedScrollView class by name; the constructor throws if that library is
 * absent.
 */
package app.ad;

public class NestedScrollViewProbe {
    public final Class<?> nestedScrollViewClass;

    public NestedScrollViewProbe() throws ClassNotFoundException, NoSuchMethodException {
        this.nestedScrollViewClass = Class.forName("androidx.core.widget.NestedScrollView");
    }
}
