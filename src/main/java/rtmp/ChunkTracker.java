package rtmp;

/**
 * An abstract tracker for the chunk headers and the chunk sizes of both directions.
 * 
 */
public interface ChunkTracker {

    /**
     * Returns the number of chunks that have been pushed.
     * 
     * @return number of chunks read
     */
    int getReadCount();

    /**
     * Returns the number of headers recorded with setPreviousHeader.
     * 
     * @return number of recorded previous headers
     */
    int getWrittenCount();

    /**
     * Returns the size of the chunks received from the peer.
     * 
     * @return size of incoming chunks
     */
    int getInChunkSize();

    /**
     * Sets the chunk size for incoming messages.
     * 
     * @param size
     *            chunk size
     */
    void setInChunkSize(int size);

    /**
     * Returns the size of the chunks sent to the peer.
     * 
     * @return size of outgoing chunks
     */
    int getOutChunkSize();

    /**
     * Sets the chunk size for outgoing messages.
     * 
     * @param size
     *            chunk size
     */
    void setOutChunkSize(int size);

    /**
     * Returns the number of body bytes of the incoming chunk. This will be based on the incoming chunk size and the
     * pending message for the stream in question.
     * 
     * @param header
     *            chunk header
     * @return the number of bytes to read
     */
    int readableBytes(ChunkWriter.Header header);

    /**
     * Returns the last chunk header that was stored.
     * 
     * @param streamId
     *            stream id
     * @return last header stored
     */
    ChunkWriter.Header getLastHeader(int streamId);

    /**
     * Returns the chunk header currently being sent on the given stream.
     * 
     * @param streamId
     *            stream id
     * @return current header previously sent
     */
    ChunkWriter.Header getCurrentHeader(int streamId);

    /**
     * Returns the previous chunk header recorded for the given stream.
     * 
     * @param streamId
     *            stream id
     * @return previous header
     */
    ChunkWriter.Header getPreviousHeader(int streamId);

    /**
     * Stores the last performed write header.
     * 
     * @param header
     *            previous chunk header.
     */
    void setLastHeader(ChunkWriter.Header header);

    /**
     * Stores the most recently performed write header.
     * 
     * @param header
     *            current chunk header for write.
     */
    void setCurrentHeader(ChunkWriter.Header header);

    /**
     * Stores the header as the previous one for its stream, reducing its format where the prior header allows.
     * 
     * @param header
     *            chunk header to record.
     */
    void setPreviousHeader(ChunkWriter.Header header);

    /**
     * Records a chunk for its channel. Returns the chunk itself if it holds the whole message, the completed chain once
     * all parts of a message have been pushed, and null otherwise.
     * 
     * @param chunk
     *            to push to output
     * @return a chunk or null
     */
    ChunkWriter pushChunk(ChunkWriter chunk);

    /**
     * Removes a stream state we no longer need.
     * 
     * @param streamId
     *            stream id
     */
    void removeStream(int streamId);
}
