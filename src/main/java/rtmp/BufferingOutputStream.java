/*
 * Gathers small writes in a byte array and passes them to the wrapped stream in larger writes;
 * large writes first flush the pending bytes and then go straight through, so output order is
 * kept.
 */
package rtmp;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferingOutputStream extends OutputStream {
    
    private final OutputStream out;
    private final byte [] buffer;
    
    private int count;
    
    
    public BufferingOutputStream (OutputStream out) {
        this(out, 32768);
    }
    
    public BufferingOutputStream (OutputStream out, int size) {
        this(out, new byte[size]);
    }
    
    public BufferingOutputStream (OutputStream out, byte [] buffer) {
        super();
        
        this.out    = out;
        this.buffer = buffer;
        this.count  = 0;
    }
    
    
    public void write (int value) throws IOException {
        if (count >= buffer.length) {
            flush();
        }
        
        buffer[count++] = (byte)value;
    }
    
    public void write (byte [] source, int sourceOffset, int length) throws IOException {
        // A write is copied into the buffer only if it is under a quarter of the buffer and fits
        // without filling it. With the default 32768 bytes and 20000 already buffered, an
        // 8000-byte write is buffered, while a 10000-byte write is flushed and written directly.
        if (length < buffer.length/4 && (count + length) < buffer.length) {
            System.arraycopy(source, sourceOffset, buffer, count, length);
            
            count += length;
        } else {
            flush();
            
            out.write(source, sourceOffset, length);
        }
    }
    
    
    /**
     * Also flushes the wrapped stream, including when write(int) empties a full buffer.
     */
    public void flush () throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            
            count = 0;
        }
        
        out.flush();
    }
    
    public void close () throws IOException {
        flush();
            
        out.close();
    }
}
