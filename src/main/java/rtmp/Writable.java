/*
 * Lets an object write its own content to a given OutputStream.
 */
package rtmp;

import java.io.IOException;
import java.io.OutputStream;

public interface Writable {
    
    void writeTo (OutputStream out) throws IOException;
}
