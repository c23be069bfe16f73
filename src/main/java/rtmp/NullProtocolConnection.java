/*
 * Implements ProtocolConnection with no behaviour at all. No socket is opened, no state is kept
 * between calls, and nothing is ever passed to a listener. Since every method is empty or returns
 * a constant, one instance behaves like any other. The class is not final, so a subclass may
 * override single methods.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * A no-op implementation.
 */
public class NullProtocolConnection implements ProtocolConnection {

	/**
	 * One shared ProtocolListenerAdapter serves as the listener for every caller.
	 */
	public static final ProtocolListener NO_OP_HANDLER = new ProtocolListenerAdapter();

	/**
	 * Every method here ignores its arguments and returns at once. None of them throws, even where
	 * the signature declares IOException.
	 */
	@Override
	public void setListener(ProtocolListener listener) {
	}

	/**
	 * Opens nothing, and later send calls still return normally without a connect.
	 */
	@Override
	public void connect(ConnectionParams connInfo) throws IOException {
	}

	/**
	 * The flags map is neither read nor changed.
	 */
	@Override
	public void performHandshake(boolean streamingMode, Map<String, Object> flags) throws IOException {
	}

	/**
	 * Object queries return null, so callers must cope with a null host, state and layer info.
	 */
	@Override
	public String getHost() {
		return null;
	}

	@Override
	public BandwidthMonitor getState() {
		return null;
	}

	@Override
	public ProtocolLayerInfo getLayerInfo() {
		return null;
	}

	/**
	 * Buffer queries all return 0 whatever the argument.
	 */
	@Override
	public int clearBuffer(int streamId) {
		return 0;
	}

	@Override
	public int getBufferTime(int streamId) {
		return 0;
	}

	@Override
	public int getBufferSize(int streamId) {
		return 0;
	}

	@Override
	public int getTotalBufferSize() {
		return 0;
	}

	/**
	 * Protocol control messages are dropped, so no peer ever receives a chunk size or
	 * acknowledgement.
	 */
	@Override
	public void sendChunkSize(int chunkSize) throws IOException {
	}

	@Override
	public void sendAcknowledgement(long sequence) throws IOException {
	}

	@Override
	public void sendControl(UserControlMessage message) throws IOException {
	}

	@Override
	public void sendWindowAcknowledgementSize(int windowSize) throws IOException {
	}

	@Override
	public void sendPeerBandwidth(int bandwidth) throws IOException {
	}

	/**
	 * The MediaData is not read, so its contents and position are left as given.
	 */
	@Override
	public void sendAudio(int channel, int streamId, MediaData streamData) throws IOException {
	}

	@Override
	public void sendVideo(int channel, int streamId, MediaData streamData) throws IOException {
	}

	@Override
	public void sendData(int channel, int streamId, MediaData streamData) throws IOException {
	}

	@Override
	public void sendInvoke(int channel, int streamId, Command command) throws IOException {
	}

	@Override
	public void sendNotify(int channel, int streamId, Command command) throws IOException {
	}

	@Override
	public void sendSharedObject(SharedObjectMessage message) throws IOException {
	}

	@Override
	public void sendNotifyEncoded(int channel, int streamId, Command command, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void sendSharedObjectEncoded(SharedObjectMessage message, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void sendInvokeEncoded(int channel, int streamId, Command command, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void setInChunkSize(int size) {
	}

	/**
	 * Closing changes nothing: later sends still return normally.
	 */
	@Override
	public void close(String reason) {
	}

	@Override
	public void setOutChunkSize(int size) {
	}

	@Override
	public void setSendBandwidth(int bytesPerSecond) {
	}

	/**
	 * No stream registry is kept, so an unknown channel needs no special handling.
	 */
	@Override
	public void removeStream(int channel) {
	}

	@Override
	public void setPlayBuffer(byte[] bytes) {
	}

}
