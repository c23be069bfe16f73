/*
 * Counts bytes in each direction and tells a listener each time a running total crosses a window
 * boundary. Two Counter objects, one inbound and one outbound, keep separate totals for raw bytes
 * and acknowledged bytes, each with its own next threshold. The nested stream wrappers feed these
 * counters: the Counting streams add to both totals, and the AckCounting streams add only to the
 * acknowledged total. Listener calls run on whichever thread does the IO, and the counters take no
 * lock.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bandwidth counter with support of listeners.
 *
 */
public class BandwidthCounter implements BandwidthMonitor {

    /**
     * Counter to easier track both incoming and outgoing bytes counts
     */
    final class Counter {

        /** acknowledgement window size */
        private long windowSize;
        /** counted bytes */
        private long byteCount;
        /** acknowledged bytes */
        private long ackCount;
        /**
         * This is the cumulative total at which the next onAckSent fires; it starts at one window
         * and rises by one window per firing.
         */
        private long nextByteThreshold;
        private long nextAckThreshold;
        /**
         * Passed to the listener as the direction flag; it is true for the inbound counter.
         */
        private final boolean inbound;

        /**
         * Constructs basic counter.
         *
         * @param in
         *            direction
         * @param windowSize
         *            window size
         */
        public Counter(boolean in, long windowSize) {
            this.inbound = in;
            this.windowSize = windowSize;
            this.nextByteThreshold = this.windowSize;
            this.nextAckThreshold = this.windowSize;
        }

        /**
         * Acknowledges number of processed bytes.
         *
         * @param bytes
         *            number of processed bytes
         */
        public void countAck(final long bytes) {
            ackCount += bytes;
            // The threshold moves by one window per call, even when the total jumps past several
            // windows. With a 131072 window, adding 300000 fires once and sets the threshold to
            // 262144, so the next call of any size fires again and moves it to 393216.
            if (ackCount < nextAckThreshold) {
                return;
            }
            nextAckThreshold += windowSize;
            // This listener is the field of the BandwidthCounter that created this Counter, not of
            // any copy that shares it.
            listener.onAckReceived(inbound, ackCount);
        }

        /**
         * Counts bytes and informs the listener each time a window is filled.
         *
         * @param bytes
         *            bytes count
         */
        public void countBytes(final long bytes) {
            byteCount += bytes;
            if (byteCount < nextByteThreshold) {
                return;
            }
            // A window change made through setWindowSize applies from here on; the threshold
            // already pending keeps the old spacing.
            nextByteThreshold += windowSize;
            // listener to inform
            listener.onAckSent(inbound, byteCount);
        }
    }

    public final class CountingInputStream extends InputStream {

        private final InputStream stream;

