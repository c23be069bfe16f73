package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This corresponds to a RTMP message that is larger than the size of the current chunk window. These big messages are
 * broken up into logical chunks referred to as chained chunks.
 * 
 */
public final class ChainedChunk extends ChunkWriter {

    /** A list of chunks in the chain. */
    private ChunkWriter[] chunks = null;

    /** Number of chunks in the list. */
    private int chunkCount = 0;

    /** Sum total of all chunk sizes. */
    private int totalSize = 0;

    /**
     * Constructor
     * 
     * @param header
     *            chunk header
     * @param size
     *            chain size
     */
    public ChainedChunk(Header header, int size) {
        super(header);
        // size is a fixed capacity. appendChunk never grows the array, so no more than size parts
        // can be appended.
        chunks = new ChunkWriter[size];
        totalSize = 0;
    }

    /** Appends a chunk to the chain. */
    public void appendChunk(ChunkWriter chunk) {
        chunks[chunkCount++] = chunk;
        // totalSize is the running sum that the tracker compares with the header length to decide
        // completion.
        totalSize += chunk.getChunkSize();
    }

    /** {@inheritDoc} */
    @Override
    public int getChunkSize() {
        return totalSize;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() throws IOException {
        return new ChainInputStream(getChunkSize());
    }

    /** {@inheritDoc} */
    @Override
    public int write(OutputStream out, int pos, int len) throws IOException {
        int result = 0;
        // Parts are written whole from their start, in order, and writing stops at the first empty
        // slot or after len bytes. pos is not used. E.g. parts of 128 and 72 with len 150 write
        // 128, then 22.
        for (ChunkWriter chunk : chunks) {
            if (chunk != null) {
                final int numcopy = Math.min(chunk.getChunkSize(), len - result);
                if (numcopy <= 0) {
                    break;
                }
                result += chunk.write(out, 0, numcopy);
            } else {
                break;
            }
        }
        return result;
    }    

    /** Class that allows chunks to be treated like a chained input stream. */
    final class ChainInputStream extends InputStream {

        /** Input stream for a chunk being read. */
        private InputStream current = null;

        /** Index into the chunk array. */
        private int index = 0;

        /** Number of unprocessed bytes remaining in this chained input stream. */
        private int remaining = 0;

        /**
         * Constructs the wrapper.
         * 
         * @param numRemaining
         *            number of bytes remaining in the chain
         */
        public ChainInputStream(int numRemaining) {
            remaining = numRemaining;
        }

        /** {@inheritDoc} */
        @Override
        public int available() throws IOException {
            return remaining;
        }

        /** {@inheritDoc} */
        @Override
        public int read() throws IOException {
            if (remaining == 0) {
                return -1;
            }
            // When the current part is used up, the next part's stream is opened and the read is
            // retried.
            if (current == null || current.available() == 0) {
                current = chunks[index++].getInputStream();
            } else {
                final int val = current.read();
                --remaining;
                return val;
            }
            return read();
        }

        /** {@inheritDoc} */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Returns -1 once the chain is exhausted.
            if (remaining == 0) {
                return -1;
            }
            int amountLast;
            // Reads are capped by remaining, so nothing past getChunkSize is consumed.
            int available = Math.min(remaining, len);
            int totalRead = 0;
            while (available > 0) {
                if (current == null || current.available() == 0) {
                    current = chunks[index++].getInputStream();
                }
                amountLast = current.read(b, off, available);
                totalRead += amountLast;
                off += amountLast;
                remaining -= amountLast;
                available -= amountLast;
                // Once the last part has been opened, the loop ends even if fewer bytes than
                // requested were read.
                if (index >= chunks.length) {
                    break;
                }
            }
            return totalRead;
        }

        /** {@inheritDoc} */
        @Override
        public long skip(long n) throws IOException {
            if (n <= 0) {
                return 0;
            }
            if (remaining == 0) {
                return 0;
            }
            long amountSkipped = 0;
            while (amountSkipped < n) {
                if (current == null || current.available() == 0) {
                    current = chunks[index++].getInputStream();
                }
                long left = n - amountSkipped;
                long avail = Math.min(remaining, left);
                amountSkipped += current.skip(avail);
                if (index >= chunkCount) {
                    break;
                }
            }
            // remaining drops by the total actually skipped, once, after the loop.
            remaining -= amountSkipped;
            return amountSkipped;
        }

    }

}
