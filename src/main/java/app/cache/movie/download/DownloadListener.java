/*
 * Marker interface with no methods; targets receive one through onStart.
 */
package app.cache.movie.download;

public interface DownloadListener {
}
