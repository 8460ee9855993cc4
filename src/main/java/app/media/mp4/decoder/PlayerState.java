/*
 * Player states, from initialization and the metadata wait, through video and audio preparation,
 * playing, pauses and stalls, to completion or error.
 */
package app.media.mp4.decoder;

public enum PlayerState {
    INIT,
    WAITING_METADATA,
    FIRST_FRAME_RENDERING,
    PAUSE,
    VIDEO_PREPARING,
    AUDIO_PREPARING,
    PLAYING,
    COMPLETE,
    STALL,
    STALL_PAUSE,
    ERROR
}
