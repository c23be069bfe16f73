package rtmp;

/**
 * An abstract tracker for the chunk header and stream window sizes.
 * 
 */
public interface ChunkTracker {

    /**
     * Returns the number of chunks that have been pushed.
     * 
     * @return number of chunks sent
     */
    int getSentCount();

    /**
     * Returns the number of headers recorded with setPreviousHeader.
     * 
     * @return number of recorded previous headers
     */
    int getAckedCount();

    /**
     * Returns the size of the chunk window while sending data to the peer.
     * 
     * @return size of chunk window while sending data to the peer
     */
    int getWindowSize();

    /**
     * Sets the chunk window size for outgoing messages.
     * 
     * @param size
     *            chunk window size
     */
    void setWindowSize(int size);

    /**
     * Returns the size of the chunk window accepted from the peer.
     * 
     * @return peer window size
     */
    int getPeerWindowSize();

    /**
     * Sets the chunk window size for incoming messages.
     * 
     * @param size
     *            chunk window size
     */
    void setPeerWindowSize(int size);

    /**
     * Returns the maximum number of bytes that can currently be sent. This will be based on the tracker's current window
     * settings and the pending message for the stream in question.
     * 
     * @param header
     *            chunk header
     * @return the number of bytes that be sent
     */
    int sendableBytes(ChunkWriter.Header header);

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
