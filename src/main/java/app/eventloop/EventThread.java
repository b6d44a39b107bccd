/*
 * Runs posted tasks one at a time on a single thread built on demand, or inline when the caller is
 * already that thread. Each post is counted under the class lock, and each task wrapper uncounts
 * it when the task returns or throws. When the count reaches zero, the next post builds a fresh
 * executor and thread.
 */
package app.eventloop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventThread extends Thread {
    private static final Logger logger = Logger.getLogger(EventThread.class.getName());
    /**
     * Set by the factory when the executor builds its thread and cleared when the count reaches
     * zero; isEventThread compares against it.
     */
    private static EventThread eventThread;
    private static ExecutorService executor;
    private static final ThreadFactory threadFactory;
    /**
     * Posted tasks not yet finished; read and written only under the EventThread class lock.
     */
    private static int taskCount = 0;

    static {
        threadFactory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                eventThread = new EventThread(r);
                eventThread.setName("EventThread");
                // Copies the daemon flag of the thread asking the factory, normally the one
                // posting the first task.
                eventThread.setDaemon(Thread.currentThread().isDaemon());
                return eventThread;
            }
        };
    }

    private EventThread(Runnable runnable) {
        super(runnable);
    }

    public static void runOnEventThread(Runnable action) {
        // On the event thread the action runs at once and synchronously, not queued behind pending
        // tasks.
        if (isEventThread()) {
            action.run();
        } else {
            postToEventThread(action);
        }
    }

    public static boolean isEventThread() {
        return Thread.currentThread() == eventThread;
    }

    // The executor is shut down and released once the last pending task has finished.
    public static void postToEventThread(Runnable task) {
        ExecutorService localExecutor;
        synchronized (EventThread.class) {
            // Counted before execute, so no finishing task can see zero and shut down the executor
            // this task is about to use.
            taskCount++;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(threadFactory);
            }
            localExecutor = executor;
        }
        localExecutor.execute(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable th) {
                    // Logged and rethrown; the inner catch still uncounts the task, so a throwing
                    // task releases the executor the same way a normal one does.
                    try {
                        EventThread.logger.log(Level.SEVERE, "Task threw exception", th);
                        throw th;
                    } catch (Throwable th2) {
                        synchronized (EventThread.class) {
                            EventThread.taskCount--;
                            if (EventThread.taskCount == 0) {
                                EventThread.executor.shutdown();
                                EventThread.executor = null;
                                EventThread.eventThread = null;
                            }
                            throw th2;
                        }
                    }
                }
                synchronized (EventThread.class) {
                    EventThread.taskCount--;
                    if (EventThread.taskCount == 0) {
                        EventThread.executor.shutdown();
                        EventThread.executor = null;
                        EventThread.eventThread = null;
                    }
                }
            }
        });
    }
}
