/*
 * Presents an array of byte segments, each an array with a start offset and a length, as one
 * continuous DataInput that can be read and repositioned. chunkIndex and chunkOffset, an absolute
 * index into the current segment's array, mark the read point, and bytesRead is the logical
 * position across all segments; every read and seek keeps the three in step. Multi-byte reads are
 * big-endian and check available() first, so they throw EOFException before consuming anything.
 */
package rtmp;

import com.quanoria.io.ByteArray;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public final class ChunkedDataInput extends SeekableInput implements DataInput {
    
    private final static String NOT_AVAILABLE_MESSAGE = "Data is not available";
    
    private final ByteArray[] chunks;
    /**
     * The sum of all segment lengths, fixed at construction.
     */
    private final int totalLength;
    
    private int chunkIndex;
    private int chunkOffset;
    
    private int bytesRead;
    
    
    public ChunkedDataInput (ByteArray [] chunks) {
        super();
        
        this.chunks    = chunks;
        this.totalLength = sumLengths(chunks);
        this.chunkIndex  = 0;
        this.chunkOffset = 0;
        this.bytesRead   = 0;
        
        chunkIndex  = 0;
        // Needs at least one segment; chunkOffset starts at the first segment's own offset, not at
        // 0.
        chunkOffset = this.chunks[chunkIndex].offset;
        bytesRead   = 0;
    }
    
    
    public int available () throws IOException {
        return Math.max(0, totalLength - bytesRead);
    }
    
    public int read () throws IOException {
        if (available() == 0) {
            return -1;
        }
        
        ByteArray chunk = chunks[chunkIndex];
        
        // The step to the next segment is taken lazily here, so after the last byte of a segment
        // is read the pointer stays at its end until the next read.
        if (chunkOffset - chunk.offset == chunk.length) {
            // Go to next chunk
            chunk = chunks[++chunkIndex];
            
            // Reset offset
            chunkOffset = chunk.offset;
        }
        
        bytesRead++;
        
        // Return byte
        return chunk.array[chunkOffset++] & 0xff;
    }

    /**
     * Returns -1 only when nothing is left; otherwise it copies across segments and may return
     * fewer than len bytes at the end of the data. Example: segments of 3 and 5 bytes, position 1,
     * len 6: 2 bytes come from the first, 4 from the second, and 6 is returned.
     */
    public int read (byte[] b, int off, int len) throws IOException {
        if (available() == 0) {
            return -1;
        }
        
        ByteArray chunk;
        int currentAvailable;
        int bytesReadDelta = 0;
        
        while (len > 0) {
            chunk = chunks[chunkIndex];
            
            currentAvailable = chunk.length - (chunkOffset - chunk.offset);
            
            if (currentAvailable >= len) {
                System.arraycopy(chunk.array, chunkOffset, b, off, len); 
                
                chunkOffset += len;
                
                bytesReadDelta += len;
                
                len = 0;
            } else {
                System.arraycopy(chunk.array, chunkOffset, b, off, currentAvailable);
                
                bytesReadDelta += currentAvailable;

                len -= currentAvailable;
                off += currentAvailable;
                
                // Running past the last segment stops the copy and leaves chunkIndex equal to
                // chunks.length; all data has then been read, so available() is 0 and later reads
                // return -1 before they index chunks.
                if (++chunkIndex == chunks.length) {
                    break;
                }
                
                chunkOffset = chunks[chunkIndex].offset;
            }
        }
        
        // Update bytes read
        bytesRead += bytesReadDelta;
        
        return bytesReadDelta;
    }
    
    /**
     * Skips one byte at a time through read() and returns how many were actually skipped; a
     * negative count skips nothing and returns 0.
     */
    public long skip (long n) throws IOException {
        if (n < 0) {
            return 0;
        }
        
        for (int k = 0; k < n; k++) {
            if (available() == 0) {
                return k;
            }
            
            read();
        }
        
        return n;
    }

    
    public long getPosition () throws IOException {
        return bytesRead;
    }
    
    public long getLength () throws IOException {
        return totalLength;
    }

    
    /**
     * Finds the first segment whose running total reaches the position, so a position on a
     * boundary lands at the end of the earlier segment. Example: segments of 3 and 5, position 5:
     * a total of 3 falls short and 8 reaches it, so chunkOffset is the second segment's offset
     * plus 5 - 3 = 2.
     */
    public void seek (long position) throws IOException {
        checkSeekPosition(position, totalLength);
        
        long fullLength = 0;
        
        for (int k = 0; k < chunks.length; k++) {
            final ByteArray chunk = chunks[k];
            
            fullLength += chunk.length;
            
            if (fullLength >= position) {
                chunkIndex  = k;
                chunkOffset = (int)(chunk.offset + chunk.length - (fullLength - position));
                bytesRead   = (int)position;
                
                return;
            }
            
        }
    }
    
    
    public boolean readBoolean() throws EOFException, IOException {
        if (available() > 0) {
            return read() != 0;
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public byte readByte() throws EOFException, IOException {
        if (available() > 0) {
            return (byte)read();
        }

        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }
        
    public char readChar () throws EOFException, IOException {
        if (available() > 1) {
            final int a = read() & 0xff;
            final int b = read() & 0xff;
            
            if ((a | b) < 0) {
                throw new EOFException("Unknown char");
            }
            
            return (char)((a << 8) + (b << 0));
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public double readDouble() throws EOFException, IOException {
        return Double.longBitsToDouble(readLong());
    }

    
    public float readFloat() throws EOFException, IOException {
        return Float.intBitsToFloat(readInt());
    }
        
    public void readFully(byte[] b) throws EOFException, IOException {
        readFully(b, 0, b.length);
    }
    
    /**
     * The whole length is checked before any byte is read, so a short stream throws without moving
     * the position.
     */
    public void readFully(byte[] b, int off, int len) throws EOFException, IOException {
        if (available() < len) {
            throw new EOFException(NOT_AVAILABLE_MESSAGE);
        }

        read(b, off, len);
    }
        
    public int readInt() throws EOFException, IOException {
        if (available() > 3) {
            return ((read() & 0xff) << 24) + 
                ((read() & 0xff) << 16) + 
                ((read() & 0xff) << 8)  + 
                ((read() & 0xff) << 0);
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public String readLine() throws EOFException, IOException {
        throw new IOException("Method is not supported");
    }
        
    /**
     * The upper five bytes are cast to long before shifting, because an int shifted by 24 with a
     * high byte of 0x80 or more turns negative and would sign-extend into the sum; the lower three
     * stay non-negative as ints.
     */
    public long readLong() throws EOFException, IOException {
        if (available() > 7) {
            return ((long)(read() & 0xff) << 56) + 
                ((long)(read() & 0xff) << 48) + 
                ((long)(read() & 0xff) << 40) + 
                ((long)(read() & 0xff) << 32) + 
                ((long)(read() & 0xff) << 24) + 
                ((read() & 0xff) << 16) + 
                ((read() & 0xff) << 8)  + 
                ((read() & 0xff) << 0);
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public short readShort() throws EOFException, IOException {
        if (available() > 1) {
            // Two bytes are combined big-endian and then narrowed, so 0xFF 0xFE gives -2.
            return (short)(((read() & 0xff) << 8) + (read() & 0xff));
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }
        
    public String readUTF() throws EOFException, IOException {
        // The length is unsigned, and reading the string moves the position past it.
        final int length = readUnsignedShort();
        final String value = ModifiedUtf8.readUtf(this, length);

        return value;
    }

    
    public int readUnsignedByte() throws EOFException, IOException {
        if (available() > 0) {
            return read() & 0xff;
        }

        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public int readUnsignedShort() throws EOFException, IOException {
        if (available() > 1) {
            // The same combination left unsigned, from 0 to 65535.
            return ((read() & 0xff) << 8) + ((read() & 0xff) << 0);
        }
        
        throw new EOFException(NOT_AVAILABLE_MESSAGE);
    }

    
    public int skipBytes(int n) throws EOFException, IOException {
        return (int)skip(n);
    }
    
    
    /**
     * The same value as getPosition, as an int and without the IOException.
     */
    public final int position () {
        return bytesRead;
    }
    
    private final int sumLengths (ByteArray [] chunks) {
        int length = 0;
        
        for (final ByteArray chunk : chunks) {
            length += chunk.length;
        }
        
        return length;
    }
}
