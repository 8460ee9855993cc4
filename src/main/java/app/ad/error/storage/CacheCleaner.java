package app.ad.error.storage;

import app.ad.Logger;
import app.ad.error.resource.AdResourceStore;

/** Cleans the resource cache of the store; built by the initializer. */
public class CacheCleaner {
    public CacheCleaner(Logger logger, AdResourceStore store) {
    }
}
