package rtmp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sent as a result of a protocol control message.
 */
public final class ControlChunk extends ChunkWriter {

	/** The message being written into the chunk. */
	public final UserControlMessage message;

	/**
	 * Constructor
	 * 
	 * @param header
	 *            the header
	 * @param controlMessage
	 *            data
	 */
	public ControlChunk(Header header, UserControlMessage controlMessage) {
		super(header);
		message = controlMessage;
		// The header length is taken from the computed size, which depends on the event type and
		// on which values are -1.
		this.header.length = getChunkSize();
	}

	/** {@inheritDoc} */
	@Override
	public int getChunkSize() {
		switch (message.eventType) {
			case UserControlMessage.SWF_VERIFICATION_REQUEST:
				return 3;
			case UserControlMessage.SWF_VERIFICATION_RESPONSE:
				Object payload = message.data;
				// A response is 2 bytes plus the data length, e.g. 32 data bytes give 34.
				return payload == null ? 2 : 2 + ((byte[]) payload).length;
			default:
				// Other events take 2 bytes for the type plus 4 per set value, e.g. value1 and
				// value2 give 2 + 4 + 4 = 10.
				return message.value3 != -1 ? 14 : (message.value2 != -1 ? 10 : 6);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int write(OutputStream out, int pos, int len) throws IOException {
		AmfCodec.writeUserControl(out, message);
		return getChunkSize();
	}

}
