/*
 * Pairs a codec input buffer index with its ByteBuffer.
 */
package media.codec.wrapper;

import java.nio.ByteBuffer;

public class IndexedBuffer {

    public final int index;
    public final ByteBuffer buffer;

    public IndexedBuffer(int index, ByteBuffer buffer) {
        this.index = index;
        this.buffer = buffer;
    }

    /**
     * Equality and hash use only the index, so instances with index 3 and different buffers are
     * equal and both hash to 3.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        return object instanceof IndexedBuffer && index == ((IndexedBuffer) object).index;
    }

    @Override
    public int hashCode() {
        return index;
    }
}
