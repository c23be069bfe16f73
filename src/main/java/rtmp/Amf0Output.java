/*
 * Encodes Java values as AMF0 into a DataOutput by picking a type marker from the value's runtime
 * class and writing its body, recursing for maps, arrays and object properties. Because the
 * instanceof checks run in a fixed order, a value matching several branches takes the first one.
 * byte[] and the AMF3 collection types are handed to Amf3Output, which writes its own switch
 * marker. Nothing is shared between calls: no reference table is kept, so a value reached twice is
 * written twice. The registry and creator are only passed on to those recursive and AMF3 calls.
 */
package rtmp;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes AMF0 values, each in full (no references). Maps go out as anonymous objects, ClassObject
 * and other Java objects (their public fields) as typed objects, arrays and collections as strict
 * arrays; byte[] and the AMF3 types switch to AMF3.
 */
public final class Amf0Output {

    /**
     * Every Number, integral or not, goes out as an 8-byte double, so an Integer 5 is written as
     * 5.0. The order matters: a Map is caught before the Collection branch, and byte[] is not an
     * Object[], so it reaches the AMF3 branch.
     */
    public static void writeValue(final DataOutput out, final Object value, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            out.writeByte(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The limit counts UTF-8 bytes, not chars: a string of 70000 bytes takes the
            // long-string marker 0x0C with a 32-bit length, and one of 65535 bytes still fits the
            // 16-bit form.
            if (bytes.length > 0xFFFF) {
                out.writeByte(0x0C);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(0x02);
                out.writeShort(bytes.length);
            }
            out.write(bytes);
        } else if (value instanceof Date) {
            out.writeByte(0x0B);
            out.writeDouble(((Date) value).getTime());
            // The 16-bit time zone field that follows the milliseconds is always written as zero.
            out.writeShort(0);
        } else if (value instanceof Document) {
            final byte[] bytes = toXml((Document) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(0x0F);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof Map) {
            out.writeByte(0x03);
            writeProperties(out, (Map<?, ?>) value, types, creator);
        } else if (value instanceof Object[] || value instanceof Collection) {
            // A collection is turned into an array first, so its items go out in its iteration
            // order, each one encoded by a recursive call.
            final Object[] array = value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray();
            out.writeByte(0x0A);
            out.writeInt(array.length);
            for (final Object item : array) {
                writeValue(out, item, types, creator);
            }
        } else if (value instanceof byte[] || value instanceof Array || value instanceof ArrayCollection || value instanceof ObjectProxy) {
            Amf3Output.writeValue(out, value, types, creator);
        } else {
            // Any other object becomes a typed object: its class name as a plain string, then its
            // properties.
            final ClassObject object = describe(value);
            out.writeByte(0x10);
            writeString(out, object.className);
            writeProperties(out, object.propertyValues, types, creator);
        }
    }

    /**
     * A string without type marker: a 16-bit length and UTF-8 bytes.
     */
    public static void writeString(final DataOutput out, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Keys go through String.valueOf, so a null key is written as "null". The list ends with an
     * empty name (a zero length) followed by the object-end marker 0x09.
     */
    private static void writeProperties(final DataOutput out, final Map<?, ?> map, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            writeString(out, String.valueOf(entry.getKey()));
            writeValue(out, entry.getValue(), types, creator);
        }
        out.writeShort(0);
        out.writeByte(0x09);
    }

    /**
     * A ClassObject as it is; any other object as its class name and public instance fields.
     */
    static ClassObject describe(final Object value) throws IOException {
        if (value instanceof ClassObject) {
            return (ClassObject) value;
        }
        // getFields returns public fields, inherited ones included; static fields are left out so
        // only per-instance state is sent.
        final ClassObject object = new ClassObject(value.getClass().getName());
        try {
            for (final Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    object.propertyValues.put(field.getName(), field.get(value));
                }
            }
        } catch (final IllegalAccessException e) {
            throw new IOException("Cannot encode " + value.getClass().getName(), e);
        }
        return object;
    }

    /**
     * Serializes the whole DOM with a default Transformer; any failure, from creating the
     * transformer or from the transform itself, comes out as an IOException.
     */
    static String toXml(final Document document) throws IOException {
        try {
            final StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (final Exception e) {
            throw new IOException("Cannot encode XML: " + e.getMessage());
        }
    }

    private Amf0Output() {
    }
}
