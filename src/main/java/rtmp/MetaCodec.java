/*
 * Serialises a named set of string parameters to a byte buffer and back, and looks up codec names
 * across the video and audio tables. The layout is a length-prefixed name, an entry count, then
 * one length-prefixed entry per parameter, written as name=value or just name. Lengths and the
 * count go through the 32-bit LE helpers, so parse reads exactly what write produced.
 */
package rtmp;

import java.util.Iterator;
import java.util.Map;

public final class MetaCodec
{
    public static String codecName(final int typeCode)
    {
        // Video names are tried first, so an identifier present in both tables gets its video
        // name.
        String name = CodecInfo.codecName(typeCode);

        if (name != null)
        {
            return name;
        }

        name = AudioCodecInfo.codecName(typeCode);

        if (name != null)
        {
            return name;
        }

        return null;
    }

    public static int codecType(final int extValue)
    {
        // Returns the top byte of extValue, the same byte that CodecInfo.isKeyFrame compares with
        // 1.
        return (extValue >> 24) & 0xFF;
    }

    public static NamedParams parse(final byte[] buffer, final int offset)
    {
        final int nameLength = HandshakeIO.readInt32LE(buffer, offset);
        final String name = HandshakeIO.readString(buffer, offset + 4, nameLength);
        final int count = HandshakeIO.readInt32LE(buffer, offset + 4 + nameLength);
        final Map<String, String> map = new OrderedHashMap<String, String>(count + 4);

        int offsetLocal = offset + 4 + nameLength + 4;

        for (int i = 0; i < count; ++i)
        {
            final int entryLength = HandshakeIO.readInt32LE(buffer, offsetLocal);
            final String nameValue = HandshakeIO.readString(buffer, offsetLocal + 4, entryLength);
            // Splits at the first '=', so a value may itself contain '='. Example: a=b=c gives key
            // a and value b=c, and an entry with no '=' maps to null.
            final int index = nameValue.indexOf('=');

            if (index < 0)
            {
                map.put(nameValue, null); // Only name
            }
            else
            {
                map.put(nameValue.substring(0, index), nameValue.substring(index + 1));
            }

            offsetLocal += 4 + entryLength; // Increment offset
        }

        return new NamedParams(name, map);
    }

    public static int write(final byte[] buffer, final int offset, final NamedParams codecParams)
    {
        // Returns the total number of bytes written, counting the name, the count field and every
        // entry.
        int offsetLocal = offset + writeEntry(buffer, offset, codecParams.name);
        offsetLocal += HandshakeIO.writeInt32LE(buffer, offsetLocal, codecParams.params.size());

        final Iterator<Map.Entry<String, String>> it = codecParams.params.entrySet().iterator();

        while (it.hasNext())
        {
            final Map.Entry<String, String> entry = it.next();
            final String name = entry.getKey();
            final String value = entry.getValue();
            offsetLocal += writeEntry(buffer, offsetLocal, (value == null) ? name : (name + "=" + value));
        }

        return offsetLocal - offset;
    }

    private static int writeEntry(final byte[] buffer, final int offset, final String info)
    {
        // Writes the string 4 bytes in, then fills the length prefix from the count that
        // writeString returns. The return value covers both the prefix and the string.
        final int end = offset + 4 + HandshakeIO.writeString(buffer, offset + 4, info);
        HandshakeIO.writeInt32LE(buffer, offset, end - (offset + 4));
        return end - offset;
    }

    private MetaCodec()
    {
    }

    // Inner Classes

    public static final class NamedParams
    {
        public final String name;
        public final Map<String, String> params;

        public NamedParams(final String name, final Map<String, String> params)
        {
            this.name = name;
            this.params = params;
        }
    }
}
