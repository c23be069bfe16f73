/*
 * Starts one embedded Red5 server for the whole test JVM and hands out its ports, media folder and
 * keystore. Every accessor first calls start. start is synchronized and returns at once after its
 * first run, so the first test to ask for any of these values pays for the startup. start picks
 * three loopback ports and builds a self-signed keystore with keytool. It passes the ports and
 * paths to red5.xml through system properties, then serves that Spring context's RTMPT servlet
 * through an embedded Tomcat. A shutdown hook stops Tomcat and closes the context when the JVM
 * exits.
 */
package com.quanoria.uv.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the Red5 server of the tests (configured by red5.xml) once per JVM, on 127.0.0.1 at free
 * ports, with a fresh media folder and a keystore made by keytool; its RTMPT servlet runs in an
 * embedded Tomcat. It stops when the JVM exits.
 */
public final class Red5Server {
    public static final String HOST = "127.0.0.1";
    public static final String KEYSTORE_PASSWORD = "password";
    private static int rtmpPort;
    private static int rtmpsPort;
    private static int rtmptPort;
    private static File mediaDir;
    private static File keystore;

    public static synchronized void start() {
        // A non-null mediaDir doubles as the started flag, and because start is synchronized only
        // one thread ever runs the setup.
        if (mediaDir != null) {
            return;
        }
        try {
            rtmpPort = freePort();
            rtmpsPort = freePort();
            rtmptPort = freePort();
            mediaDir = Files.createTempDirectory("red5-media").toFile();
            keystore = new File(Files.createTempDirectory("red5-tls").toFile(), "keystore.jks");
            final Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "red5", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
                    "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            // waitFor blocks until keytool exits, and any non-zero exit code stops the startup.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            // These properties must be set before the context is created, because
            // GenericXmlApplicationContext loads and refreshes red5.xml in its constructor. The
            // RTMPT port is not among them: only the Tomcat connector below uses it.
            System.setProperty("red5.deployment.type", "embedded");
            System.setProperty("red5.rtmp.port", String.valueOf(rtmpPort));
            System.setProperty("red5.rtmps.port", String.valueOf(rtmpsPort));
            System.setProperty("red5.media.dir", mediaDir.getAbsolutePath());
            System.setProperty("red5.keystore", keystore.getAbsolutePath());
            final GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:red5.xml");

            final Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(Files.createTempDirectory("red5-tomcat").toString());
            // The connector listens on the RTMPT port and binds to HOST only. setConnector makes
            // it Tomcat's default connector.
            final Connector connector = new Connector();
            connector.setPort(rtmptPort);
            connector.setProperty("address", HOST);
            tomcat.getService().addConnector(connector);
            tomcat.setConnector(connector);
            final Context root = tomcat.addContext("", null);
            // The servlet is the rtmptServlet bean, so it is an instance owned by the Red5 context
            // rather than one Tomcat creates.
            Tomcat.addServlet(root, "rtmpt", (Servlet) context.getBean("rtmptServlet"));
            // Each command path, such as /open/... or /idle/..., is routed to that one servlet.
            for (final String command : new String[] { "fcs", "open", "send", "idle", "close" }) {
                root.addServletMappingDecoded("/" + command + "/*", "rtmpt");
            }
            tomcat.start();

            // Tomcat is stopped before the context is closed, so the servlet stops taking requests
            // before the beans behind it go away.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    tomcat.stop();
                } catch (final LifecycleException e) {
                    // the JVM is ending anyway
                }
                context.close();
            }));
        } catch (final IOException | InterruptedException | LifecycleException e) {
            // Checked failures are rethrown as IllegalStateException, so neither start nor the
            // accessors need a throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static int rtmpPort() {
        start();
        return rtmpPort;
    }

    public static int rtmpsPort() {
        start();
        return rtmpsPort;
    }

    public static int rtmptPort() {
        start();
        return rtmptPort;
    }

    public static File mediaDir() {
        start();
        return mediaDir;
    }

    public static File keystore() {
        start();
        return keystore;
    }

    /**
     * protocol://127.0.0.1:port/app
     */
    public static String url(final String protocol, final int port) {
        return protocol + "://" + HOST + ":" + port + "/app";
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed on return so that Red5
     * or Tomcat can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Red5Server() {
    }
}
