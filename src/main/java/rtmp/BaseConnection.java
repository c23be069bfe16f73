/*
 * Base for tunnelled connections, built on AbstractTransport with a named parameter map and a
 * bandwidth counter. It derives the poll period and the ident setting from those parameters, and
 * records traffic by advancing the byte and acknowledgement counts together.
 */
package rtmp;

import java.util.Map;

/**
 * The transport support of a tunnelled connection: its parameters, byte counts, socket settings
 * and the polling period.
 */
public abstract class BaseConnection extends AbstractTransport implements ConnectionParams {

    /**
     * The one-byte body of the tunnel's ident, open, idle and close requests.
     */
    protected final byte[] commandBody = { 0 };

    private final String name;

    public BaseConnection(final String name, final Map<String, Object> parameters) {
        this(name, parameters, new BandwidthCounter());
    }

    public BaseConnection(final String name, final Map<String, Object> parameters, final BandwidthCounter counter) {
        super(parameters, counter);
        this.name = name;
    }

    /**
     * The scheme this connection was made for, "rtmpt" or "rtmps".
     */
    public String getHost() {
        return name;
    }

    public BandwidthMonitor getState() {
        return getBandwidth();
    }

    /**
     * The poller runs once per IO timeout.
     */
    protected final int getPollPeriod() {
        return getIoTimeout();
    }

    /**
     * Off unless the parameter is set to true.
     */
    protected final boolean isIdentRequired() {
        return getBooleanParam("rtmptEnableFcsIdent", false);
    }

    /**
     * The read count and the read acknowledgement count move together by the same amount; the cast
     * requires the bandwidth monitor to be a BandwidthCounter.
     */
    protected final void addBytesRead(final int count) {
        ((BandwidthCounter) getBandwidth()).recordRead(count);
        ((BandwidthCounter) getBandwidth()).recordReadAck(count);
    }

    protected final void addBytesWritten(final int count) {
        ((BandwidthCounter) getBandwidth()).recordWritten(count);
        ((BandwidthCounter) getBandwidth()).recordWriteAck(count);
    }
}
