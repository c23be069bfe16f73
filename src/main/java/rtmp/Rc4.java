/*
 * Implements the RC4 stream cipher: a key schedule shuffles a 256-byte state, and each processed
 * byte is XORed with the next keystream byte, drawn from that state through the indices x and y.
 * Encryption and decryption are the same operation, so both ends must use the same key and process
 * the same bytes in the same order.
 */
package rtmp;

public final class Rc4 implements RtmpChunkStream {
    
    private int x;
    private int y;
    
    private byte [] state = new byte[256];
    
    /**
     * The identity permutation 0..255, copied into state on every init so an instance can be keyed
     * again.
     */
    private static final byte[] INITIAL_STATE = createInitialState();
    
    
    public Rc4 () 
    {
        super();
    }
    
    
    public static Rc4 create(byte [] key, int offset, int length) {
        final Rc4 rc4 = new Rc4();
        
        rc4.init(key, offset, length);
        
        return rc4;
    }

    public static Rc4 create(byte [] key) {
        final Rc4 rc4 = new Rc4();
        
        rc4.init(key);
        
        return rc4;
    }

    
    /**
     * Key bytes repeat cyclically over length; a length of 0 throws ArithmeticException from the
     * modulo.
     */
    public void init (byte [] key, int offset, int length) {
        x = 0;
        y = 0;
        
        System.arraycopy(INITIAL_STATE, 0, state, 0, state.length);
        
        int tmp, index_2 = 0;
        
        for (int index_1 = 0; index_1 < state.length; index_1++) {
            tmp = state[index_1];
            
            // Java bytes are signed, but masking the sum with 0xff gives the same result as
            // unsigned addition: a key byte 0xF0, read as -16, moves index_2 by 240 mod 256.
            index_2 = (index_2 + key[offset + index_1 % length] + tmp) & 0xff;

            state[index_1] = state[index_2];
            state[index_2] = (byte)tmp;
        }
    }

    // Key schedule over a 16 byte key
    public void init (byte [] key) {
        x = 0;
        y = 0;
        
        System.arraycopy(INITIAL_STATE, 0, state, 0, state.length);
        
        int tmp, index_2 = 0;
        
        for (int index_1 = 0; index_1 < state.length; index_1++) {
            tmp = state[index_1];
            
            index_2 = (index_2 + key[index_1 & 15] + tmp) & 0xff;

            state[index_1] = state[index_2];
            state[index_2] = (byte)tmp;
        }
    }

    
    public byte encryptByte(byte sourceByte) {
        return (byte)((sourceByte ^ nextKeyByte()) & 0xff);
    }
    
    public void encrypt (byte [] source, int sourceOffset, byte [] destination, int destinationOffset, int length) {
        int limit = sourceOffset + length;
            
        for (int sourceIndex = sourceOffset, destinationIndex = destinationOffset; sourceIndex < limit; sourceIndex++, destinationIndex++) {
            destination[destinationIndex] = (byte)((source[sourceIndex] ^ nextKeyByte()) & 0xff);
        }
    }
    
    
    public byte decryptByte(byte sourceByte) {
        return (byte)((sourceByte ^ nextKeyByte()) & 0xff);
    }
    
    public void decrypt (byte [] source, int sourceOffset, byte [] destination, int destinationOffset, int length) {
        int limit = sourceOffset + length;
            
        for (int sourceIndex = sourceOffset, destinationIndex = destinationOffset; sourceIndex < limit; sourceIndex++, destinationIndex++) {
            destination[destinationIndex] = (byte)((source[sourceIndex] ^ nextKeyByte()) & 0xff);
        }
    }
    
    
    /**
     * Advances x, moves y by state[x], swaps the two entries and returns the entry at their sum
     * mod 256. Each call uses up one keystream byte and changes the state.
     */
    private final int nextKeyByte() {
        x = (x + 1) & 0xff;

        int tmp = state[x];
        
        y = (tmp + y) & 0xff;
        
        byte tmpX = state[y];
        byte tmpY = state[x];
        
        
        // Swap
        state[y] = (byte)tmpY;
        state[x] = (byte)tmpX;            
        
        return state[(tmpX + tmpY) & 0xff];
    }
    
    
    private static final byte[] createInitialState () {
        final byte [] state = new byte[256];
        
        for (int i = 0; i < state.length; i++) {
            state[i] = (byte)i;
        }
        
        return state;
    }
}
