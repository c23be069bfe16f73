/*
 * Thread helpers: a factory for named daemon threads and a sleep that keeps interrupts.
 */
package rtmp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {

    /**
     * Daemon threads named "client-type-n", so an open connection never keeps the JVM alive.
     */
    public static ThreadFactory newFactory(final String clientName, final String type) {
        // Each factory has its own counter, so numbering starts at 1 per factory: newFactory("c",
        // "io") yields "c-io-1", then "c-io-2".
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r, clientName + "-" + type + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Sleeps; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            // Restoring the interrupt flag lets callers further up still see the interrupt after
            // sleep returns.
            Thread.currentThread().interrupt();
        }
    }

    private Threads() {
    }
}
