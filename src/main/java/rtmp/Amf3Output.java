/*
 * Encodes a value as AMF3 behind the AMF0 switch marker, choosing the AMF3 type from the value's
 * runtime class and recursing through write for arrays, entries and externalized contents. No
 * string, object or traits references are ever written, so every value is inline and a value
 * reached twice is written twice. Objects that are neither maps nor AMF3 types are reduced through
 * Amf0Output.describe. writeU29 carries every length and flag header, each with its low bit set to
 * mean inline.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Writes a value in AMF3 inside an AMF0 stream: the AMF0 switch marker 0x11, then the AMF3 value,
 * each part in full (no references). Maps go out as anonymous dynamic objects, ClassObject and
 * other Java objects as typed dynamic objects, ArrayCollection and ObjectProxy as their
 * externalizable classes.
 */
public final class Amf3Output {

    /**
     * The registry and creator are not used by this writer: each call writes one 0x11 marker and
     * then the value.
     */
    public static void writeValue(final DataOutput out, final Object value, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        out.writeByte(0x11);
        write(out, value);
    }

    private static void write(final DataOutput out, final Object value) throws IOException {
        if (value == null) {
            out.writeByte(0x01);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 0x03 : 0x02);
        } else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
                && ((Number) value).intValue() >= -(1 << 28) && ((Number) value).intValue() < (1 << 28)) {
            out.writeByte(0x04);
            writeU29(out, ((Number) value).intValue() & 0x1FFFFFFF);
        } else if (value instanceof Number) {
            out.writeByte(0x05);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte(0x06);
            writeString(out, (String) value);
        } else if (value instanceof Date) {
            out.writeByte(0x08);
            // A U29 of 1 marks an inline date, with no reference index, followed by the
            // milliseconds as a double.
            writeU29(out, 1);
            out.writeDouble(((Date) value).getTime());
        } else if (value instanceof Document) {
            out.writeByte(0x07);
            writeString(out, Amf0Output.toXml((Document) value));
        } else if (value instanceof byte[]) {
            out.writeByte(0x0C);
            // Byte length shifted left with the inline bit set: 3 bytes give a header of 7.
            writeU29(out, (((byte[]) value).length << 1) | 1);
            out.write((byte[]) value);
        } else if (value instanceof Object[] || value instanceof Collection) {
            writeArray(out, null, value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray());
        } else if (value instanceof Array) {
            writeArray(out, ((Array) value).map, ((Array) value).list.toArray());
        } else if (value instanceof ArrayCollection) {
            writeExternal(out, ArrayCollection.CLASS_NAME, ((ArrayCollection) value).array);
        } else if (value instanceof ObjectProxy) {
            writeExternal(out, ObjectProxy.CLASS_NAME, ((ObjectProxy) value).object);
        } else if (value instanceof Map) {
            writeObject(out, "", (Map<?, ?>) value);
        } else {
            final ClassObject object = Amf0Output.describe(value);
            writeObject(out, object.className, object.propertyValues);
        }
    }

    /**
     * The header holds only the dense count. When there are no named entries, the empty string
     * that ends the named part is written alone.
     */
    private static void writeArray(final DataOutput out, final Map<String, Object> named, final Object[] dense) throws IOException {
        out.writeByte(0x09);
        writeU29(out, (dense.length << 1) | 1);
        if (named != null) {
            writeEntries(out, named);
        } else {
            writeString(out, "");
        }
        for (final Object item : dense) {
            write(out, item);
        }
    }

    /**
     * Inline traits with no sealed members and the dynamic flag (0x0B), the class name, then the
     * entries up to an empty name.
     */
    private static void writeObject(final DataOutput out, final String className, final Map<?, ?> properties) throws IOException {
        out.writeByte(0x0A);
        writeU29(out, 0x0B);
        writeString(out, className);
        writeEntries(out, properties);
    }

    /**
     * Inline traits of an externalizable class (0x07), the class name, then its one value.
     */
    private static void writeExternal(final DataOutput out, final String className, final Object value) throws IOException {
        out.writeByte(0x0A);
        writeU29(out, 0x07);
        writeString(out, className);
        write(out, value);
    }

    private static void writeEntries(final DataOutput out, final Map<?, ?> map) throws IOException {
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            writeString(out, String.valueOf(entry.getKey()));
            write(out, entry.getValue());
        }
        writeString(out, "");
    }

    private static void writeString(final DataOutput out, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The empty string encodes as the single byte 0x01, and that same byte is the end marker
        // written by writeEntries.
        writeU29(out, (bytes.length << 1) | 1);
        out.write(bytes);
    }

    /**
     * Values must be below 2^29. The one- to three-byte forms carry 7 bits per byte with the high
     * bit as a continuation flag; for example, 200 becomes 0x81 0x48. writeByte keeps only the low
     * 8 bits, so the higher bits of each shifted value are dropped.
     */
    private static void writeU29(final DataOutput out, final int value) throws IOException {
        if (value < 0x80) {
            out.writeByte(value);
        } else if (value < 0x4000) {
            out.writeByte((value >> 7) | 0x80);
            out.writeByte(value & 0x7F);
        } else if (value < 0x200000) {
            out.writeByte((value >> 14) | 0x80);
            out.writeByte((value >> 7) | 0x80);
            out.writeByte(value & 0x7F);
        } else {
            // In the four-byte form the last byte carries a full 8 bits, which is why the shifts
            // here are 22, 15 and 8 rather than multiples of 7.
            out.writeByte((value >> 22) | 0x80);
            out.writeByte((value >> 15) | 0x80);
            out.writeByte((value >> 8) | 0x80);
            out.writeByte(value);
        }
    }

    private Amf3Output() {
    }
}
