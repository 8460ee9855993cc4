/*
 * An output prepared at a requested offset, then started.
 */
package app.media.mp4.decoder;

import a.b.a.a.result.VoidResult;

public interface TrackOutput {
  void start();

  VoidResult prepare(int requestedOffset);

  interface OutputListener {
  }
}
