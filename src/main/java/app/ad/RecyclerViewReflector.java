/*
 * Resolves the AndroidX RecyclerView class, and the methods that the offset code calls on it, by
 * name at runtime, so no compile-time dependency is needed. The nested adapter reflector resolves
 * RecyclerView.Adapter and its item count method and is passed into the outer constructor, which
 * keeps it for reading item counts. Either constructor throws if the class or a method cannot be
 * found.
 */
package app.ad;

import android.view.View;

import java.lang.reflect.Method;

public class RecyclerViewReflector {
    public final Class<?> recyclerViewClass;
    public final Method getChildAtMethod;
    public final Method getChildCountMethod;
    public final Method getAdapterMethod;
    public final Method getHeightMethod;
    public final Method getChildPositionMethod;
    public final RecyclerAdapterReflector adapterReflector;

    public RecyclerViewReflector(final RecyclerAdapterReflector adapterReflector) throws ClassNotFoundException, NoSuchMethodException {
        this.recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
        // getChildAt takes an int index, so the lookup names the primitive int class.
        this.getChildAtMethod = this.recyclerViewClass.getMethod("getChildAt", int.class);
        this.getChildCountMethod = this.recyclerViewClass.getMethod("getChildCount");
        this.getAdapterMethod = this.recyclerViewClass.getMethod("getAdapter");
        this.getHeightMethod = this.recyclerViewClass.getMethod("getHeight");
        // The lookup names View.class because this method takes the child view as its argument.
        this.getChildPositionMethod = this.recyclerViewClass.getMethod("getChildPosition", View.class);
        this.adapterReflector = adapterReflector;
    }

    static class RecyclerAdapterReflector {
        public final Class<?> adapterClass;
        public final Method getItemCountMethod;

        public RecyclerAdapterReflector() throws ClassNotFoundException, NoSuchMethodException {
            this.adapterClass = Class.forName("androidx.recyclerview.widget.RecyclerView$Adapter");
            this.getItemCountMethod = this.adapterClass.getMethod("getItemCount");
        }
    }
}
