/*
 * Keeps one UdpTalkThread per client reference in a map, each started at maximum thread priority,
 * and routes send and cancel calls to it by that reference. There is no close method.
 * cancelConnection removes an entry directly, and onClosed removes it when a thread reports its
 * end; onClosed gets those reports because the manager is the UdpCloseCallback given to each
 * thread.
 */
package app.socket;

import app.socket.ssl.UdpCloseCallback;
import app.socket.ssl.UdpTalkThread;

import app.core.util.LockTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpConnectionManager implements UdpCloseCallback {

    private static UdpConnectionManager instance;

    public static UdpConnectionManager getInstance() {
        if (instance == null) {
            instance = new UdpConnectionManager();
        }
        return instance;
    }

    // Concurrent: a UdpTalkThread that fails removes its own entry through onClosed, on its own
    // thread.
    Map<Integer, UdpTalkThread> connections = new ConcurrentHashMap<Integer, UdpTalkThread>();

    private UdpConnectionManager() {
    }

    /**
     * A ref that is already gone is ignored, so this may run after cancelConnection.
     */
    @Override
    public void onClosed(int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", ref);
            connections.remove(ref);

        } finally {
            LockTracer.exit();
        }
    }

    public void cancelConnection(final int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Cancel - iClientReference=%d", ref);
            UdpTalkThread connection = connections.get(ref);
            if (connection != null) {
                connection.cancel();
                connections.remove(ref);
            }
        } finally {
            LockTracer.exit();
        }
    }

    /**
     * A ref still registered is replaced, and the older thread can no longer be reached by send or
     * cancelConnection.
     */
    public void connect(final int ref, String sIpAddress, int iPort, final UdpCallback listener) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", ref, sIpAddress, iPort);
            UdpTalkThread connection = new UdpTalkThread(ref, listener, this, sIpAddress, iPort);
            Thread udpThread = new Thread(connection);
            udpThread.setPriority(Thread.MAX_PRIORITY);
            connections.put(ref, connection);
            udpThread.start();

        } finally {
            LockTracer.exit();
        }
    }

    public void send(final int ref, byte[] data) {
        // Data for an unknown or already closed ref is dropped, as cancel ignores one.
        UdpTalkThread connection = connections.get(ref);
        if (connection != null) {
            connection.write(data);
        }
    }
}
