/*
 * Tracks registered AdContent objects through weak references, so registering never keeps an ad
 * alive. countLoaded and activeAds scan the list under the object lock, count or collect only
 * contents that still exist and report isActive, and prune cleared references after any scan that
 * met one.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WeakAdRegistry {
    public List<WeakReference<AdContent>> refs = new ArrayList();

    public synchronized int countLoaded(Ad ad) {
        boolean sawDead;
        sawDead = false;
        int n = 0;
        for (WeakReference<AdContent> ref : refs) {
            AdContent content = (AdContent) ref.get();
            if (content == null) {
                sawDead = true;
            } else if (content.isActive() && content.ad.item.equals(ad.item)) {
                n++;
            }
        }
        if (sawDead) {
            pruneDeadRefs();
        }
        return n;
    }

    /**
     * Builds a new list of live references and swaps it in; it holds no lock itself and in this
     * code is called only from the two synchronized scans.
     */
    public final void pruneDeadRefs() {
        List<WeakReference<AdContent>> alive = new ArrayList();
        for (WeakReference<AdContent> ref : refs) {
            if (((AdContent) ref.get()) != null) {
                alive.add(ref);
            }
        }
        this.refs = alive;
    }

    public synchronized void register(AdContent holder) {
        this.refs.add(new WeakReference(holder));
    }

    public synchronized Set<Ad> activeAds() {
        boolean sawDead;
        sawDead = false;
        Set<Ad> result = new HashSet();
        for (WeakReference<AdContent> ref : refs) {
            AdContent content = (AdContent) ref.get();
            if (content == null) {
                sawDead = true;
            } else if (content.isActive()) {
                result.add(content.ad);
            }
        }
        if (sawDead) {
            pruneDeadRefs();
        }
        return result;
    }
}
