package com.quanoria.uv.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the Red5 server of the tests (configured by red5.xml) once per JVM, on 127.0.0.1 at free
 * ports, with a fresh media folder; it stops when the JVM exits.
 */
public final class Red5Server {
    public static final String HOST = "127.0.0.1";
    private static int rtmpPort;
    private static File mediaDir;

    public static synchronized void start() {
        if (mediaDir != null) {
            return;
        }
        try {
            rtmpPort = freePort();
            mediaDir = Files.createTempDirectory("red5-media").toFile();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("red5.deployment.type", "embedded");
        System.setProperty("red5.rtmp.port", String.valueOf(rtmpPort));
        System.setProperty("red5.media.dir", mediaDir.getAbsolutePath());
        final GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:red5.xml");
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));
    }

    public static int rtmpPort() {
        start();
        return rtmpPort;
    }

    public static File mediaDir() {
        start();
        return mediaDir;
    }

    /**
     * rtmp://127.0.0.1:port/app
     */
    public static String url(final String protocol, final int port) {
        return protocol + "://" + HOST + ":" + port + "/app";
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Red5Server() {
    }
}
