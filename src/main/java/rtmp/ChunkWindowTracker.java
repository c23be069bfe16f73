package rtmp;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracker that keeps track of the chunk headers and of the number of read and written chunks.
 */
public final class ChunkWindowTracker implements ChunkTracker {

    /** The size of incoming chunks. */
    private int inChunkSize = 128;

    /** The size of outgoing chunks. */
    private int outChunkSize = 128;

    /** Keeps track of the stream state for the first few streams. */
    private StreamState[] streamStates = new StreamState[6];

    /** Additional stream states beyond the simple window. */
    private Map<Integer, StreamState> overflowStates = null;

    /**
     * Tracks how many chunks have been pushed.
     */
    private int readCount = 0;

    /**
     * Tracks how many previous headers have been recorded.
     */
    private int writtenCount = 0;

    /**
     * Constructor
     */
    public ChunkWindowTracker() {
        // Ids 0 to 5 get fixed states created here; larger ids get states in overflowStates on
        // first use.
        for (int k = 0; k < streamStates.length; ++k) {
            streamStates[k] = new StreamState(k);
        }
    }

    @Override
    public int getReadCount() {
        return readCount;
    }

    @Override
    public int getWrittenCount() {
        return writtenCount;
    }

    @Override
    public int getInChunkSize() {
        return inChunkSize;
    }

    @Override
    public void setInChunkSize(int size) {
        inChunkSize = size;
    }

    @Override
    public int getOutChunkSize() {
        return outChunkSize;
    }

    @Override
    public void setOutChunkSize(int size) {
        outChunkSize = size;
    }

    @Override
    public int readableBytes(ChunkWriter.Header header) {
        final StreamState stream = getStreamState(header.channelId);
        // With a chain pending, only the bytes still missing count, e.g. length 300, 128 chained,
        // chunk size 128 gives 128; with 250 chained it gives 50.
        if (stream.pendingMessage == null) {
            return AmfCodec.firstChunkLength(header, inChunkSize);
        } else {
            // returns the lesser of the bytes still missing from the message and the incoming chunk size
            return Math.min(header.length - stream.pendingMessage.getChunkSize(), inChunkSize);
        }
    }

    @Override
    public ChunkWriter.Header getLastHeader(int channelId) {
        final StreamState stream = getStreamState(channelId);
        return stream.lastHeader;
    }

    @Override
    public ChunkWriter.Header getCurrentHeader(int channelId) {
        final StreamState stream = getStreamState(channelId);
        return stream.currentHeader;
    }

    @Override
    public ChunkWriter.Header getPreviousHeader(int channelId) {
        final StreamState stream = getStreamState(channelId);
        return stream.previousHeader;
    }

    @Override
    public void setLastHeader(ChunkWriter.Header header) {
        final StreamState stream = getStreamState(header.channelId);
        stream.lastHeader = header;
    }

    @Override
    public void setCurrentHeader(ChunkWriter.Header header) {
        final StreamState stream = getStreamState(header.channelId);
        stream.currentHeader = header;
    }

    @Override
    public void setPreviousHeader(ChunkWriter.Header header) {
        final StreamState stream = getStreamState(header.channelId);
        // Locking the stream state makes reading previousHeader, reducing the format and storing
        // the new header one step per channel.
        synchronized (stream) {
            final ChunkWriter.Header previousHeader = stream.previousHeader;
            // The format is only reduced when the previous header has the same stream id. 3 means
            // length, type and timestamp repeat; 2 means only the timestamp differs; 1 means the
            // length or type differs.
            if (previousHeader != null && previousHeader.streamId == header.streamId) {
                // here we attempt to reduce the format of the chunk based on information
                // contained in the previous chunk header
                if (previousHeader.length == header.length && previousHeader.typeId == header.typeId) {
                    if (previousHeader.timestamp == header.timestamp) {
                        header.format = 3;
                    } else {
                        header.format = 2;
                    }
                } else {
                    header.format = 1;
                }
            }
            stream.previousHeader = header;
            ++writtenCount;
        }
    }

    @Override
    public ChunkWriter pushChunk(ChunkWriter chunk) {
        // when a chunk is pushed, it is added to a chain for its channel id;
        // a pending chain is created if none exists yet
        readCount++;
        final StreamState stream = getStreamState(chunk.header.channelId);
        stream.currentHeader = chunk.header;
        // A chunk that already holds the full message length is returned as it is, and any pending
        // chain is left untouched.
        if (chunk.getChunkSize() == chunk.header.length) {
            // the chunk already holds the whole message
            return chunk;
        }

        if (stream.pendingMessage == null) {
            // Chain capacity is length / inChunkSize + 1, e.g. 300 / 128 + 1 = 3 parts. The size
            // is read only here, so the parts pushed for this message must fit that count.
            stream.pendingMessage = new ChainedChunk(chunk.header, chunk.header.length / inChunkSize + 1);
        }
        stream.pendingMessage.appendChunk(chunk);
        // The chain is handed back and the slot cleared only when its size equals the header
        // length exactly.
        if (stream.pendingMessage.getChunkSize() == stream.pendingMessage.header.length) {
            final ChainedChunk message = stream.pendingMessage;
            stream.pendingMessage = null;
            return message;
        }

        return null;
    }

    @Override
    public void removeStream(int streamId) {
        // Only overflow states are dropped. The fixed states for ids 0 to 5 live as long as the
        // tracker. The id uses the same keys as getStreamState.
        if (overflowStates != null) {
            overflowStates.remove(streamId);
        }
    }

    /**
     * Returns the state object for the streamId. If no stream state exists for the id, a new one is created by default.
     * 
     * @param streamId
     * @return stream state
     */
    private StreamState getStreamState(int streamId) {
        // Ids below 6 index the fixed array. Other ids are created once and then stored, so
        // repeated lookups return the same state object.
        if (streamId < streamStates.length) {
            return streamStates[streamId];
        }
        if (overflowStates == null) {
            // The map is only allocated when an id of 6 or more first appears.
            overflowStates = new HashMap<Integer, StreamState>(32);
        }
        StreamState stream = overflowStates.get(streamId);
        if (stream != null) {
            return stream;
        }
        stream = new StreamState(streamId);
        overflowStates.put(streamId, stream);
        return stream;
    }

    /**
     * The state associated with a given chunk stream id.
     */
    public static class StreamState {

        /** The corresponding chunk stream id for these states. */
        public final int streamId;

        /** A pending chunk chain that will be used to reduce the number of chunk headers. */
        public ChainedChunk pendingMessage = null;

        /** The last header stored for this chunk stream. */
        public ChunkWriter.Header lastHeader = null;

        /** The current header being written out for this chunk stream. */
        public ChunkWriter.Header currentHeader = null;

        /** The previous header recorded for this chunk stream. */
        public ChunkWriter.Header previousHeader = null;

        /**
         * Constructs a stream state.
         *
         * @param streamId
         *            chunk stream id
         */
        public StreamState(int streamId) {
            this.streamId = streamId;
        }

        /**
         * equals is not overridden, so two states compare by identity even though their hash is
         * just the id.
         */
        @Override
        public int hashCode() {
            return streamId;
        }
    }
}
