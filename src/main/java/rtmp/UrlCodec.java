/*
 * Static helpers that build tunnel request paths and turn a reply's interval byte into
 * milliseconds.
 */
package rtmp;

/**
 * Request paths and the poll interval of the RTMPT tunnel.
 */
public final class UrlCodec {

    /**
     * "/command/session/sequence", e.g. "/send/abc/3".
     */
    public static String buildUri(final String command, final String sessionId, final int sequence) {
        return "/" + command + "/" + sessionId + "/" + sequence;
    }

    /**
     * The interval byte that starts each reply body asks the client to wait that many tens of
     * milliseconds before its next idle poll.
     */
    public static int toPollInterval(final int value) {
        // Values below 1 count as 1: 5 gives 50 ms, while 0 or -2 give 10 ms.
        return 10 * Math.max(1, value);
    }

    private UrlCodec() {
    }
}
