/*
 * Keeps, for each added ad, a weak reference to it together with the resources the store lists for
 * it, and reports the resources of ads that are still reachable.
 */
package app.ad;

import app.ad.error.model.Ad;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.resource.CachedResource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdTracker {

  public final Object lock = new Object();
  public final AdResourceStore requestParams;
  public List<TrackedAd> entries;

  public AdTracker(AdResourceStore requestParams) {
    super();
    this.requestParams = requestParams;
    this.entries = new ArrayList<>();
  }

  /**
   * Drops the entries whose ad is gone and returns the resources of the remaining ones.
   */
  public Set<CachedResource> collectTrackedEvents() {
    // The set merges resources shared by several live ads into one entry.
    Set<CachedResource> cachedResources = new HashSet<>();
    List<TrackedAd> newEntries = new ArrayList<>();

    // Entries whose ad has been garbage collected are dropped by building a new list under lock
    // and swapping it in.
    synchronized (lock) {
      for (TrackedAd trackedAd : entries) {
        if (trackedAd.adRef.get() != null) {
          newEntries.add(trackedAd);
          cachedResources.addAll(trackedAd.events);
        }
      }
      entries = newEntries;
    }

    return cachedResources;
  }

  public void addEntry(Ad ad) {
    // The resource list is fetched from the store before taking the lock, so only the list append
    // is serialised.
    TrackedAd trackedAd = new TrackedAd(new WeakReference<>(ad), requestParams.getResources(ad));
    synchronized (lock) {
      entries.add(trackedAd);
    }
  }

  private static class TrackedAd {

    public final WeakReference<Ad> adRef;
    public final List<CachedResource> events;

    public TrackedAd(WeakReference<Ad> adRef, List<CachedResource> events) {
      this.adRef = adRef;
      this.events = events;
    }
  }
}
