/*
 * Collects input into fixed-size blocks for a block-based hash, passes each full block to the
 * subclass's processBlock and counts every byte written. getBytes asks the subclass for padding
 * and feeds it through the same write path. It then reads the subclass state and resets, so the
 * instance can be used again. Subclasses supply the block size, the padding, the block processing
 * and the final state.
 */
package rtmp;

public abstract class BlockDigest implements Digest {
    
    /**
     * A shared source of zeros for clearing buffers; at 128 bytes it limits block.length, which is
     * the block size plus 8, to 128.
     */
    private static final byte [] ZEROS = new byte[128];
    
    private final byte [] block;
    private final byte [] paddingBuffer;
    
    private long byteCount;
    
    
    public static Digest updateWith (Digest digest, byte [] source) {
        digest.writeBytes(source, 0, source.length);
        
        return digest;
    }
    
    
    protected BlockDigest () {
        super();
        
        byteCount = 0;
        
        // getBlockSize runs from this superclass constructor before subclass fields are
        // initialised, so it must not depend on them. The extra 8 bytes let paddingBuffer hold
        // padding that spans a block plus an 8-byte tail.
        block = new byte[getBlockSize() + 8];
        paddingBuffer = new byte[block.length];
    }
    
    protected BlockDigest (BlockDigest source) {
        super();
        
        byteCount = 0;

        block = ArrayUtil.copyOf(source.block);
        paddingBuffer = new byte[block.length];

        byteCount = source.byteCount;
    }

    
    public Digest reset () {
        // Clean array
        System.arraycopy(ZEROS, 0, block, 0, block.length);
        System.arraycopy(ZEROS, 0, paddingBuffer, 0, paddingBuffer.length);
        
        // Reset byte count
        byteCount = 0;
        
        return this;
    }
    
    
    public void writeByte (byte sourceByte) {
        final int blockSize = getBlockSize();
        
        final int index = (int)(byteCount % blockSize);
        
        byteCount++;
        
        block[index] = sourceByte;

        if (index == blockSize - 1) {
            processBlock(block, 0);
        }
    }
    
    public void writeBytes (byte [] source, int sourceOffset, int length) {
        final int blockSize = getBlockSize();
        
        int index = (int)(byteCount % blockSize);
        int consumed = 0;

        byteCount += length;
        
        final int limit = blockSize - index;
        
        if (length >= limit) {
            System.arraycopy(source, sourceOffset, block, index, limit);
            
            processBlock(block, 0);
            
            consumed = limit;
            
            index = 0;
            
            // Example with block size 64, 60 bytes already buffered and 100 written: 4 bytes
            // complete the buffered block, one full block is hashed directly from source, and the
            // last 32 bytes are kept, leaving byteCount at 160.
            while (consumed + blockSize - 1 < length) {
                processBlock(source, sourceOffset + consumed);
                
                consumed += blockSize;
            }
        }
        
        if (consumed < length) {
            System.arraycopy(source, sourceOffset + consumed, block, index, length - consumed);
        }
    }
    
    
    public byte [] getBytes () {
        // Clean array
        System.arraycopy(ZEROS, 0, paddingBuffer, 0, paddingBuffer.length);
        
        final int length = writePadding(paddingBuffer);
        
        // Writing the padding through writeBytes counts it and processes the final blocks.
        // getState must come before reset, which restores the initial state.
        writeBytes(paddingBuffer, 0, length);
        
        final byte [] state = getState();
        
        reset();
        
        return state;
    }
    
    
    protected final long getByteCount () {
        return byteCount;
    }
    
    
    protected abstract int getBlockSize ();
    protected abstract byte [] getState ();
    
    protected abstract int writePadding (byte [] paddingBuffer);
    
    protected abstract void processBlock (byte [] block, int offset);
}
