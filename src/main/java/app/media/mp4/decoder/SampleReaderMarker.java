package app.media.mp4.decoder;

public interface SampleReaderMarker {
    interface SampleReaderCallback {
    }
}
