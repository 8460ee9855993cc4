/*
 * Two stream resource kinds, shared and non-shared, with integer codes 1 and 2.
 */
package app.ad;

public enum ResourceType {
    STREAM_SHARED_RESOURCE(1),
    STREAM_NON_SHARED_RESOURCE(2);

    public final int code;

    private ResourceType(int value) {
        this.code = value;
    }
}
