/*
 * Groups sample types; SamplePair carries the video and audio sample lists that one readNextSample
 * result yields.
 */
package app.media.mp4.decoder;

import java.util.List;

public interface SampleSource {

    class SamplePair {
        public List<Sample> videoSamples;
        public List<Sample> audioSamples;

        public SamplePair(List<Sample> videoSamples, List<Sample> audioSamples) {
            this.videoSamples = videoSamples;
            this.audioSamples = audioSamples;
        }
    }

}
