package media.audio.sink;

/**
 * Runs on the sink thread, posted at the front of its queue by Decoder.release().
 */
public class ReleaseTask implements Runnable {

    public final AudioTrackSink sink;

    public ReleaseTask(AudioTrackSink sink){
        super();
        this.sink = sink;
    }

    //  invoked within the sink worker thread
    @Override
    public void run() {

        // PLAYING returns to INIT, ERROR to ERROR_RELEASED; INIT and ERROR_RELEASED have nothing
        // to release.
        switch(AudioTrackSink.getState(sink)){

            case INIT:
                return;
            case PLAYING:
                AudioTrackSink.setState(sink, AudioTrackSink.SinkState.INIT);
                break;
            case ERROR:
                AudioTrackSink.setState(sink, AudioTrackSink.SinkState.ERROR_RELEASED);
                break;
            case ERROR_RELEASED:
                return;
        }

        // The track is stopped and released before its thread quits.
        AudioTrackSink.stopAndRelease(sink);

        if(AudioTrackSink.getHandlerThread(sink) == null) {
            return;
        }
        //  quitting the handler thread
        AudioTrackSink.getHandlerThread(sink).quit();
        //  as soon as the thread quits, reset all nullable fields of the current audio output sink
        AudioTrackSink.setHandlerThread(sink,null);

        AudioTrackSink.setHandler(sink,null);

    }

}
