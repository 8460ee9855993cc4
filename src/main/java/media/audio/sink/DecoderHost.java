package media.audio.sink;

/**
 * A different level of abstraction added to this sink hierarchy, more abstract than API-related
 * {@link media.codec.wrapper.CodecWrapper}.
 */
public interface DecoderHost {

    /**
     * The receiver of the notifications of a {@link DecoderHost}.
     */
    interface Listener{
    }

}
