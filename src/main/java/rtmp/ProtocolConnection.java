package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * Protocol-level connection. It connects through {@link ConnectionParams} and sends
 * control messages, media data, commands and shared object messages.
 * Incoming events are delivered to the {@link ProtocolListener} set with
 * {@link #setListener(ProtocolListener)}.
 */
public interface ProtocolConnection {

    /**
     * Connects using the given connection parameters.
     * 
     * @param params the connection parameters
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void connect(ConnectionParams params) throws IOException;

    /**
     * Sends the connect command.
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendConnect(boolean getRtmpsBasedOnRtmp, Map<String, Object> connectParams) throws IOException;

    /**
     * @return host
     */
    String getHost();
    
    /**
     * @return state
     */
    BandwidthMonitor getState();

    /**
     * @return info
     */
    ProtocolLayerInfo getLayerInfo();

    /**
     * Drops the packets queued for the stream.
     *
     * @return the summed timestamps of the dropped packets
     */
    int clearBuffer(int streamId);

    /**
     * @return the summed timestamps of the packets queued for the stream
     */
    int getBufferTime(int streamId);
    
    /**
     * @return the bytes queued for the stream
     */
    int getBufferSize(int streamId);
    
    /**
     * @return the bytes queued for all streams
     */
    int getTotalBufferSize();

    /**
     * Sets the buffer length.
     * 
     * @param bufferLength buffer length in milliseconds
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void setBufferLength(int bufferLength) throws IOException;

    /**
     * @param chunkSize the chunk size
     * @throws IOException if an operation fails due to an I/O error
     */
    void setChunkSize(long chunkSize) throws IOException;

    /**
     * @param message the control message
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendControl(UserControlMessage message) throws IOException;

    /**
     * @param controlValue the ping value
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendPing(final int controlValue) throws IOException;
    
    /**
     * @param bytesReceived number of bytes received
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendAck(int bytesReceived) throws IOException;

    // in/out streams
    /**
     * @param streamId stream identifier
     * @param timestamp the time value with which to set the playhead
     * @param data audio data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendAudio(int streamId, int timestamp, MediaData data) throws IOException;

    /**
     * @param streamId stream identifier
     * @param timestamp the time value with which to set the playhead
     * @param data video data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendVideo(int streamId, int timestamp, MediaData data) throws IOException;

    /**
     * @param streamId stream identifier
     * @param timestamp the time value with which to set the playhead
     * @param data data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendData(int streamId, int timestamp, MediaData data) throws IOException;

    // plain objects
    /**
     * @param streamId stream identifier
     * @param msgStreamId message stream identifier
     * @param notify a command to be notified
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendNotify(int streamId, int msgStreamId, Command notify) throws IOException;

    /**
     * @param so a shared data object
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendSharedObject(SharedObjectMessage so) throws IOException;

    /**
     * @param streamId stream identifier
     * @param msgStreamId message stream identifier
     * @param invoke a command to be invoked 
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendInvoke(int streamId, int msgStreamId, Command invoke) throws IOException;

    /**
     * @param streamId stream identifier
     * @param msgStreamId message stream identifier
     * @param notify a command to be notified
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendNotifyEncoded(int streamId, int msgStreamId, Command notify, ObjectEncoding encoding) throws IOException;

    /**
     * @param so the shared data object
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendSharedObjectEncoded(SharedObjectMessage so, ObjectEncoding encoding) throws IOException;

    /**
     * @param streamId stream identifier
     * @param msgStreamId message stream identifier
     * @param invoke a command to be invoked
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendInvokeEncoded(int streamId, int msgStreamId, Command invoke, ObjectEncoding encoding) throws IOException;

    /** 
     * @param size the window size
     */
    void setWindowSize(final int size);
    
    /**
     * sendRaw, setSendBandwidth, sendAbort, sendBytes, setWindowSize and setPeerBandwidth declare
     * no IOException. A checked I/O failure therefore cannot reach the caller: implementations
     * must handle it or rethrow it unchecked.
     */
    void sendRaw(String data);

    /**
     * @param bandwidthB the peer bandwidth
     */
    void setPeerBandwidth(int bandwidthB);

    void setSendBandwidth(int bytesPerSecond);

    void sendAbort(int streamId);

    void sendBytes(final byte[] data);

    /**
     * Protocol Connection Listener.
     */
    static interface ProtocolListener {

        /**
         * Bytes-read reporting has two forms: a single count, or a running total passed with the
         * current count.
         */
        void onBytesRead(long bytesRead);
        
        void onBytesReadTotal(long total, long current);

        /**
         * Same split as the read callbacks, for bytes written.
         */
        void onBytesWritten(long bytesWritten);

        void onBytesWrittenTotal(long total, long current);

        /**
         * Header fields are public and non-final, so a listener can see or make changes to the
         * instance it receives.
         */
        void onHeader(ChunkWriter.Header header);
        
        void onChunkSize(int streamId, int chunkSize);

        void onWindowSize(int streamId, int windowSize);

        void onPingRequest(int streamId, long time);
               
        void onControl(int streamId, UserControlMessage message);

        /**
         * Unlike the other control callbacks, this one carries no stream id.
         */
        void onPeerBandwidth(int windowSize, int limitType);
        
        /**
         * Carries both the chunk stream id and the message stream id.
         */
        void onStreamBegin(int streamId, int msgStreamId);

        void onAudio(int streamId, int timestamp, MediaData data);

        void onVideo(int streamId, int timestamp, MediaData data);

        void onData(int streamId, int timestamp, MediaData data);

        void onNotify(int streamId, int timestamp, Command notify);
        
        void onSharedObject(int streamId, SharedObjectMessage message);

        void onInvoke(int streamId, int timestamp, Command invoke);

        /**
         * Results arrive separately from incoming invokes, so a listener needs both to see every
         * command.
         */
        void onInvokeResult(int streamId, int timestamp, Command invoke);
        
        void onSharedObjectEvent(int streamId, SharedObjectMessage message);

        void onStatus3(int streamId, int timestamp, Command status);
        
        void onBytes(int background, int streamId, int size, byte[] data, Exception e);
        
        void onInfo(String info);
        void onError(String error, Exception e);
        void onWarning(String warning);
        /**
         * obj is varargs and arrives as an empty array when no extra arguments are given.
         */
        void onDebug(String msg, Object ... obj);

        /**
         * Unlike onError, a failure is tied to a stream id.
         */
        void onFailure(int streamId, String error, Exception e);
    }

    /**
     * No-op implementation of every callback, so a subclass overrides only what it needs. A method
     * added to ProtocolListener must also get an empty override here, or this class stops
     * compiling.
     */
    public static class ProtocolListenerAdapter implements ProtocolListener {

        @Override
        public void onBytesRead(final long bytes) {
        }

        @Override
        public void onBytesReadTotal(final long total, final long current) {
        }

        @Override
        public void onBytesWritten(final long bytes) {
        }

        @Override
        public void onBytesWrittenTotal(final long total, final long current) {
        }
        
        @Override
        public void onHeader(final ChunkWriter.Header header) {
        }

        @Override
        public void onChunkSize(final int streamId, final int chunkSize) {
        }

        @Override
        public void onWindowSize(final int streamId, final int windowSize) {
        }

        @Override
        public void onPingRequest(final int streamId, final long timestamp) {
        }
        
        @Override
        public void onControl(final int streamId, final UserControlMessage control) {
        }
        
        @Override
        public void onPeerBandwidth(final int windowSize, final int limitType) {
        }
        
        @Override
        public void onStreamBegin(final int streamId, final int msgStreamId) {
        }
        
        @Override
        public void onAudio(final int streamId, final int timestamp, final MediaData audio) {
        }

        @Override
        public void onVideo(final int streamId, final int timestamp, final MediaData video) {
        }

        @Override 
        public void onData(final int streamId, final int timestamp, final MediaData data) {
        }

        @Override
        public void onNotify(final int streamId, final int timestamp, final Command notify) {
        }
        
        @Override
        public void onSharedObject(final int streamId, final SharedObjectMessage so) {
        }
        
        @Override
        public void onInvoke(final int streamId, final int timestamp, final Command invoke) {
        }

        @Override
        public void onInvokeResult(final int streamId, final int timestamp, final Command result) {
        }

        @Override
        public void onSharedObjectEvent(final int streamId, final SharedObjectMessage so) {
        }

        @Override
        public void onStatus3(final int streamId, final int timestamp, final Command status) {
        }
        
        @Override
        public void onBytes(final int background, final int streamId, final int size, final byte[] data, final Exception e) {
        }

        @Override
        public void onInfo(final String info) {
        }

        @Override
        public void onError(final String error, final Exception e) {
        }
        
        @Override
        public void onWarning(final String warning) {
        }
           
        @Override
        public void onDebug(final String msg, final Object ... obj) {
        }

        /**
         * The first parameter is named code here but streamId in the interface. Arguments bind by
         * position, so it receives the same value.
         */
        @Override
        public void onFailure(final int code, final String error, final Exception e) {
        }
        
    }

    /**
     * Incoming events are delivered to the listener set here.
     */
    public void setListener(ProtocolListener listener);

}
