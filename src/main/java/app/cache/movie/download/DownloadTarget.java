/*
 * Consumer of one progressive download: the item feeds it bytes and lifecycle events, and asks it
 * for priority, readiness and whether data from an offset is still wanted.
 */
package app.cache.movie.download;

import app.ads.sdk.core.cache.Priority;

public interface DownloadTarget {
   Priority getPriority();

   boolean isComplete();

   boolean canReadFrom(int startOffset);

   void onBytes(byte[] data, int offsetInData, int size, int offsetInFile);

   void onDownloadComplete();

   void onStart(int startOffset, boolean lengthKnown, DownloadListener listener, boolean existing);

   void onDownloadStopped();

   boolean isReady();
}
