/*
 * Holds a video track's size, profile, level and its SPS and PPS buffers, all set once at
 * construction.
 */
package app.media.mp4.decoder;

import java.nio.ByteBuffer;

public class VideoConfig {
    public final int width;
    public final int height;
    /**
     * The buffers are stored as passed, so this object shares them with the caller and a position
     * change made on either side is seen by the other.
     */
    public final ByteBuffer sps;
    public final ByteBuffer pps;
    public final int profile;
    public final int level;

    public VideoConfig(int width, int height, ByteBuffer sps, ByteBuffer pps, int profile, int level) {
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
        this.profile = profile;
        this.level = level;
    }
}
