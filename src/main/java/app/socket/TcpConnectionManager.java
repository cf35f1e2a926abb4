/*
 * Keeps one TcpTalkThread per client reference in a map and routes send, close and cancel calls to
 * it by that reference. connect registers the thread before starting it. cancelConnection and
 * closeConnection remove the entry themselves, and onClosed removes it when a thread reports its
 * close; onClosed receives those reports because the manager is the TcpCloseCallback handed to
 * each thread. Every method except send runs between LockTracer.enter and exit.
 */
package app.socket;

import app.socket.ssl.TcpCloseCallback;
import app.socket.ssl.TcpTalkThread;

import app.core.util.LockTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpConnectionManager implements TcpCloseCallback {

    private static TcpConnectionManager instance;

    public static TcpConnectionManager getInstance() {
        if (instance == null) {
            instance = new TcpConnectionManager();
        }
        return instance;
    }

    // Concurrent: each TcpTalkThread removes its own entry through onClosed, on its own thread.
    Map<Integer, TcpTalkThread> connections = new ConcurrentHashMap<Integer, TcpTalkThread>();

    private TcpConnectionManager() {
    }

    /**
     * Removing a ref that is already gone has no effect, so this may follow closeConnection or
     * cancelConnection.
     */
    @Override
    public void onClosed(int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", ref);
            connections.remove(ref);

        } finally {
            LockTracer.exit();
        }
    }

    public void cancelConnection(final int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Cancel - iClientReference=%d", ref);
            TcpTalkThread connection = connections.get(ref);
            if (connection != null) {
                // The thread is told to stop before its entry goes, and a later send with this ref
                // is dropped.
                connection.cancel();
                connections.remove(ref);
            }
        } finally {
            LockTracer.exit();
        }
    }

    public void closeConnection(final int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Close - iClientReference=%d", ref);
            TcpTalkThread connection = connections.get(ref);
            if (connection != null) {
                connection.close();
                connections.remove(ref);
            }
        } finally {
            LockTracer.exit();
        }
    }

    /**
     * Reusing a ref that is still registered replaces its entry. The older thread keeps running
     * but can no longer be reached here, and an onClosed for that ref removes whichever entry is
     * current.
     */
    public void connect(final int ref, String sIpAddress, int iPort, final TcpCallback listener) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", ref, sIpAddress, iPort);
            TcpTalkThread connection = new TcpTalkThread(ref, listener, this, sIpAddress, iPort);
            Thread tcpThread = new Thread(connection);
            connections.put(ref, connection);
            tcpThread.start();
        } finally {
            LockTracer.exit();
        }
    }

    public void send(final int ref, byte[] data) {
        // Data for an unknown or already closed ref is dropped.
        TcpTalkThread connection = connections.get(ref);
        if (connection != null) {
            connection.write(data);
        }
    }
}
