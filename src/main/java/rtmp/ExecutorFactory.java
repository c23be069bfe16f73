/*
 * Supplies executors for the RTMP code. One kind is a dedicated single-thread executor whose
 * thread comes from RtmpClient's factory. The other is a serial view over a shared executor: tasks
 * queue up and are drained by one runnable at a time, so they run in submit order and never
 * overlap.
 */
package rtmp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ExecutorFactory {

    public static ExecutorService newSingleExecutor(final String name) {
        // The thread is created through RtmpClient.newThreadFactory with the given name.
        return Executors.newSingleThreadExecutor(RtmpClient.newThreadFactory(name));
    }

    /**
     * Runs the tasks one at a time, in order, on a shared executor. Shutting the wrapper down
     * leaves the shared executor running.
     */
    public static ExecutorService wrapExecutor(final Executor executor) {
        return new AbstractExecutorService() {
            // queue holds tasks not yet started. running is true while a drain runnable is
            // scheduled or working. All three fields are guarded by the wrapper's own lock.
            private final Queue<Runnable> queue = new ArrayDeque<Runnable>();
            private boolean running = false;
            private boolean shutdown = false;

            public synchronized void execute(final Runnable task) {
                if (shutdown) {
                    throw new RejectedExecutionException("Executor is shut down");
                }
                queue.add(task);
                // Only one drain runnable is handed to the shared executor at a time; that is what
                // keeps the tasks serial.
                if (!running) {
                    running = true;
                    executor.execute(new Runnable() {
                        public void run() {
                            // Runs on the shared executor's thread until poll finds the queue
                            // empty.
                            for (Runnable next = poll(); next != null; next = poll()) {
                                next.run();
                            }
                        }
                    });
                }
            }

            private synchronized Runnable poll() {
                final Runnable next = queue.poll();
                // running is cleared under the same lock that execute holds. A task added right
                // after the queue empties therefore starts a fresh drain instead of waiting with
                // no drain scheduled.
                running = next != null;
                return next;
            }

            public synchronized void shutdown() {
                // Only blocks new submissions; tasks already queued still run.
                shutdown = true;
            }

            public synchronized List<Runnable> shutdownNow() {
                shutdown = true;
                // Hands back the tasks not yet started. A task already running is left to finish.
                final List<Runnable> pending = new ArrayList<Runnable>(queue);
                queue.clear();
                return pending;
            }

            public synchronized boolean isShutdown() {
                return shutdown;
            }

            public synchronized boolean isTerminated() {
                return shutdown && !running;
            }

            public boolean awaitTermination(final long timeout, final TimeUnit unit) {
                return isTerminated();
            }
        };
    }

    private ExecutorFactory() {
    }
}
