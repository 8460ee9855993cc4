/*
 * Runs queued request tasks on a fixed pool of threads, each executing a TaskWorker loop over two
 * shared collections. The tasks deque holds work ready to run, and the waitingTasks list holds
 * retries until their due time on the shared clock. Each worker thread sleeps on its own lock
 * object, and notifyWorkers wakes them all. start must be called first, since notifyWorkers and
 * await do nothing until all threadCount workers are registered.
 */
package app.ad;

import a.b.a.a.result.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskExecutor implements TaskQueue {
    public static final String TAG = TaskExecutor.class.toString();

    public final int threadCount;
    public final List<Worker> workers;
    public final BlockingDeque<AsyncRequestTask> tasks;
    public final List<AsyncRequestTask> waitingTasks;
    public final Clock clock;

    public TaskExecutor(int threadCount, Clock clock) {
        this.workers = Collections.synchronizedList(new ArrayList<Worker>());
        this.tasks = new LinkedBlockingDeque<>();
        this.waitingTasks = Collections.synchronizedList(new ArrayList<>());
        this.threadCount = threadCount;
        this.clock = clock;
    }

    /**
     * Pairs a worker thread with the monitor it waits on. Only that thread ever waits on the lock,
     * so notify wakes exactly that thread.
     */
    private static class Worker {
        public final Thread thread;
        public final Object lock;

        public Worker(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }

    public void notifyWorkers() {

        if (workers.size() != threadCount) {
            final String tag = TAG;
            return;
        }

        for (final Worker worker : workers) {
            synchronized (worker.lock) {
                worker.lock.notify();
            }
        }
    }

    public void start() {
        for (int i = 0; i < threadCount; i++) {
            Object lock = new Object();
            Thread thread = new Thread(new TaskWorker(this));
            thread.start();
            // Each thread starts before it is registered, so until this loop finishes, await
            // returns at once and an early worker simply loops again.
            workers.add(new Worker(thread, lock));
        }
    }

    public final void await(int timeout) throws InterruptedException {
        if (workers.size() != threadCount) {
            return;
        }

        for (final Worker worker : workers) {
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    // A timeout of 0 waits until notifyWorkers is called; threads that are not
                    // workers return without waiting.
                    worker.lock.wait(timeout);
                }
            }
        }
    }

    public static void awaitForever(TaskExecutor j) throws InterruptedException {
        j.await(0);
    }

    public static void waitInterval(TaskExecutor j, int interval) throws InterruptedException {
         j.await(interval);
    }

    public static Clock getClock(TaskExecutor j) {
        return j.clock;
    }

    public static BlockingDeque<AsyncRequestTask> getTasks(TaskExecutor j) {
        return j.tasks;
    }

    public static List<AsyncRequestTask> getWaitingTasks(TaskExecutor j) {
        return j.waitingTasks;
    }
}
