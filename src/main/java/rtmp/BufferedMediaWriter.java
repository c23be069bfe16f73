package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;

/**
 * Contains a buffer which will be used to write out media data. Media packets
 * are written one after another into the buffer; when the next packet does not
 * fit behind the ones already written, writing restarts at the beginning of the
 * buffer.
 */
public final class BufferedMediaWriter {

	/** The byte array into which media packets are accumulated. */
	private byte[] buffer = null;

	/** The stream used to write into the buffer. */
	private ByteArrayOutputStream bufferStream = null;

	/**
	 * Constructor.
	 *
	 * @param buffer
	 *            accumulation buffer
	 */
	public BufferedMediaWriter(byte[] buffer) {
		this.buffer = buffer;
		// A null buffer leaves bufferStream null, so writeMedia needs a writer built with a
		// non-null buffer.
		this.bufferStream = buffer == null ? null : new ByteArrayOutputStream(buffer);
	}

	/**
	 * Write out the data to the buffer. If the data will not fit behind what
	 * was already written, it is written from the start of the buffer.
	 *
	 * @param data
	 * @return the buffered data object is returned
	 * @throws IOException
	 */
	public MediaData writeMedia(MediaData data) throws IOException {
		final int size = data.size();
		final int written = bufferStream.getWritten();
		// Uses >=, so a packet that would end exactly at the buffer end also restarts at 0. A
		// restart overwrites bytes behind earlier returned views, so those must be used before
		// then.
		if (written + size >= buffer.length) {
			// restart writing at the beginning of the buffer
			bufferStream = new ByteArrayOutputStream(buffer);
			data.write(bufferStream, 0, size);
			return new MediaDataByteArray(data.rtime, data.timestamp, new ByteArray(buffer, 0, size));
		}
		data.write(bufferStream, 0, size);
		// The returned data is a view on the shared buffer at the old write position, e.g. written
		// 100, size 40 covers bytes 100 to 139.
		return new MediaDataByteArray(data.rtime, data.timestamp, new ByteArray(buffer, written, size));
	}
}
