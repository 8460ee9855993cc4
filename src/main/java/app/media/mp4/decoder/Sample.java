package app.media.mp4.decoder;

public class Sample {
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean keyFrame;

    public Sample(byte[] data, int offset, int size, long timeUs, int flags, boolean keyFrame) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.keyFrame = keyFrame;
    }
}
