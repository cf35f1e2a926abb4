/*
 * Each factory opens a socket on a free loopback port and hands it to a constructor that serves it
 * on daemon threads. The serving loop runs until close() shuts the socket and the blocking accept
 * or receive throws. The TLS server depends on the static block, which runs once per JVM when the
 * class loads. It makes keys with keytool, sets their certificates as the default trust store and
 * installs a host-name verifier, so clients on default SSL settings accept these servers.
 */
package app.socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loopback echo servers for the socket tests. A TCP or TLS connection echoes each chunk and is
 * closed by the server after a chunk ending in '!'; ended counts the connections that ended.
 */
public class EchoServers implements AutoCloseable {
    /**
     * Released once for each TCP or TLS connection that ends; awaitEnd takes one permit per call.
     */
    private final Semaphore ended = new Semaphore(0);
    public final int port;
    /**
     * A ServerSocket or a DatagramSocket, kept only so that close() can shut it.
     */
    private final AutoCloseable server;

    private EchoServers(ServerSocket server) {
        this.server = server;
        this.port = server.getLocalPort();
        // Each accepted connection is served on its own daemon thread, so several clients are
        // served at once. accept throws once the socket is closed, which ends this loop.
        daemon(() -> {
            while (true) {
                Socket s = server.accept();
                daemon(() -> {
                    try (Socket c = s) {
                        InputStream in = c.getInputStream();
                        OutputStream out = c.getOutputStream();
                        byte[] buf = new byte[4096];
                        // read returns -1 at end of stream, so the loop also ends when the client
                        // closes its side.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            // Only the last byte of each read chunk is checked. "ab!" read in one
                            // chunk closes the connection; "a!b" does not.
                            if (buf[n - 1] == '!') break;
                        }
                    } finally {
                        // Also released when the connection fails, for example on a reset, so
                        // awaitEnd sees every ended connection.
                        ended.release();
                    }
                });
            }
        });
    }

    public static EchoServers tcp() throws Exception {
        // Port 0 picks a free port; the backlog is 50 and the socket binds to loopback only.
        return new EchoServers(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    /** A TLS server with a certificate for dnsName ("localhost" or "wrong.test"); both are trusted. */
    public static EchoServers tls(String dnsName) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Only names made by the static block have a key store in made.
        kmf.init(made.get(dnsName), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random select the defaults; only the key manager belongs
        // to this server.
        ctx.init(kmf.getKeyManagers(), null, null);
        return new EchoServers(ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    /** Echoes every datagram to its sender. */
    public static EchoServers udp() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        return new EchoServers(socket);
    }

    private EchoServers(DatagramSocket socket) {
        this.server = socket;
        this.port = socket.getLocalPort();
        daemon(() -> {
            // One packet is reused. receive sets its length to that of each datagram, and anything
            // past 4096 bytes is cut off.
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            while (true) {
                socket.receive(p);
                // Replies to the sender's address with exactly the bytes received.
                socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            }
        });
    }

    public boolean awaitEnd() throws InterruptedException {
        // True if a connection ended within 10 s. Each true result uses up one ended connection.
        return ended.tryAcquire(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // The blocking accept or receive then throws, which ends the serving loop. Connections
        // already accepted keep their own threads.
        server.close();
    }

    private interface Body { void run() throws Exception; }

    /**
     * Daemon threads do not keep the JVM alive while they block. Any exception, including one from
     * a closed socket, ends the thread quietly.
     */
    private static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // The server socket was closed.
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static final char[] PASS = "changeit".toCharArray();
    /**
     * Maps each DNS name to a PKCS12 store that holds its key under alias "k".
     */
    private static final Map<String, KeyStore> made = new HashMap<>();

    /**
     * Makes a key and self-signed certificate for each name the tests use with the JDK's keytool,
     * then does the device's part once (the platform keeps the trust store it first reads): the
     * certificates make the default trust store, and the default host-name verifier checks the
     * certificate's DNS names as Android's does.
     */
    static {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store in memory.
            trusted.load(null, null);
            for (String dnsName : new String[]{"localhost", "wrong.test"}) {
                File file = File.createTempFile("cert", ".p12");
                // createTempFile only reserves a unique name. The empty file is deleted so that
                // keytool creates the store itself instead of reading an empty file.
                file.delete();
                // The SAN extension carries the DNS name that the verifier below checks.
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "k",
                        "-keyalg", "EC", "-dname", "CN=" + dnsName, "-ext", "SAN=dns:" + dnsName, "-validity", "2")
                        .inheritIO().start();
                // Waits up to 60 s. A timeout or a nonzero exit makes class initialisation fail.
                if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                    throw new IllegalStateException("keytool failed");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    ks.load(in, PASS);
                }
                file.delete();
                made.put(dnsName, ks);
                // Only the certificate goes into the trust store, not the private key.
                trusted.setCertificateEntry(dnsName, ks.getCertificate("k"));
            }
            File store = File.createTempFile("trust", ".p12");
            store.deleteOnExit();
            try (OutputStream out = new FileOutputStream(store)) {
                trusted.store(out, PASS);
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            // An exception thrown from a static block surfaces as ExceptionInInitializerError at
            // the first use of the class.
            throw new IllegalStateException(e);
        }
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                // Type 2 is dNSName in X.509, so the subject CN is never consulted. A certificate
                // without SANs returns null, the loop throws, and the host is refused.
                for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames())
                    if (name.get(0).equals(2) && host.equalsIgnoreCase((String) name.get(1)))
                        return true;
            } catch (Exception e) {
                // No certificate, no names.
            }
            return false;
        });
    }
}
