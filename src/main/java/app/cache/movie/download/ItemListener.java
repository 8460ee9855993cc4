/*
 * Wraps a download item so it can be handed to targets as their DownloadListener.
 */
package app.cache.movie.download;

public class ItemListener implements DownloadListener {
   public final MovieDownloadItem item;

   public ItemListener(MovieDownloadItem item) {
      this.item = item;
   }
}
