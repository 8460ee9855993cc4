package app.ad.error.thread;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Started HandlerThreads that movie players take in turn. The taker advances nextIndex and wraps
 * it to the first thread when the list is used up.
 */
public class LooperPool {
    public final List<HandlerThread> threads;
    public int nextIndex;

    public LooperPool(int threadCount) {
        this.threads = new ArrayList<>();
        this.nextIndex = 0;
        for (int i = 0; i < threadCount; i++) {
            HandlerThread thread = new HandlerThread("MoviePlayerThread-" + i);
            thread.start();
            threads.add(thread);
        }
    }
}
