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
     * Performs the RTMP handshake.
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void performHandshake(boolean streamingMode, Map<String, Object> flags) throws IOException;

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
     * Sends the size of the chunks this side sends.
     * 
     * @param chunkSize chunk size in bytes
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendChunkSize(int chunkSize) throws IOException;

    /**
     * @param sequence the number of bytes received so far
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendAcknowledgement(long sequence) throws IOException;

    /**
     * @param message the control message
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendControl(UserControlMessage message) throws IOException;

    /**
     * @param windowSize the bytes after which the peer acknowledges
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendWindowAcknowledgementSize(final int windowSize) throws IOException;
    
    /**
     * @param bandwidth the peer's output bandwidth
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendPeerBandwidth(int bandwidth) throws IOException;

    // in/out streams
    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param data audio data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendAudio(int channel, int streamId, MediaData data) throws IOException;

    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param data video data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendVideo(int channel, int streamId, MediaData data) throws IOException;

    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param data data allocated in byte array
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendData(int channel, int streamId, MediaData data) throws IOException;

    // plain objects
    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param notify a command to be notified
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendNotify(int channel, int streamId, Command notify) throws IOException;

    /**
     * @param so a shared data object
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendSharedObject(SharedObjectMessage so) throws IOException;

    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param invoke a command to be invoked 
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendInvoke(int channel, int streamId, Command invoke) throws IOException;

    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param notify a command to be notified
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendNotifyEncoded(int channel, int streamId, Command notify, ObjectEncoding encoding) throws IOException;

    /**
     * @param so the shared data object
     * 
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendSharedObjectEncoded(SharedObjectMessage so, ObjectEncoding encoding) throws IOException;

    /**
     * @param channel the stream's channel number
     * @param streamId message stream id
     * @param invoke a command to be invoked
     * @throws IOException if an operation fails due to an I/O error
     */
    void sendInvokeEncoded(int channel, int streamId, Command invoke, ObjectEncoding encoding) throws IOException;

    /** 
     * @param size the size of the chunks the peer sends
     */
    void setInChunkSize(final int size);
    
    /**
     * close, setSendBandwidth, removeStream, setPlayBuffer, setInChunkSize and setOutChunkSize declare
     * no IOException. A checked I/O failure therefore cannot reach the caller: implementations
     * must handle it or rethrow it unchecked.
     */
    void close(String reason);

    /**
     * @param size the size of the chunks this side sends
     */
    void setOutChunkSize(int size);

    void setSendBandwidth(int bytesPerSecond);

    void removeStream(int channel);

    void setPlayBuffer(final byte[] data);

    /**
     * Protocol Connection Listener.
     */
    static interface ProtocolListener {

        /**
         * Called with the time before the input is read, then with the time and the bytes read.
         */
        void onReading(long time);
        
        void onBytesRead(long time, long bytes);

        /**
         * Same split as the read callbacks, for the output.
         */
        void onWriting(long time);

        void onBytesWritten(long time, long bytes);

        /**
         * Header fields are public and non-final, so a listener can see or make changes to the
         * instance it receives.
         */
        void onHeader(ChunkWriter.Header header);
        
        /**
         * Each message callback gets the message's timestamp first; the media and command ones
         * also get its message stream id.
         */
        void onChunkSize(int timestamp, int chunkSize);

        void onWindowSize(int streamId, int windowSize);

        void onAcknowledgement(int timestamp, long sequence);
               
        void onControl(int timestamp, UserControlMessage message);

        void onWindowAcknowledgementSize(int timestamp, int windowSize);
        
        void onPeerBandwidth(int timestamp, int bandwidth);

        void onAudio(int timestamp, int streamId, MediaData data);

        void onVideo(int timestamp, int streamId, MediaData data);

        void onData(int timestamp, int streamId, MediaData data);

        /**
         * Data messages and commands come in AMF3 and in AMF0, each to its own callback.
         */
        void onNotify(int timestamp, int streamId, Command notify);
        
        void onSharedObject(int timestamp, SharedObjectMessage message);

        void onInvoke(int timestamp, int streamId, Command invoke);

        void onNotifyAmf0(int timestamp, int streamId, Command notify);
        
        void onSharedObjectAmf0(int timestamp, SharedObjectMessage message);

        void onInvokeAmf0(int timestamp, int streamId, Command invoke);
        
        void onUnknownMessage(int timestamp, int typeId, int streamId, byte[] data, Exception e);
        
        void onInfo(String info);
        void onError(String error, Exception e);
        void onWarning(String warning);
        /**
         * obj is varargs and arrives as an empty array when no extra arguments are given.
         */
        void onDebug(String msg, Object ... obj);

        /**
         * Unlike onError, a failure carries a code; codes of 3 and above are not errors.
         */
        void onFailure(int code, String error, Exception e);
    }

    /**
     * No-op implementation of every callback, so a subclass overrides only what it needs. A method
     * added to ProtocolListener must also get an empty override here, or this class stops
     * compiling.
     */
    public static class ProtocolListenerAdapter implements ProtocolListener {

        @Override
        public void onReading(final long time) {
        }

        @Override
        public void onBytesRead(final long time, final long bytes) {
        }

        @Override
        public void onWriting(final long time) {
        }

        @Override
        public void onBytesWritten(final long time, final long bytes) {
        }
        
        @Override
        public void onHeader(final ChunkWriter.Header header) {
        }

        @Override
        public void onChunkSize(final int timestamp, final int chunkSize) {
        }

        @Override
        public void onWindowSize(final int streamId, final int windowSize) {
        }

        @Override
        public void onAcknowledgement(final int timestamp, final long sequence) {
        }
        
        @Override
        public void onControl(final int timestamp, final UserControlMessage control) {
        }
        
        @Override
        public void onWindowAcknowledgementSize(final int timestamp, final int windowSize) {
        }
        
        @Override
        public void onPeerBandwidth(final int timestamp, final int bandwidth) {
        }
        
        @Override
        public void onAudio(final int timestamp, final int streamId, final MediaData audio) {
        }

        @Override
        public void onVideo(final int timestamp, final int streamId, final MediaData video) {
        }

        @Override 
        public void onData(final int timestamp, final int streamId, final MediaData data) {
        }

        @Override
        public void onNotify(final int timestamp, final int streamId, final Command notify) {
        }
        
        @Override
        public void onSharedObject(final int timestamp, final SharedObjectMessage so) {
        }
        
        @Override
        public void onInvoke(final int timestamp, final int streamId, final Command invoke) {
        }

        @Override
        public void onNotifyAmf0(final int timestamp, final int streamId, final Command notify) {
        }

        @Override
        public void onSharedObjectAmf0(final int timestamp, final SharedObjectMessage so) {
        }

        @Override
        public void onInvokeAmf0(final int timestamp, final int streamId, final Command invoke) {
        }
        
        @Override
        public void onUnknownMessage(final int timestamp, final int typeId, final int streamId, final byte[] data, final Exception e) {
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

        @Override
        public void onFailure(final int code, final String error, final Exception e) {
        }
        
    }

    /**
     * Incoming events are delivered to the listener set here.
     */
    public void setListener(ProtocolListener listener);

}
