package app.media.mp4.decoder;

public interface TrackOutput {
  interface OutputListener {
  }
}
