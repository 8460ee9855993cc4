/*
 * Runnable that closes the given FileReader when run, so the close can be queued on a Handler.
 */
package a.b.a.a.file;

public class CloseReaderTask implements Runnable {
    public final FileReader reader;

    public CloseReaderTask(FileReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        FileReader.closeQuietly(reader);
    }
}
