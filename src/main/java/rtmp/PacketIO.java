/*
 * Each tunnel request is written as a POST line, then a header block built once by
 * buildHeaderPrefix and reused, then Content-Length and the blank line. readResponseHeader parses
 * the reply headers line by line into a buffer the caller supplies. It leaves the stream at the
 * first body byte.
 */
package rtmp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP requests and response headers of the RTMPT tunnel.
 */
public final class PacketIO {

    /**
     * Header lines sent with every request.
     */
    public static byte[] buildHeaderPrefix(final String host, final int port, final String contentType, final String userAgent, final boolean viaProxy) {
        // Each line ends in CRLF but no blank line is added, because writeRequestHeader ends the
        // headers after Content-Length. Proxy-Connection is sent only when viaProxy is set.
        return ("Host: " + host + ":" + port + "\r\n"
                + "Accept: */*\r\n"
                + "User-Agent: " + userAgent + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Connection: Keep-Alive\r\n"
                + (viaProxy ? "Proxy-Connection: Keep-Alive\r\n" : "")
                + "Cache-Control: no-cache\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static void writeRequestHeader(final OutputStream out, final String uri, final byte[] prefix, final int length) throws IOException {
        out.write(("POST " + uri + " HTTP/1.1\r\n").getBytes(StandardCharsets.US_ASCII));
        // A null prefix gives a request with just the POST line and Content-Length.
        if (prefix != null) {
            out.write(prefix);
        }
        // length must be the body's byte count; the body must follow directly after the blank
        // line.
        out.write(("Content-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads the response headers; returns the content length, or -1 when the status is not 200.
     */
    public static int readContentLength(final InputStream in, final byte[] lineBuffer) throws IOException {
        return readResponseHeader(in, lineBuffer)[0];
    }

    /**
     * Reads the response headers; returns the content length (-1 when the status is not 200) and
     * 1 when the server closes the connection after this response, else 0.
     */
    public static int[] readResponseHeader(final InputStream in, final byte[] lineBuffer) throws IOException {
        final String status = readLine(in, lineBuffer);
        // For example, "HTTP/1.1 200 " passes and "HTTP/1.1 404 Not Found" fails.
        final boolean ok = status.startsWith("HTTP/") && status.contains(" 200");
        int length = 0;
        int close = 0;
        // Every header line is consumed even on a non-200 status, so the stream always ends up at
        // the body.
        for (String line = readLine(in, lineBuffer); line.length() > 0; line = readLine(in, lineBuffer)) {
            final int colon = line.indexOf(':');
            final String name = colon < 0 ? line : line.substring(0, colon).trim();
            final String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if ("Content-Length".equalsIgnoreCase(name)) {
                // An unparseable value gives -1; a missing header leaves 0.
                length = NumberParser.parseIntOr(value, -1);
            } else if ("Connection".equalsIgnoreCase(name) && "close".equalsIgnoreCase(value)) {
                close = 1;
            }
        }
        // For example, a 200 reply with "Content-Length: 17" and "Connection: close" gives {17,
        // 1}.
        return new int[] { ok ? length : -1, close };
    }

    private static String readLine(final InputStream in, final byte[] buffer) throws IOException {
        int n = 0;
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException("Connection closed in a response header");
            }
            // CR bytes are dropped wherever they appear. Bytes beyond the buffer are still
            // consumed but not stored, so long lines are cut to the buffer length.
            if (b != '\r' && n < buffer.length) {
                buffer[n++] = (byte) b;
            }
        }
        // ISO-8859-1 turns each stored byte into exactly one char.
        return new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
    }

    private PacketIO() {
    }
}
