/*
 * Implements SHA-256 on BlockDigest. processBlock folds each 64-byte block into the eight 32-bit
 * words of hashState. writePadding appends the 0x80 marker, zeros and the 64-bit message length in
 * bits, and getState writes the words big-endian into a 32-byte result. Java int arithmetic wraps
 * modulo 2^32, which the additions in the rounds rely on.
 */
package rtmp;

public final class Sha256 extends BlockDigest {
    /**
     * Reused for every result, so the array returned by one getBytes is overwritten by the next.
     */
    private byte[] buffer = new byte[32];
    
    private final int [] hashState;
    private int [] schedule = new int[64];
    
    private static final int [] ROUND_CONSTANTS = new int [] {
        0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
        0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
        0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC, 0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
        0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
        0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
        0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
        0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
        0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208, 0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2
    };
    
    
    public Sha256 () {
        super();
        
        hashState = new int[] {
            0x6A09E667,
            0xBB67AE85,
            0x3C6EF372,
            0xA54FF53A,
            0x510E527F,
            0x9B05688C,
            0x1F83D9AB,
            0x5BE0CD19
        };
    }
    
    public Sha256 (Sha256 source) {
        super(source);
        
        // The block and byte count come from the superclass copy; schedule and buffer start fresh.
        hashState = ArrayUtil.copyOf(source.hashState);
    }

    
    public String getName () {
        return "sha-256";
    }
    
    public int getSize() {
        return 256/8;
    }
    
    public Digest copy () {
        return new Sha256(this);
    }

    public Digest reset () {
        super.reset();
        
        hashState[0] = 0x6A09E667;
        hashState[1] = 0xBB67AE85;
        hashState[2] = 0x3C6EF372;
        hashState[3] = 0xA54FF53A;
        hashState[4] = 0x510E527F;
        hashState[5] = 0x9B05688C;
        hashState[6] = 0x1F83D9AB;
        hashState[7] = 0x5BE0CD19;
        
        return this;
    }
    
    
    protected int getBlockSize () {
        return 512/8;
    }
    
    protected byte [] getState () {
        return ArrayUtil.intsToBigEndian(buffer, hashState);
    }


    /**
     * offset is the number of bytes in the unfinished block. With 3 bytes written, zeros is 53:
     * 0x80, 52 zero bytes and 8 length bytes make 61, which completes one 64-byte block. From
     * offset 56 on, zeros is 120 - offset and the padding spills into a second block; offset 56
     * needs 72 bytes, the whole padding buffer.
     */
    protected int writePadding (byte [] block) {
        final int offset = (int)(getByteCount() & 0x3F);
        final int zeros  = (offset < 56) ? (56 - offset) : (120 - offset);
        
        block[0] = (byte)0x80;
   
        long length = getByteCount() << 3;

        // The buffer is already zeroed, the bit length follows the zero padding
        int index = zeros;
        
        block[index++] = (byte)(length >>> 56);
        block[index++] = (byte)(length >>> 48);
        block[index++] = (byte)(length >>> 40);
        block[index++] = (byte)(length >>> 32);
        block[index++] = (byte)(length >>> 24);
        block[index++] = (byte)(length >>> 16);
        block[index++] = (byte)(length >>> 8);
        block[index++] = (byte)(length >>> 0);
        
        return index;
    }
    
    
    protected void processBlock (byte [] source, int offset) {
        int index;

        for (int t = 0; t < 16; t++) { // 64 bytes of source per chunk
            index = offset + t * 4;
            
            // The top byte needs no mask, because shifting by 24 pushes any sign extension out of
            // the int.
            schedule[t] = (source[index] << 24) | ((source[index+1] & 0xff) << 16) |
                ((source[index+2] & 0xff) << 8) | (source[index+3] & 0xff);
        }
        
        for (int t = 16; t < 64; t++) {
            // Each shift pair is a rotation; for example (x << 15) | (x >>> 17) rotates right by
            // 17. Each of the 48 extended words mixes four earlier words.
            int x = schedule[t-2], y = schedule[t-15];

            schedule[t] = 
                (schedule[t-7] + schedule[t-16])
              + (((x << 15) | (x >>> 17)) ^ ((x << 13) | (x >>> 19)) ^ (x >>> 10))
              + (((y << 25) | (y >>>  7)) ^ ((y << 14) | (y >>> 18)) ^ (y >>>  3));
        }

        int a = hashState[0], b = hashState[1], c = hashState[2], d = hashState[3];
        int e = hashState[4], f = hashState[5], g = hashState[6], h = hashState[7];
        int t1, t2;

        for (int t = 0; t < 64; t++) {
            t1 = h + (((e << 26) | (e >>> 6)) ^ ((e << 21) | (e >>> 11)) ^ ((e << 7) | (e >>> 25))) + (e & f ^ ~e & g) + ROUND_CONSTANTS[t] + schedule[t];
            
            t2 = (((a << 30) | (a >>>  2)) ^
                  ((a << 19) | (a >>> 13)) ^
                  ((a << 10) | (a >>> 22))) + ((a & b) ^ (a & c) ^ (b & c));
            
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        
        // Adds the round result into the running state, which the next block continues from.
        hashState[0] += a;
        hashState[1] += b;
        hashState[2] += c;
        hashState[3] += d;
        hashState[4] += e;
        hashState[5] += f;
        hashState[6] += g;
        hashState[7] += h;
    }
}
