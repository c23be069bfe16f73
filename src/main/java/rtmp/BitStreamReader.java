/*
 * Reads bits from a slice of a byte array, most significant bit first, for parsers such as the
 * H.264 SPS walk in CodecInfo. The cursor is a pair of values: pos, an absolute array index, and
 * bitPos, the number of bits already used in that byte. currentByte caches data[pos] so that
 * single-bit reads need no array access, and every step that moves pos must reload it. Multi-bit
 * reads first build whole bytes and then handle a final group of 1 to 8 bits. peekBits does the
 * same arithmetic on local copies, so the cursor does not move.
 */
package rtmp;

import com.quanoria.io.ByteArray;

public final class BitStreamReader implements SeekableBitReader
{
    private final byte[] data;
    /**
     * Absolute index of the first byte of the slice. pos starts here, and bitsAvailable measures
     * up to start plus length.
     */
    private final int start;
    /**
     * Clamped in the constructor so the slice cannot run past the end of the array.
     */
    private final int length;

    /**
     * Absolute index into data, not counted from start.
     */
    private int pos;
    /**
     * Bits already used from data[pos], from 0 to 7. A value of 0 means the cursor is byte
     * aligned.
     */
    private byte bitPos;
    /**
     * Kept equal to data[pos] by every read, skip and rewind.
     */
    private byte currentByte;

    public BitStreamReader(final byte[] nalUnitData)
    {
        this(nalUnitData, 0, nalUnitData.length);
    }

    public BitStreamReader(final byte[] nalUnitData, final int start, final int length)
    {
        this.data = nalUnitData;
        this.start = start;
        // Example: a 10-byte array with start 6 and requested length 8 gets length 4.
        this.length = Math.min(length, nalUnitData.length - start);
        this.pos = this.start;
        this.bitPos = 0;
        // The first byte is loaded at once, so start must index a real byte of the array.
        this.currentByte = nalUnitData[this.pos];
    }

    public BitStreamReader(final ByteArray nalUnitData)
    {
        this(nalUnitData.array, nalUnitData.offset, nalUnitData.length);
    }

    // SeekableBitReader

    public int bitsAvailable()
    {
        // Counts the bytes left from pos to the end of the slice, times 8, minus the bits already
        // used in data[pos]. Example: start 0, length 4, pos 1 and bitPos 3 give (3 << 3) - 3 =
        // 21.
        return ((length + start - pos) << 3) - bitPos;
    }

    public boolean isByteAligned()
    {
        return bitPos == 0;
    }

    public int peekBit()
    {
        // Bit offset 0 is the top bit of the byte, so reading runs from most to least significant.
        return (currentByte >> (7 - bitPos)) & 0x01;
    }

    public int peekBits(final int size)
    {
        byte bitOffset = bitPos;
        int offset = pos;
        int count = size;
        int result = 0;

        // Takes whole bytes while more than 8 bits remain, which leaves 1 to 8 bits for the tail.
        // An unaligned byte is built from the low 8 - bitOffset bits of one byte and the high
        // bitOffset bits of the next.
        while (count > 8)
        {
            final int currentValue;

            if (bitOffset == 0)
            {
                currentValue = data[offset];
            }
            else
            {
                // Example with bitOffset 3: the low 5 bits of data[offset] move up by 3, and the
                // top 3 bits of data[offset + 1] fill the bottom.
                currentValue = ((data[offset]       &  ((1 << (8 - bitOffset)) - 1)) << bitOffset)
                             + ((data[offset + 1] >> (8 - bitOffset) & ((1 <<      bitOffset)  -1)));
            }

            result = (result << 8) + (currentValue & 0xFF);
            count -= 8;
            offset += 1;
        }

        // Makes room for the tail. The three branches below cover a tail that ends exactly at the
        // end of the current byte, inside it, or past it.
        result <<= count;
        final int remainingBits = 8 - (bitOffset + count);

        if (remainingBits == 0)
        {
            result += data[offset] & ((1 << count) - 1);
        }
        else if (remainingBits > 0)
        {
            result += data[offset] >> remainingBits & ((1 << count) - 1);
        }
        else
        {
            // The tail spans two bytes. v1 takes what is left of this byte and v2 takes the first
            // -remainingBits bits of the next byte. Example: bitOffset 6 and count 4 give
            // remainingBits -2, so v1 is the low 2 bits shifted up by 2 and v2 is the top 2 bits
            // of the next byte.
            int v1 = (data[offset] & (1 << 8 - bitOffset) - 1) << -remainingBits;
            int v2 = (data[offset + 1] >> 8 + remainingBits & (1 << -remainingBits) - 1);

            result += (v1 + v2);
        }

        return result;
    }

