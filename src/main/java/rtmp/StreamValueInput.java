/*
 * Static entry points that read one AMF0 value or string from any InputStream. DataInputStream
 * adds no buffering, so wrapping the stream afresh for each call leaves no bytes behind.
 */
package rtmp;

import com.quanoria.uv.amf.IObjectCreator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link Amf0Input} over a plain input stream.
 */
public final class StreamValueInput {

    public static Object readValue(final InputStream in, final TypeRegistry types, final IObjectCreator creator) throws IOException {
        return Amf0Input.readValue(new DataInputStream(in), types, creator);
    }

    public static String readString(final InputStream in) throws IOException {
        return Amf0Input.readString(new DataInputStream(in));
    }

    private StreamValueInput() {
    }
}
