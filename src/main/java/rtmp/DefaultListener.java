package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * A no-op implementation.
 */
public class DefaultListener implements ProtocolConnection {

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

	@Override
	public void connect(ConnectionParams connInfo) throws IOException {
	}

	@Override
	public void sendConnect(boolean enrichParams, Map<String, Object> params) throws IOException {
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

	@Override
	public void setBufferLength(int bufferLength) throws IOException {
	}

	@Override
	public void setChunkSize(long chunkSize) throws IOException {
	}

	@Override
	public void sendControl(UserControlMessage message) throws IOException {
	}

	@Override
	public void sendPing(int timestamp) throws IOException {
	}

	@Override
	public void sendAck(int unackBytes) throws IOException {
	}

	@Override
	public void sendAudio(int streamId, int timestamp, MediaData streamData) throws IOException {
	}

	@Override
	public void sendVideo(int streamId, int timestamp, MediaData streamData) throws IOException {
	}

	@Override
	public void sendData(int streamId, int timestamp, MediaData streamData) throws IOException {
	}

	@Override
	public void sendInvoke(int streamId, int timestamp, Command command) throws IOException {
	}

	@Override
	public void sendNotify(int streamId, int timestamp, Command command) throws IOException {
	}

	@Override
	public void sendSharedObject(SharedObjectMessage message) throws IOException {
	}

	@Override
	public void sendNotifyEncoded(int streamId, int timestamp, Command command, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void sendSharedObjectEncoded(SharedObjectMessage message, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void sendInvokeEncoded(int streamId, int timestamp, Command command, ObjectEncoding encoding) throws IOException {
	}

	@Override
	public void setWindowSize(int windowSize) {
	}

	@Override
	public void sendRaw(String bogusRawMessage) {
	}

	@Override
	public void setPeerBandwidth(int peerBandwidth) {
	}

	@Override
	public void setSendBandwidth(int bytesPerSecond) {
	}

	@Override
	public void sendAbort(int channelId) {
	}

	@Override
	public void sendBytes(byte[] bytes) {
	}

}
