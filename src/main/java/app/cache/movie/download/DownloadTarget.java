package app.cache.movie.download;

import app.ads.sdk.core.cache.Priority;

public interface DownloadTarget {
   Priority getPriority();

   boolean isComplete();

   boolean canReadFrom(int startOffset);

   void onBytes(byte[] data, int dataSize, int offset, int totalBytes);

   void onCancel();

   void onStart(int startOffset, boolean lengthKnown, DownloadListener listener, boolean existing);

   void onFinish();

   boolean isReady();
}
