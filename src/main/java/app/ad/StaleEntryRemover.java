/*
 * Deletes resource-store keys that are absent from a given collection, removing each from the
 * resource store and then from the cache entry remover.
 */
package app.ad;

import a.b.a.a.file.CacheEntryRemover;
import app.ad.error.resource.AdResourceStore;
import a.b.a.a.result.VoidResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/*
 * removes the entries that are no longer listed from the resource store and the store they are cached in.
 * */
public class StaleEntryRemover {
    public final CacheEntryRemover store;
    public final AdTracker cache;
    public final AdResourceStore keyProvider;

    public StaleEntryRemover(CacheEntryRemover store,
                      AdTracker cache,
                      AdResourceStore keyProvider) {
        this.store = store;
        this.cache = cache;
        this.keyProvider = keyProvider;
    }

    public VoidResult removeUnlisted(Collection<String> listOfAll) {

        Set<String> unlisted = new HashSet<>();
        // The scan finishes before anything is removed, so the loop never changes the store while
        // iterating its keys; the set also collapses any repeated key.
        for (String key : this.keyProvider.keys()) {
            if (!listOfAll.contains(key)) {
                unlisted.add(key);
            }
        }

        for (String key : unlisted) {
            // The key leaves the resource store before its cached entry is removed, so when
            // removeWithPair fails the key is already gone from the resource store.
            this.keyProvider.remove(key);
            VoidResult storeResult = this.store.removeWithPair(key);
            if (!storeResult.succeeded) {
                // Returns the first failure at once, and stale keys not yet reached stay in both
                // stores. HashSet order is unspecified, so which keys remain can't be predicted.
                return storeResult;
            }
        }

        return VoidResult.succeed();
    }
}
