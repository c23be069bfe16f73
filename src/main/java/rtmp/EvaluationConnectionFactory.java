/*
 * A factory that ignores the requested protocol, prints a notice to standard error and always
 * returns an RtmpConnector for the given host and port, run on the supplied scheduler.
 */
package rtmp;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public final class EvaluationConnectionFactory implements ConnectionFactory {

  private final ScheduledExecutorService scheduler;

  public EvaluationConnectionFactory(final ScheduledExecutorService executor) {
    scheduler = executor;
  }

  /**
   * Creates new connection, always without tunneling.
   */
  @Override
  public ConnectionParams createConnection(final String protocol, final String host, final int port, final Map<String, Object> params) {
    System.err.println(
      RtmpClient.getClientName() + " evaluation version supports RTMP protocol only!"
    );

    // Writes into the caller's map, so params must be mutable. The change is visible to the caller
    // and also reaches the connector.
    params.put("useTunneling", false);

    return new RtmpConnector(scheduler, params, host, port);
  }
}
