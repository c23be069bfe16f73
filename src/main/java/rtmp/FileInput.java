/*
 * Reads a file through RandomAccessFile and keeps its own position, which reads, skips and seeks
 * update, so getPosition never queries the file. The length is captured once at construction. mark
 * and reset seek back to a saved position, which starts at the position given to the constructor.
 */
package rtmp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileInput extends SeekableInput {
    private final RandomAccessFile file;
    
    private final long fileLength;

    private long markPosition = 0;
    private long position     = 0;

    
    public FileInput (RandomAccessFile file) throws IOException {
        super();
        
        this.file       = file;
        this.fileLength = file.length();
    }
    
    public FileInput (RandomAccessFile file, long position) throws IOException {
        this(file);

        this.markPosition = position;
        
        seek(position);
    }
    

    public FileInput (File file, long position) throws IOException {
        this(new RandomAccessFile(file, "r"), position);
    }

    public FileInput (String filename) throws IOException {
        this(new File(filename), 0);
    }
    
    public FileInput (File file) throws IOException {
        this(file, 0);
    }


    public int available() throws IOException {
        // Uses the cached length unless it was 0; in that case the file's current length is read
        // on every call.
        return available(((fileLength > 0) ? fileLength : file.length()) - position);
    }
    
    public int read () throws IOException {
        final int value = file.read();
                
        // End of file (-1) leaves the position where it is
        if (value >= 0) {
            position++;
        }
        
        return value;
    }
    
    public int read (byte [] buffer, int offset, int length) throws IOException {
        final int result = file.read(buffer, offset, length);
        
        // Only a positive count moves the position; a result of -1 or 0 leaves it where it was.
        if (result > 0) {
            position += result;
        }
        
        return result;
    }

    /**
     * Moves the pointer by n without checking the file length and returns n as the number skipped.
     */
    public long skip (long n) throws IOException {
        position += n;
        
        file.seek(position);
        
        return n;
    }
    
    
    /**
     * readAheadLimit is ignored, so the mark holds however much is read after it.
     */
    public void mark (int readAheadLimit) {
        markPosition = position;
    }
    
    public void reset () throws IOException {
        seek(markPosition);
    }
    

    public void close() throws IOException {
        try {
            file.close();
        } catch (IOException e) {
            // Rethrown as a new IOException that carries only the message.
            throw new IOException(e.getMessage());
        }
    }

    
    public long getPosition () throws IOException {
        return position;
    }
        
    public long getLength () throws IOException {
        return fileLength;
    }
    
    
    public void seek (long position) throws IOException {
        // Leaving out the file seek relies on the tracked position matching the file pointer.
        if (this.position == position) {
            return;
        }
        
        file.seek(position);
        
        this.position = position;
    }
}
