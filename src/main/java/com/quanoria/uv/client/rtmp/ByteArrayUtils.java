package com.quanoria.uv.client.rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * ZLib compression utility class for {@code ByteArray}s.
 */
public final class ByteArrayUtils {

    /**
     * Compresses a given byte array.
     *
     * @param byteArray byte array
     *
     * @return compressed byte array.
     *
     * @throws Exception when an error occurs during the compression.
     */
    public static ByteArray compress(final ByteArray byteArray) throws Exception {
        // The input length only sizes the initial buffer; the stream grows if the output turns out
        // larger.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteArray.length);
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        final DeflaterOutputStream deflaterStream = new DeflaterOutputStream(outputStream, deflater);
        // Only the offset..offset+length window of the backing array is compressed.
        deflaterStream.write(byteArray.array,byteArray.offset,byteArray.length);
        // Writes the deflater's pending data and the zlib trailer; without this, toByteArray would
        // return an incomplete stream.
        deflaterStream.finish();
        // A Deflater passed in is not ended by the stream.
        deflater.end();

        return new ByteArray(outputStream.toByteArray());
    }

    /**
     * Decompresses a given byte array.
     *
     * @param byteArray compressed byte array
     *
     * @return decompressed byte array.
     *
     * @throws Exception when an error occurs during the decompression.
     */
    public static ByteArray uncompress(final ByteArray byteArray) throws Exception {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2 * byteArray.length);
        final InflaterInputStream inflaterStream = new InflaterInputStream(new ByteArrayInputStream(byteArray));

        final byte[] buffer = new byte[8192];

        // InflaterInputStream reports 1 until the end of the compressed data and 0 after it, so
        // this loop runs to the end; truncated or corrupt input makes read throw instead.
        try {
            while (inflaterStream.available() > 0) {
                final int bytesRead = inflaterStream.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Ends the stream's own Inflater.
            inflaterStream.close();
        }

        return new ByteArray(outputStream.toByteArray());
    }

    private ByteArrayUtils() {
        // this class is not intended to be instantiated
    }
}
