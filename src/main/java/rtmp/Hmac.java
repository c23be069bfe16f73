/*
 * Computes an HMAC over a wrapped Digest. initKey brings the key to the block size, starts the
 * wrapped digest with key XOR 0x36 and a copy of it with key XOR 0x5C. Message bytes then feed the
 * wrapped digest, and getBytes hashes that digest's result into the copy. initKey or update must
 * run before getBytes.
 */
package rtmp;

public final class Hmac extends AbstractHmac {
    private final int blockSize;
    
    /**
     * This digest receives the 0x5C-masked key and gives the final value.
     */
    private Digest innerDigest;
    
    
    public Hmac (Digest digest, int blockSize) {
        super(digest);
        
        this.innerDigest = null;
        
        this.blockSize = blockSize;
    }

    public Hmac (Digest digest) {
        this(digest, 64);
    }
    
    
    public void update (Object key) {
        if (key == null) {
            return;
        }
        
        final byte [] source = (byte [])key;
        
        initKey(source, 0, source.length);
    }
    
    
    public void initKey (byte [] key, int keyOffset, int keyLength) {
        final Digest delegate = getDelegate();
        
        // A key longer than a block is first replaced by its digest, for example 100 bytes by a
        // 32-byte result, and the next step then pads that result.
        if (keyLength > blockSize) {
            delegate.reset();
            
            delegate.writeBytes(key, keyOffset, keyLength);
            
            key = delegate.getBytes();
            keyOffset = 0;
            keyLength = key.length;
        }
        
        if (keyLength < blockSize) {
            final byte [] buffer = new byte[blockSize];
            
            System.arraycopy(key, keyOffset, buffer, 0, Math.min(keyLength, blockSize));
            
            key = buffer;
            keyOffset = 0;
        }

        delegate.reset();
        
        // The copy is taken after the reset, so both digests start empty before their masked keys
        // are written.
        innerDigest = delegate.copy();
        byte keyByte;
        
        for (int i = keyOffset, length = keyOffset + blockSize; i < length; i++) {
            keyByte = key[i];
            
            delegate.writeByte((byte)(keyByte ^ 0x36));
            innerDigest.writeByte((byte)(keyByte ^ 0x5C));
        }
    }


    public byte [] getBytes () {
        innerDigest.writeBytes(getDelegate().getBytes(), 0, getSize());
        
        return innerDigest.getBytes();
    }
}
