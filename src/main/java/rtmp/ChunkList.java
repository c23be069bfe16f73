package rtmp;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable list of chunks. This list does not allow for removing elements, nor for random insertion.
 * 
 */
public final class ChunkList extends AbstractList {

    /** Backing array of chunks. */
    private ChunkWriter[] chunks;

    /** Number of elements in the list. */
    private int count;

    /**
     * Constructor
     */
    public ChunkList() {
        this(16);
    }

    /**
     * Constructor
     * 
     * @param size
     *            list size
     */
    public ChunkList(int size) {
        chunks = new ChunkWriter[size];
        count = 0;
    }

    /** Appends a chunk, doubling the backing array when full. */
    public boolean addChunk(ChunkWriter chunk) {
        // When the array is full, capacity doubles, e.g. 16, then 32, then 64, and the old entries
        // are copied across.
        if (count >= chunks.length) {
            ChunkWriter[] holding = new ChunkWriter[2 * chunks.length];
            System.arraycopy(chunks, 0, holding, 0, chunks.length);
            chunks = holding;
        }
        chunks[count++] = chunk;
        return true;
    }

    @Override
    public void clear() {
        // Only the count is reset. Capacity is kept, and old references stay in the array until
        // they are overwritten.
        count = 0;
    }

    /** Returns the chunk at the given index. */
    public ChunkWriter getChunk(int index) {
        // The backing array is read without checking count, so callers must keep the index below
        // size().
        return chunks[index];
    }

    /** {@inheritDoc} */
    public Iterator<ChunkWriter> iterator() {
        return new ChunkIterator();
    }

    /** {@inheritDoc} */
    public int size() {
        return count;
    }

    @Override
    public Object get(int n) {
        return getChunk(n);
    }

    @Override
    public boolean add(Object chunk) {
        return addChunk((ChunkWriter) chunk);
    }

    /** Class that provides an iterator for the list. */
    final class ChunkIterator implements Iterator {

        /** Current index */
        private int index = 0;

        /** Default constructor */
        public ChunkIterator() {
        }

        /** {@inheritDoc} */
        public boolean hasNext() {
            // count is read on each call, so chunks added during iteration are also visited.
            return (index < count);
        }

        /** Returns the next chunk. */
        public ChunkWriter nextChunk() {
            if (index < count) {
                return chunks[index++];
            }
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Object next() {
            return nextChunk();
        }

    }

}