    public void alignToByte()
    {
        // If read position is already at byte boundary, there's nothing to do here
        if (bitPos == 0)
        {
            return;
        }

        bitPos = 0;
        pos += 1;

        // After the last array byte there is nothing to load, so currentByte keeps its old value.
        if (pos < data.length)
        {
            currentByte = data[pos];
        }
    }

    public int readBit()
    {
        final int value = (currentByte >> (7 - bitPos)) & 0x01;

        if (++bitPos > 7)
        {
            bitPos = 0;

            // The last bit of the last byte leaves no byte to load
            if (++pos < data.length)
            {
                currentByte = data[pos];
            }
        }

        return value;
    }

    public int readBits(final int size)
    {
        int count = size;
        int result = 0;

        // Same byte-building as peekBits, except that pos advances and currentByte is reloaded for
        // each byte taken.
        while (count > 8)
        {
            result <<= 8;
            count -= 8;

            if (bitPos == 0)
            {
                result += (currentByte & 0xFF);
                currentByte = data[++pos];
            }
            else
            {
                // The low 8 - bitPos bits of the current byte become the high part. The next byte,
                // now loaded, supplies its top bitPos bits, and bitPos itself does not change.
                result += ((currentByte & ((1 << (8 - bitPos)) - 1)) << bitPos);
                currentByte = data[++pos];
                result += (currentByte >> (8 - bitPos) & ((1 << bitPos) -1));
            }
        }

        result <<= count;
        // Example with bitPos 5: count 3 gives 0, so the read ends on the byte boundary and pos
        // advances. Count 2 gives 1 and stays inside the byte. Count 5 gives -2 and takes 2 bits
        // from the next byte.
        final int remainingBits = 8 - (bitPos + count);

        if (remainingBits == 0)
        {
            result += currentByte & ((1 << count) - 1);
            bitPos = 0;

            if (++pos < data.length)
            {
                currentByte = data[pos];
            }
        }
        else if (remainingBits >= 0)
        {
            result += (currentByte >> remainingBits) & ((1 << count) - 1);
            bitPos += count;
        }
        else
        {
            result += ((currentByte & ((1 << (8 - bitPos)) - 1)) << -remainingBits);
            bitPos += count;
            // Here bitPos + count is more than 7, so masking with 7 gives the offset into the next
            // byte. For example, 5 + 5 = 10 becomes 2.
            bitPos &= 0x07;
            currentByte = data[++pos];
            result += (currentByte >> (8 + remainingBits) & ((1 << -remainingBits) - 1));
        }

        return result;
    }

    public int readByte()
    {
        final int byteValue;

        if (bitPos == 0)
        {
            byteValue = currentByte & 0xFF;

            if (++pos < data.length)
            {
                currentByte = data[pos];
            }
        }
        else
        {
            // high holds the remaining 8 - bitPos bits moved to the top, and the next byte
            // supplies the low bitPos bits. bitPos is unchanged because exactly 8 bits are
            // consumed.
            final int high = (currentByte & ((1 << (8 - bitPos)) - 1)) << bitPos;
            currentByte = data[++pos];
            byteValue = (high + ((currentByte & 0xFF) >> (8 - bitPos) & 0xFF)) & 0xFF;
        }

        return byteValue;
    }

    public void skipBits(final int numBits)
    {
        // Splits the count into whole bytes and leftover bits, and carries into pos when the
        // leftover pushes bitPos past 7. Example: bitPos 6 and a skip of 11 give pos + 1 and
        // bitPos 9, then the carry makes it bitPos 1 at pos + 2.
        bitPos += (numBits & 0x07);
        pos += (numBits >> 3);

        if (bitPos > 7)
        {
            bitPos -= 8;
            pos += 1;
        }

        // pos may have moved, so the cache is reloaded. The target byte must lie within the array.
        currentByte = data[pos];
    }

    public void rewindBits(final int numBits)
    {
        // Mirrors skipBits with a borrow. Example: bitPos 1 and a rewind of 3 give -2, which
        // becomes bitPos 6 one byte further back.
        bitPos -= (numBits & 0x07);
        pos -= (numBits >> 3);

        if (bitPos < 0)
        {
            bitPos += 8;
            pos -= 1;
        }

        currentByte = data[pos];
    }
}
