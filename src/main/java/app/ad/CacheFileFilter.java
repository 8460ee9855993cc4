/*
 * Accepts file names that start with "adcfg-" unless they end with "_SUCCESS". The store passed to
 * the constructor is ignored.
 */
package app.ad;

import java.io.File;
import java.io.FilenameFilter;

public class CacheFileFilter implements FilenameFilter {
    public CacheFileFilter(ResponseFileStore responseFileStore) {
    }

    @Override
    public boolean accept(File file, String s) {
        return s.startsWith("adcfg-") && !s.endsWith("_SUCCESS");
    }
}
