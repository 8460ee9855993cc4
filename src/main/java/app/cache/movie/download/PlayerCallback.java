/*
 * Receives downloaded byte slices with their position in the resource file.
 */
package app.cache.movie.download;

public interface PlayerCallback {
    void onDownloadData(byte[] data, int offsetFromStartByteInclusive, int size, int offsetFromResourceFileHead);
}
