/*
 * Each test drives a shared manager singleton through a Recorder, whose callbacks from all three
 * protocols append text to one queue. The test then reads that queue in order, with a timeout on
 * each read. assertCloseEnds also counts new threads by looking at stack traces before and after
 * connecting. Every test uses its own connection ids on the shared managers.
 */
package app.socket;

import static org.junit.Assert.*;

import GarleLin.CLock;

import app.socket.ssl.SslMessage;
import app.socket.ssl.TaskQueue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The managers' own calls with a callback handed in: close() reports connected, data, closed in
 * that order and ends the connection and its threads; a connection that fails to open reports an
 * error and later calls on it are ignored. And the pool of write messages behind a burst of sends
 * stays first-in first-out when it grows past 50.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagersTest {
    /**
     * One string per callback, added on the managers' threads and taken off by the test thread in
     * arrival order.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * SSL and UDP callbacks record the same strings as TCP, so one set of assertions covers all
     * three. Only SSL's onClosed keeps its flag, which gives "closed false".
     */
    private class Recorder implements TcpCallback, SslCallback, UdpCallback {
        public void onTcpConnected(int ref) { events.add("connected"); }
        public void onTcpData(int ref, byte[] data, int len) { events.add("data " + new String(data, 0, len)); }
        public void onTcpError(int ref, String error) { events.add("error " + error); }
        public void onTcpClosed(int ref) { events.add("closed"); }
        public void onConnected(int ref) { onTcpConnected(ref); }
        public void onData(int ref, byte[] data, int len) { onTcpData(ref, data, len); }
        public void onError(int ref, String error, boolean isConnectionOpen) { onTcpError(ref, error); }
        public void onClosed(int ref, boolean error) { events.add("closed " + error); }
        public void onUdpConnected(int ref) { onTcpConnected(ref); }
        public void onUdpData(int ref, byte[] data, int len) { onTcpData(ref, data, len); }
        public void onUdpError(int ref, String error) { onTcpError(ref, error); }
        public void onUdpClosed(int ref) { onTcpClosed(ref); }
    }

    private String next() throws InterruptedException {
        // Returns null after 10 s with no event, so an equality assertion fails instead of
        // hanging.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /** The threads running app.socket.ssl code. */
    private static Set<Thread> socketThreads() {
        Set<Thread> found = new HashSet<>();
        // A thread counts if any frame on its stack is in app.socket.ssl. The set is a snapshot
        // taken at the moment of the call.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().startsWith("app.socket.ssl."))
                    found.add(e.getKey());
        return found;
    }

    private void assertCloseEnds(EchoServers server, Runnable connect, Runnable send, Runnable close, String closed) throws Exception {
        // Taking the snapshot before connecting leaves out threads still running from other tests.
        Set<Thread> before = socketThreads();
        connect.run();
        assertEquals("connected", next());
        send.run();
        assertEquals("data abc", next());
        Set<Thread> mine = socketThreads();
        mine.removeAll(before);
        // Opening the connection must have started exactly two such threads, and each must end
        // after close.
        assertEquals(2, mine.size());
        close.run();
        assertEquals(closed, next());
        // The server must see the connection end within 10 s.
        assertTrue(server.awaitEnd());
        for (Thread t : mine) {
            t.join(10000);
            assertFalse(t.isAlive());
        }
        // Within 100 ms after close, no further callback may arrive, such as a second closed or an
        // error.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messagePoolKeepsOrderWhenItGrows() {
        TaskQueue pool = new TaskQueue();
        List<SslMessage> expected = new ArrayList<>();
        // Adds 50 messages (i 0..49), polls the first 10 after the 50th add, then adds 11 more.
        // That leaves 51 in the pool, past 50, expected to come out as messages 10..60 in order.
        for (int i = 0; i < 61; i++) {
            SslMessage m = new SslMessage();
            pool.add(m);
            if (i >= 10)
                expected.add(m);
            // This loop runs only when i is 49.
            for (int j = 0; i == 49 && j < 10; j++)
                pool.poll();
        }
        List<SslMessage> out = new ArrayList<>();
        while (pool.getSize() > 0)
            out.add(pool.poll());
        assertEquals(expected, out);
    }

    @Test
    public void tcpCloseReportsInOrderAndEndsThreads() throws Exception {
        TcpConnectionManager tcp = TcpConnectionManager.getInstance();
        try (EchoServers server = EchoServers.tcp()) {
            assertCloseEnds(server, () -> tcp.connect(11, "127.0.0.1", server.port, new Recorder()),
                    () -> tcp.send(11, "abc".getBytes()), () -> tcp.closeConnection(11), "closed");
        }
    }

    @Test
    public void sslCloseReportsInOrderAndEndsThreads() throws Exception {
        SslConnectionManager ssl = SslConnectionManager.getInstance();
        try (EchoServers server = EchoServers.tls("localhost")) {
            assertCloseEnds(server, () -> ssl.connect(12, "127.0.0.1", server.port, "localhost", new Recorder()),
                    () -> ssl.send(12, "abc".getBytes()), () -> ssl.closeConnection(12), "closed false");
        }
    }

    /** Waits for a failed open's error; the connection drops its entry in the same CLock hold. */
    private void awaitError() throws InterruptedException {
        // If no event arrives within 10 s, next() returns null and startsWith throws, which fails
        // the test.
        assertTrue(next().startsWith("error"));
        CLock.getInstance().myLock();
        CLock.getInstance().myUnlock();
    }

    /**
     * A connection that fails to open (a refused port, a host that does not resolve) reports an
     * error and drops its entry: closing, cancelling or sending on it afterwards is ignored.
     */
    @Test
    public void failedOpenReportsErrorAndLaterCallsAreIgnored() throws Exception {
        int refused;
        // Binding port 0 picks a free loopback port. Closing the socket right away leaves nothing
        // listening there, so a connect is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = s.getLocalPort();
        }
        TcpConnectionManager tcp = TcpConnectionManager.getInstance();
        tcp.connect(21, "127.0.0.1", refused, new Recorder());
        awaitError();
        tcp.closeConnection(21);
        tcp.cancelConnection(21);
        tcp.send(21, "abc".getBytes());
        SslConnectionManager ssl = SslConnectionManager.getInstance();
        ssl.connect(22, "127.0.0.1", refused, "localhost", new Recorder());
        awaitError();
        ssl.closeConnection(22);
        ssl.cancelConnection(22);
        ssl.send(22, "abc".getBytes());
        UdpConnectionManager udp = UdpConnectionManager.getInstance();
        // Names under .invalid are reserved never to resolve.
        udp.connect(23, "nohost.invalid", 5060, new Recorder());
        awaitError();
        udp.send(23, "abc".getBytes());
        // None of the seven calls on the failed connections may produce a callback.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }
}
