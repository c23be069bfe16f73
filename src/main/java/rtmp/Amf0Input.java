/*
 * Decodes AMF0 values from a DataInput, using reference table 0 of the given TypeRegistry. The
 * public readValue reads the type marker, and the private one dispatches on it. Objects, ECMA
 * arrays, strict arrays and typed objects are added to the table before their contents are read,
 * so references from inside them resolve. readProperties reads name/value pairs through the same
 * dispatcher until the end marker.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataInput;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads AMF0 values. Numbers that are whole and fit an int come back as Integer, other numbers as
 * Double; objects and ECMA arrays as ordered maps, strict arrays as Object[], dates as Date, XML
 * as a DOM Document and typed objects through the creator (a ClassObject without one). The AMF3
 * switch (0x11) reads one AMF3 value.
 */
public final class Amf0Input {

    public static Object readValue(final DataInput in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        return readValue(in.readUnsignedByte(), in, types, creator);
    }

    /**
     * A string without type marker: a 16-bit length and UTF-8 bytes.
     */
    public static String readString(final DataInput in) throws IOException {
        return ModifiedUtf8.readUtf(in, in.readUnsignedShort());
    }

    private static Object readValue(final int marker, final DataInput in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        // The table lives in the registry, so references point across all values read with the
        // same registry.
        final List<Object> references = types.table(0);
        switch (marker) {
        case 0x00:
            final double number = in.readDouble();
            // For example, 3.0 gives Integer 3, while 2.5 and 1e10 (too large for an int) stay
            // Double. -0.0 equals (int) 0, but its raw bits are Long.MIN_VALUE, so it stays a
            // Double and keeps its sign. NaN never equals itself, so it also stays a Double.
            return number == (int) number && Double.doubleToRawLongBits(number) != Long.MIN_VALUE ? (Object) (int) number : (Object) number;
        case 0x01:
            return in.readBoolean();
        case 0x02:
            return readString(in);
        case 0x03:
            return readProperties(in, types, creator, references, new OrderedHashMap<String, Object>(16));
        case 0x05:
        case 0x06:
            // Both null (0x05) and undefined (0x06) come back as null.
            return null;
        case 0x07:
            // The index is into the table of complex values read so far. An index past its end
            // throws IndexOutOfBoundsException.
            return references.get(in.readUnsignedShort());
        case 0x08:
            in.readInt(); // the count is only a hint
            return readProperties(in, types, creator, references, new OrderedHashMap<String, Object>(16));
        case 0x0A: {
            final Object[] array = new Object[in.readInt()];
            // The array is registered before its elements are read, so an element can refer back
            // to the array itself.
            references.add(array);
            for (int i = 0; i < array.length; i++) {
                array[i] = readValue(in, types, creator);
            }
            return array;
        }
        case 0x0B: {
            final double time = in.readDouble();
            in.readShort(); // time zone, not used
            // Fractions of a millisecond are cut off.
            return new Date((long) time);
        }
        case 0x0C:
            // A long string uses a 32-bit length instead of 16 bits.
            return ModifiedUtf8.readUtf(in, in.readInt());
        case 0x0F:
            return parseXml(ModifiedUtf8.readUtf(in, in.readInt()));
        case 0x10: {
            final String className = readString(in);
            // readProperties adds the property map at this index. The map is then replaced by the
            // created object, so later references get the object. References made while its
            // properties are still being read get the map.
            final int index = references.size();
            final Map<String, Object> properties = readProperties(in, types, creator, references, new OrderedHashMap<String, Object>(16));
            final Object object = creator == null ? new ClassObject(className, properties) : creator.create(className, properties);
            references.set(index, object);
            return object;
        }
        case 0x11:
            // The AMF3 value is decoded with the same registry and creator.
            return Amf3Input.readValue(in, types, creator);
        default:
            // Markers with no case here end the read with an IOException.
            throw new IOException("Unsupported AMF0 type " + marker);
        }
    }

    /**
     * Name/value pairs up to the object end marker (an empty name and 0x09).
     */
    private static Map<String, Object> readProperties(final DataInput in, final TypeRegistry types, final IObjectCreator creator,
            final List<Object> references, final Map<String, Object> map) throws IOException {
        // The map is added to the table before its contents, for the same reason as arrays.
        references.add(map);
        // Each name is read before its marker. At the end marker, the name just read (empty at a
        // proper end) is discarded.
        for (String name = readString(in);; name = readString(in)) {
            final int marker = in.readUnsignedByte();
            if (marker == 0x09) {
                return map;
            }
            map.put(name, readValue(marker, in, types, creator));
        }
    }

    static Document parseXml(final String xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (final Exception e) {
            // A parser failure becomes an IOException that carries only the parser's message.
            throw new IOException("Invalid XML: " + e.getMessage());
        }
    }

    private Amf0Input() {
    }
}
