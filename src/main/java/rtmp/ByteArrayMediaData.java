/*
 * Holds one audio or video payload as an ordered list of byte slices, plus a tag byte that
 * defaults to the first payload byte. size adds up the slice lengths, and read streams the slices
 * in order. write copies any byte range of the joined payload to an output stream, slice by slice,
 * without first copying the slices into one array.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteArrayMediaData extends MediaData
{
	private static final long serialVersionUID = 1L;

	public final int tag; // the FLV audio or video tag header byte
    public final ByteArray[] chunks;

    public ByteArrayMediaData(final int rtime, final ByteArray[] chunks)
    {
        this(rtime, -1, chunks);
    }

    public ByteArrayMediaData(final int rtime, final long timestamp, final ByteArray[] chunks)
    {
        // The tag is taken from the first byte of the first slice, so chunks needs at least one
        // slice that is not empty.
        this(rtime, timestamp, chunks[0].array[chunks[0].offset] & 0xFF, chunks);
    }

    public ByteArrayMediaData(final int rtime, final long timestamp, final int tag, final ByteArray[] chunks)
    {
        super(rtime, timestamp);
        this.tag = tag;
        this.chunks = chunks;
    }

    public int size()
    {
        return (int)ByteUtils.totalLength(chunks);
    }

    public int tag()
    {
        return tag;
    }

    public InputStream read() throws IOException
    {
        return new ChunkedDataInput(chunks);
    }

    public int write(final OutputStream stream, final int offset, final int len) throws IOException
    {
        // The position in the joined payload reached before the current slice.
        int gOffset = 0; // Global offset
        int total = 0;

        for (final ByteArray chunk : chunks)
        {
            if (gOffset < offset)
            {
                final int newGOffset = gOffset + chunk.length;
                // The number of bytes of this slice at or after offset. Zero or less means the
                // whole slice lies before the range. Example: slices of 10 and 10 with offset 15
                // give -5 for the first, which is skipped, and 5 for the second, so writing starts
                // at its byte 5.
                final int localLen = newGOffset - offset;

                if (localLen <= 0)
                {
                    gOffset = newGOffset;
                    continue;
                }

                final int writeLen = Math.min(localLen, len - total);
                stream.write(chunk.array, chunk.offset + offset - gOffset, writeLen);
                // Once the start of the range is reached, gOffset is pinned to offset. Later
                // slices then take the else branch and are written from their first byte.
                gOffset = offset;
                total += writeLen;

                if (total == len)
                {
                    break;
                }
            }
            else
            {
                // Each later slice is cut short so that no more than len bytes are written in
                // total.
                final int nextLen = Math.min(chunk.length, len - total);
                stream.write(chunk.array, chunk.offset, nextLen);
                total += nextLen;

                if (total == len)
                {
                    break;
                }
            }
        }

        return len;
    }
}
