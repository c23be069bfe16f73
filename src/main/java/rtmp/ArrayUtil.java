/*
 * Static helpers that copy primitive arrays element by element and turn int or long arrays into
 * bytes, with either the most or the least significant byte first.
 */
package rtmp;

public final class ArrayUtil {
    
    /**
     * Copies into a new array of the same length; a null source throws NullPointerException when
     * its length is read.
     */
    public static byte[] copyOf(byte[] source) {
        byte[] buffer = new byte[source.length];
        
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = source[i];
        }
        
        return buffer;
    }
    
    
    public static int[] copyOf(int[] source) {
        int[] buffer = new int[source.length];
        
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = source[i];
        }
        
        return buffer;
    }
    
    public static long[] copyOf(long[] source) {
        long[] buffer = new long[source.length];
        
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = source[i];
        }
        
        return buffer;
    }


    /**
     * Writes four bytes per int into the caller's buffer from index 0, so the buffer must hold at
     * least 4 × source.length bytes; 0x01020304 becomes 01 02 03 04, and the same buffer is
     * returned.
     */
    public static byte [] intsToBigEndian (byte [] buffer, int [] source) {
        int index = -1;
        
        for (int i = 0; i < source.length; i++) {
            final int value = source[i];
            
            buffer[++index] = (byte)(value >>> 24);
            buffer[++index] = (byte)(value >>> 16);
            buffer[++index] = (byte)(value >>> 8);
            buffer[++index] = (byte)(value >>> 0);
        }
        
        return buffer;
    }
    
    /**
     * Allocates its own array of 8 bytes per long and writes each value at offset 8*i, most
     * significant byte first.
     */
    public static byte [] longsToBigEndian (long [] source) {
        final byte [] buffer = new byte[source.length*8];
        
        int index;
        
        for (int i = 0; i < source.length; i++) {
            index = 8*i;
            
            buffer[index++] = (byte)(source[i] >>> 56);
            buffer[index++] = (byte)(source[i] >>> 48);
            buffer[index++] = (byte)(source[i] >>> 40);
            buffer[index++] = (byte)(source[i] >>> 32);
            buffer[index++] = (byte)(source[i] >>> 24);
            buffer[index++] = (byte)(source[i] >>> 16);
            buffer[index++] = (byte)(source[i] >>> 8);
            buffer[index++] = (byte)(source[i] >>> 0);
        }
        
        return buffer;
    }
    
    /**
     * The byte order of intsToBigEndian reversed: 0x01020304 becomes 04 03 02 01 in the caller's
     * buffer.
     */
    public static byte [] intsToLittleEndian (byte [] buffer, int [] source) {
        int index = -1;
        
        for (int i = 0; i < source.length; i++) {
            final int value = source[i];
            
            buffer[++index] = (byte)(value >>> 0);
            buffer[++index] = (byte)(value >>> 8);
            buffer[++index] = (byte)(value >>> 16);
            buffer[++index] = (byte)(value >>> 24);
        }
        
        return buffer;
    }
    
    
    /**
     * Private, so the class is never instantiated.
     */
    private ArrayUtil () {
        super();
    }
}
