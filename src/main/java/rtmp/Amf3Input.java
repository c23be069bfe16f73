/*
 * Decodes one AMF3 value from a DataInput, recursing into arrays and objects, and resolves
 * back-references through three lists of the TypeRegistry: table 1 holds strings, table 2 complex
 * values (XML, dates, arrays, objects, byte arrays) and table 3 object traits. Each inline value
 * is added to its table in the order the encoder met it, so a later reference is just an index.
 * Arrays and objects reserve their table slot before reading their contents, which keeps the
 * indexes of nested values in step with the encoder. Typed objects are built by the creator, or as
 * a ClassObject when none is given.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads one AMF3 value, with the string, object and traits references of the message's registry.
 * Dense arrays come back as Object[], arrays with named entries as {@link Array}, byte arrays as
 * byte[], and the externalizable ArrayCollection and ObjectProxy as their classes.
 */
final class Amf3Input {

    /**
     * One traits entry: the class name (empty for an anonymous object), the names of the sealed
     * members in the order their values follow, and the dynamic and externalizable flags. Once
     * read, an entry sits in table 3 and later objects can point to it by index.
     */
    private static final class Traits {
        final String className;
        final String[] sealed;
        final boolean dynamic;
        final boolean externalizable;

        Traits(final String className, final String[] sealed, final boolean dynamic, final boolean externalizable) {
            this.className = className;
            this.sealed = sealed;
            this.dynamic = dynamic;
            this.externalizable = externalizable;
        }
    }

    /**
     * Markers 0x00 (undefined) and 0x01 (null) both decode to null. Any marker not listed here
     * throws an IOException.
     */
    static Object readValue(final DataInput in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        final int marker = in.readUnsignedByte();
        switch (marker) {
        case 0x00:
        case 0x01:
            return null;
        case 0x02:
            return false;
        case 0x03:
            return true;
        case 0x04:
            // Example: the U29 0x1FFFFFFF shifted left by 3 is 0xFFFFFFF8, and the arithmetic
            // shift right brings it back as -1, while 0x0FFFFFFF stays positive.
            return (readU29(in) << 3) >> 3; // sign of the 29-bit integer
        case 0x05:
            return in.readDouble();
        case 0x06:
            return readString(in, types);
        case 0x07:
        case 0x0B: {
            final int ref = readU29(in);
            // A clear low bit marks a reference: the other bits are the index into the object
            // table, so ref 4 means entry 2.
            if ((ref & 1) == 0) {
                return types.table(2).get(ref >> 1);
            }
            // Both XML markers are read and parsed the same way, and the parsed result is stored
            // so later references return the same object.
            final Object xml = Amf0Input.parseXml(ModifiedUtf8.readUtf(in, ref >> 1));
            types.table(2).add(xml);
            return xml;
        }
        case 0x08: {
            final int ref = readU29(in);
            if ((ref & 1) == 0) {
                return types.table(2).get(ref >> 1);
            }
            // The milliseconds come as a double and are cut to a long. No time zone is read.
            final Date date = new Date((long) in.readDouble());
            types.table(2).add(date);
            return date;
        }
        case 0x09:
            return readArray(in, types, creator);
        case 0x0A:
            return readObject(in, types, creator);
        case 0x0C: {
            final int ref = readU29(in);
            if ((ref & 1) == 0) {
                return types.table(2).get(ref >> 1);
            }
            final byte[] bytes = new byte[ref >> 1];
            in.readFully(bytes);
            types.table(2).add(bytes);
            return bytes;
        }
        default:
            throw new IOException("Unsupported AMF3 type " + marker);
        }
    }

