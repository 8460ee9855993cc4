/*
 * One media sample: the bytes data[offset, offset + size), stored by reference, with its
 * timestamp, flags and whether it ends the stream.
 */
package app.media.mp4.decoder;

public class Sample {
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean isLast;

    public Sample(byte[] data, int offset, int size, long timeUs, int flags, boolean isLast) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.isLast = isLast;
    }
}
