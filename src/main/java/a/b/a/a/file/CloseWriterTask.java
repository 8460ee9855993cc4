/*
 * Runnable that closes the given FileSink when run; FileSink.closeAsync posts it to the sink's
 * handler.
 */
package a.b.a.a.file;

public class CloseWriterTask implements Runnable {
    public final FileSink writer;

    public CloseWriterTask(FileSink writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        FileSink.closeQuietly(writer);
    }
}
