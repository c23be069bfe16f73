package rtmp;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Connection factory that delegates to a wrapped factory chain.
 *
 */
public final class DefaultConnectionFactory implements ConnectionFactory {

    /**
     * Factory that creates the connections
     */
    private final ConnectionFactory delegate;

    /**
     * Constructs connection factory.
     *
     * @param executor
     *            shared executor service
     */
    public DefaultConnectionFactory(ScheduledExecutorService executor) {
        // Every request passes through the GuardedConnectionFactory before reaching the
        // EvaluationConnectionFactory it wraps.
        final ConnectionFactory viaExternalFactory = new GuardedConnectionFactory(new EvaluationConnectionFactory(executor));
        this.delegate = viaExternalFactory;
    }

    public ConnectionParams createConnection(String protocol, String host, int port, Map<String, Object> params) {
        // Arguments are passed on unchanged.
        return this.delegate.createConnection(protocol, host, port, params);
    }
}
