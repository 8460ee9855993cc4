/*
 * Receives playback and load events of an ad; most carry the playback position in milliseconds,
 * and onTimeUpdated also passes a volume.
 */
package app.ad;

import app.ad.error.ErrorInfo;

public interface AdEventSink {
  void onSkipped(int currentTimeMs);
  void onFirstQuartile(int currentTimeMs);
  void onMidPoint(int currentTimeMs);
  void onThirdQuartile(int currentTimeMs);
  void onPrepared();
  void onViewThrough(int viewThroughMs);
  void onError(ErrorInfo errorInfo, int currentTimeMs);
  void onVolumeChanged(int currentTimeMs);
  void onTimeUpdated(final long currentMs, final double vol);
  void onLoaded();
}
