/*
 * Holds a FileStore rooted in a fixed-named subdirectory of the given root directory, reachable
 * through the public cache field.
 */
package a.b.a.a.file;

import app.ad.Logger;

import java.io.File;

public class CacheDirectory {
    public final FileStore cache;

    public CacheDirectory(File rootDir, Logger logger) {
        File cacheDir = new File(rootDir, "com.example_vendor");
        this.cache = new FileStore(cacheDir, logger);
    }
}
