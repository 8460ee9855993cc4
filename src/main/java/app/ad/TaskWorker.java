/*
 * Worker loop run by each TaskExecutor thread until the thread is interrupted. Each pass moves
 * waiting tasks whose due time has passed into the ready deque. It then sleeps if nothing is
 * ready, or runs the next task. A failed task is wrapped in a RetryTask due one minute later with
 * its retry count raised by one; once the count reaches three the task is dropped.
 */
package app.ad;

import java.util.ArrayList;
import java.util.List;

public class TaskWorker extends SafeTask {
    public final TaskExecutor manager;

    public TaskWorker(TaskExecutor joinTaskManager) {
        this.manager = joinTaskManager;
    }

    @Override
    public void execute() {
        try {
            while (true) {
                // One clock reading per pass serves the due-time checks, the sleep length and the
                // retry due time.
                final long clock = TaskExecutor.getClock(this.manager).now();

                List<AsyncRequestTask> wakes = new ArrayList<>();
                // Due tasks are collected first and removed afterwards, because removing from the
                // list while iterating it would break the iteration.
                for(AsyncRequestTask asyncRequestTask2: TaskExecutor.getWaitingTasks(this.manager)) {
                    if(asyncRequestTask2.timeoutMillis <= clock) {
                        this.manager.tasks.addLast(asyncRequestTask2);

                        wakes.add(asyncRequestTask2);
                    }
                }

                TaskExecutor.getWaitingTasks(this.manager).removeAll(wakes);

                if (TaskExecutor.getTasks(this.manager).isEmpty()) {
                    final String tag = TaskExecutor.TAG;
                    StringBuilder sb = new StringBuilder();
                    sb.append(Thread.currentThread().getId()).append(": wait").toString();

                    List<AsyncRequestTask> waitingTasks = TaskExecutor.getWaitingTasks(this.manager);
                    if (waitingTasks.isEmpty() == false) {
                        AsyncRequestTask task = waitingTasks.get(0);
                        // Every task left waiting is due after this clock reading, so the wait is
                        // positive: clock 1000 with a due time of 61000 sleeps at most 60000 ms,
                        // less if notified.
                        int millis = (int)(task.timeoutMillis - clock);
                        TaskExecutor.waitInterval(this.manager, millis);
                    } else {
                        TaskExecutor.awaitForever(this.manager);
                    }

                    final String publicLog = TaskExecutor.TAG;
                    new StringBuilder().append(Thread.currentThread().getId()).append(": wake up").toString();
                } else {
                    final AsyncRequestTask asyncRequestTask = TaskExecutor.getTasks(this.manager).poll();

                    // Another worker may take the last task between the isEmpty check and poll, so
                    // a null just restarts the loop.
                    if (asyncRequestTask == null) {
                        continue;
                    }
                    try {
                        // If doRequest throws, setDone is skipped and the error is reported, so
                        // isDone keeps the value it held before.
                        asyncRequestTask.setDone(asyncRequestTask.doRequest());
                    } catch (Throwable e) {
                        ErrorReporter.reportException(e);
                    }
                    if (asyncRequestTask.isDone()) {
                        String tag3 = TaskExecutor.TAG;
                        new StringBuilder().append(Thread.currentThread().getId()).append(": success: this task will be going to remove").toString();
                    } else {
                        // Retries are made at counts 0, 1 and 2, so a task starting at 0 gets at
                        // most three retries, four attempts in all.
                        if (asyncRequestTask.retryCount < 3) {
                            final AsyncRequestTask.RequestType requestType = asyncRequestTask.requestType;

                            // The due time is this pass's clock plus 60000. The wrapper keeps the
                            // request type, so later failures take the same path.
                            final RetryTask retryTask = new RetryTask(this, asyncRequestTask.requestType, clock + 60000L, asyncRequestTask.retryCount + 1, asyncRequestTask);

                            // Only the second request type goes back to the front of the queue after a pause;
                            // every other type waits among the waiting tasks until its time has come.
                            boolean retryImmediately = requestType.ordinal() == 1;

                            if (retryImmediately) {
                                String tag4 = TaskExecutor.TAG;
                                StringBuilder sb = new StringBuilder().append(
                                        Thread.currentThread().getId())
                                        .append(": failure: this task will be retried after ");

                                sb.append(60000L).append(" milliseconds").toString();

                                this.manager.tasks.addFirst(retryTask);

                                // The retry sits at the front while this worker sleeps up to 60000
                                // ms or until it is notified.
                                TaskExecutor.waitInterval(this.manager, 60000);
                                continue;
                            }
                            String tag5 = TaskExecutor.TAG;
                            new StringBuilder().append(Thread.currentThread().getId()).append(": failure: this task will be going to enqueue to waitingTasks").toString();
                            // Other request types rest in waitingTasks until a pass finds their
                            // due time reached.
                            TaskExecutor.getWaitingTasks(this.manager).add(retryTask);

                        } else {
                            final String tag6 = TaskExecutor.TAG;
                            new StringBuilder().append(Thread.currentThread().getId())
                                    .append(": failure: this task will be going to remove because it reached NUM_RETRY (")
                                    .append(3)
                                    .append(")")
                                    .toString();
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            // An interruption, including one during a wait, ends the loop and with it the worker
            // thread.
            return;
        }
    }
}