        public CountingInputStream(final InputStream stream) {
            super();
            this.stream = stream;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        @Override
        public int read() throws IOException {
            final int b = this.stream.read();
            // The end of the stream (-1) counts nothing.
            if (b >= 0) {
                recordRead(1L);
                recordReadAck(1L);
            }
            return b;
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            final int n = stream.read(bytes, off, len);
            // A read that returns 0 or -1 records nothing; only positive counts reach both totals.
            if (n > 0) {
                recordRead(n);
                recordReadAck(n);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long m = this.stream.skip(n);
            // The skip result is recorded as given, so a zero skip adds nothing but still runs the
            // threshold check.
            recordRead(m);
            recordReadAck(m);
            return m;
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }
    }

    public final class CountingOutputStream extends OutputStream {

        private final OutputStream stream;

        public CountingOutputStream(final OutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void write(int b) throws IOException {
            this.stream.write(b);
            // The byte is counted only after the underlying write returns; if that write throws,
            // nothing is counted.
            recordWritten(1L);
            recordWriteAck(1L);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            this.stream.write(bytes, off, len);
            // The full len is counted because OutputStream.write either writes all of it or
            // throws.
            recordWritten(len);
            recordWriteAck(len);
        }

        @Override
        public void flush() throws IOException {
            this.stream.flush();
        }

        public void close() throws IOException {
            this.stream.close();
        }
    }

    /**
     * Feeds only the acknowledged inbound total, so reads through this wrapper leave getBytesIn
     * unchanged.
     */
    public final class AckCountingInputStream extends InputStream {

        private final InputStream stream;

        public AckCountingInputStream(final InputStream stream) {
            super();
            this.stream = stream;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        @Override
        public int read() throws IOException {
            final int b = this.stream.read();
            if (b >= 0) {
                recordReadAck(1L);
            }
            return b;
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            final int n = stream.read(bytes, off, len);
            if (n > 0) {
                recordReadAck(n);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long m = this.stream.skip(n);
            recordReadAck(m);
            return m;
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }
    }

    /**
     * Feeds only the acknowledged outbound total, so writes through this wrapper do not advance
     * getBytesOut.
     */
    public final class AckCountingOutputStream extends OutputStream {

        private final OutputStream stream;

        public AckCountingOutputStream(final OutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void write(int b) throws IOException {
            this.stream.write(b);
            recordWriteAck(1L);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            this.stream.write(bytes, off, len);
            recordWriteAck(len);
        }

        @Override
        public void flush() throws IOException {
            this.stream.flush();
        }

        public void close() throws IOException {
            this.stream.close();
        }
    }

    /**
     * Ignores both events; it is used whenever no listener is set, so Counter can always call its
     * listener without a null check.
     */
    static class NoOpBandwidthListener implements BandwidthListener {

        public NoOpBandwidthListener() {
            super();
        }

        public void onAckSent(boolean ack, long byteCount) {
            // nothing
        }

        public void onAckReceived(boolean ack, long byteCount) {
            // nothing
        }
    }

    /** no-op listener instance to avoid <tt>null</tt> instances */
    private static final BandwidthListener NO_OP_LISTENER = new NoOpBandwidthListener();

    /**
     * These counters are shared by the copy constructor, so all copies report the same totals.
     */
    private final Counter inCounter;
    private final Counter outCounter;
    /** user listener for changes */
    private BandwidthListener listener = NO_OP_LISTENER;

    /**
     * Constructs monitor with both send and receive direction acknowledgement
     * windows.
     */
    public BandwidthCounter() {
        // Both windows default to 131072 bytes.
        this(131072, 131072);
    }

    /**
     * Constructs monitor.
     *
     * @param inSize
     *            incoming window size
     * @param outSize
     *            outgoing window size
     */
    public BandwidthCounter(int inSize, int outSize) {
        this.inCounter = new Counter(true, inSize);
        this.outCounter = new Counter(false, outSize);
    }

    /**
     * Creates copy of bandwidth monitor sharing its counters.
     * 
     * @param src source monitor
     */
    public BandwidthCounter(BandwidthCounter src) {
        // The copy has its own listener field, which starts as the no-op. Window events from the
        // shared counters still go to the source monitor's listener, because Counter reads the
        // field of its enclosing instance.
        super();
        this.inCounter = src.inCounter;
        this.outCounter = src.outCounter;
    }

    public void setListener(BandwidthListener listener) {
        // A null listener is replaced by the no-op, so countBytes and countAck can always call it.
        this.listener = listener == null ? NO_OP_LISTENER : listener;
    }

    /**
     * true selects the inbound counter and false the outbound one.
     */
    public void setWindowSize(final boolean ack, final long size) {
        (ack ? this.inCounter : this.outCounter).windowSize = size;
    }

    public long getBytesIn() {
        return inCounter.byteCount;
    }

    public long getBytesOut() {
        return outCounter.byteCount;
    }

    public final long getInAcknowledged() {
        return inCounter.ackCount;
    }

    public final long getOutAcknowledged() {
        return outCounter.ackCount;
    }

    /**
     * Records incoming bytes.
     *
     * @param bytes
     *            number of received bytes
     */
    public void recordRead(long bytes) {
        inCounter.countBytes(bytes);
    }

    /**
     * Records outgoing bytes.
     *
     * @param bytes
     *            number of bytes delivered
     */
    public void recordWritten(long bytes) {
        outCounter.countBytes(bytes);
    }

    /**
     * Acknowledged totals drive onAckReceived, while raw totals drive onAckSent.
     */
    public void recordReadAck(long bytes) {
        inCounter.countAck(bytes);
    }

    public void recordWriteAck(long bytes) {
        outCounter.countAck(bytes);
    }

    public void reset() {
        // Only the listener is dropped; the byte totals, acknowledged totals and thresholds are
        // kept.
        setListener(null);
    }
}
