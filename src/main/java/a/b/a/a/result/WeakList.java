/*
 * Keeps elements only through weak references, so listed objects can still be garbage-collected.
 * Each snapshot copies the live elements out and drops cleared references from the list.
 */
package a.b.a.a.result;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WeakList<T> {
    public ArrayList<WeakReference<T>> refs;

    public void add(T e) {
        // Duplicates are kept: toList returns each copy, while toSet collapses them.
        this.refs.add(new WeakReference<>(e));
    }

    // copies the still-alive values into the collection and drops cleared references
    public final void copyLiveInto(Collection<T> collection) {
        // A new list is built instead of removing entries while iterating, and live entries keep
        // their order.
        ArrayList<WeakReference<T>> liveRefs = new ArrayList<>();
        for (WeakReference<T> ref : this.refs) {
            // get is called once and the strong reference held, so the object cannot be collected
            // between the null check and the add.
            T value = ref.get();
            if (value != null) {
                liveRefs.add(ref);
                collection.add(value);
            }
        }
        this.refs = liveRefs;
    }

    public Set<T> toSet() {
        Set<T> tempSet = new HashSet<>();
        this.copyLiveInto(tempSet);
        return tempSet;
    }

    public List<T> toList() {
        List<T> tempList = new ArrayList<>();
        this.copyLiveInto(tempList);
        return tempList;
    }

    public WeakList() {
        this.refs = new ArrayList<>();
    }
}
