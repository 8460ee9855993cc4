/*
 * Pairs bytes read from disk with their valid count; asText decodes only those bytes, using the
 * platform default charset.
 */
package a.b.a.a.file;

/**
 * 从磁盘加载的字节数据及其有效长度。
 */
public class CachedData {
    public final byte[] data;
    public final int length;

    public CachedData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public String asText() {
        return new String(data, 0, length);
    }
}