    /**
     * The U29 holds the dense count in its upper bits, ref 7 meaning three dense items. The named
     * part comes first and ends at an empty key.
     */
    private static Object readArray(final DataInput in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        final List<Object> objects = types.table(2);
        final int ref = readU29(in);
        if ((ref & 1) == 0) {
            return objects.get(ref >> 1);
        }
        final int index = objects.size();
        // The slot is reserved before any content is read, so values nested inside get the indexes
        // the encoder gave them.
        objects.add(null);
        final Map<String, Object> map = new OrderedHashMap<String, Object>(4);
        for (String key = readString(in, types); key.length() > 0; key = readString(in, types)) {
            map.put(key, readValue(in, types, creator));
        }
        final Object[] dense = new Object[ref >> 1];
        // With no named entries the result is a plain Object[]; otherwise an Array whose list is
        // filled after the dense items are read.
        final Object array = map.isEmpty() ? dense : new Array(map, new ArrayList<Object>());
        // The slot gets its final value before the dense items are read, so a dense item that
        // refers back to this array receives the array itself.
        objects.set(index, array);
        for (int i = 0; i < dense.length; i++) {
            dense[i] = readValue(in, types, creator);
        }
        if (array instanceof Array) {
            ((Array) array).list.addAll(Arrays.asList(dense));
        }
        return array;
    }

    private static Object readObject(final DataInput in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        final List<Object> objects = types.table(2);
        final int ref = readU29(in);
        if ((ref & 1) == 0) {
            return objects.get(ref >> 1);
        }
        final Traits traits;
        // Bit 1 clear means the traits are a reference, indexed by ref >> 2. Otherwise bit 2 marks
        // externalizable, bit 3 dynamic, and ref >> 4 counts sealed names; for example ref 0x0B is
        // an inline, dynamic, non-externalizable object with no sealed names.
        if ((ref & 2) == 0) {
            traits = (Traits) types.table(3).get(ref >> 2);
        } else {
            final String className = readString(in, types);
            final String[] sealed = new String[ref >> 4];
            for (int i = 0; i < sealed.length; i++) {
                sealed[i] = readString(in, types);
            }
            traits = new Traits(className, sealed, (ref & 8) != 0, (ref & 4) != 0);
            types.table(3).add(traits);
        }
        final int index = objects.size();
        objects.add(null);
        final Object object;
        if (traits.externalizable) {
            final Object value = readValue(in, types, creator);
            if (ArrayCollection.CLASS_NAME.equals(traits.className)) {
                // The wrapped value is either an Array, whose list is used as it is, or an
                // Object[], which is copied into a new ArrayList.
                object = new ArrayCollection(value instanceof Array ? ((Array) value).list : new ArrayList<Object>(Arrays.asList((Object[]) value)));
            } else if (ObjectProxy.CLASS_NAME.equals(traits.className)) {
                object = new ObjectProxy(value instanceof ClassObject ? ((ClassObject) value).propertyValues : ValueConverters.toMap(value));
            } else {
                throw new IOException("Unsupported externalizable class " + traits.className);
            }
        } else {
            final Map<String, Object> properties = new OrderedHashMap<String, Object>(16);
            for (final String name : traits.sealed) {
                properties.put(name, readValue(in, types, creator));
            }
            if (traits.dynamic) {
                for (String key = readString(in, types); key.length() > 0; key = readString(in, types)) {
                    properties.put(key, readValue(in, types, creator));
                }
            }
            // An empty class name gives the bare property map; otherwise the creator builds the
            // object, or a ClassObject is made when the creator is null.
            object = traits.className.length() == 0 ? properties
                    : creator == null ? new ClassObject(traits.className, properties) : creator.create(traits.className, properties);
        }
        objects.set(index, object);
        return object;
    }

    private static String readString(final DataInput in, final TypeRegistry types) throws IOException {
        final int ref = readU29(in);
        if ((ref & 1) == 0) {
            return (String) types.table(1).get(ref >> 1);
        }
        final String value = ModifiedUtf8.readUtf(in, ref >> 1);
        // The empty string is never added to the table, so string reference indexes count only
        // non-empty strings.
        if (value.length() > 0) {
            types.table(1).add(value);
        }
        return value;
    }

    /**
     * A variable-length unsigned 29-bit integer: up to three bytes of 7 bits with a continuation
     * bit, then one byte of 8 bits.
     */
    private static int readU29(final DataInput in) throws IOException {
        // Example: bytes 0x81 0x00 give 1, then (1 << 7) | 0 = 128. After three bytes with the
        // continuation bit the value holds 21 bits, and the fourth byte supplies a full 8 more,
        // for 29 bits.
        int value = 0;
        for (int i = 0; i < 3; i++) {
            final int b = in.readUnsignedByte();
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        return (value << 8) | in.readUnsignedByte();
    }

    private Amf3Input() {
    }
}
