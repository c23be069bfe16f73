/*
 * A single factory method that builds the transport connection for a protocol, host and port.
 */
package rtmp;

import java.util.Map;

public interface ConnectionFactory {
  ConnectionParams createConnection(final String protocol, final String host, final int port, final Map<String, Object> params);
}
