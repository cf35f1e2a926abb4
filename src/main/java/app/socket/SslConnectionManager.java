package app.socket;

import app.socket.ssl.RefCallback;
import app.socket.ssl.SslThread;

import app.core.util.LockTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one SslThread per client reference and removes it when the thread reports its close
 * through onClosed.
 */
public class SslConnectionManager implements RefCallback {

    private static SslConnectionManager instance;

    /**
     * Lazy creation is not synchronized, so two threads calling this first at once can each build
     * an instance.
     */
    public static SslConnectionManager getInstance() {
        if (instance == null) {
            instance = new SslConnectionManager();
        }
        return instance;
    }

    // Concurrent: each SslThread removes its own entry through onClosed, on its own thread.
    Map<Integer, SslThread> connections = new ConcurrentHashMap<Integer, SslThread>();

    private SslConnectionManager() {
    }

    @Override
    public void onClosed(int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", ref);
            connections.remove(ref);

        } finally {
            LockTracer.exit();
        }
    }

    public void cancelConnection(final int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Cancel - iClientReference=%d", ref);
            SslThread connection = connections.get(ref);
            // A ref that is unknown or already closed is ignored here instead of throwing.
            if (connection != null) {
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
            SslThread connection = connections.get(ref);
            // This only queues eClose, and the socket is shut down later on the SslThread's own
            // thread. A ref that is unknown or already closed is ignored.
            if (connection != null) {
                connection.close();
                connections.remove(ref);
            }
        } finally {
            LockTracer.exit();
        }
    }

    public void connect(final int ref, String sIpAddress, int iPort, String sSslServiceName, final SslCallback listener) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s", ref, sIpAddress, iPort, sSslServiceName);
            SslThread connection = new SslThread(ref, listener, this, sIpAddress, iPort, sSslServiceName);
            Thread sslThread = new Thread(connection);
            sslThread.setPriority(Thread.MAX_PRIORITY);
            // The entry is stored before start so that an early onClosed from the new thread finds
            // it and removes it.
            connections.put(ref, connection);
            sslThread.start();
        } finally {
            LockTracer.exit();
        }
    }

    public void send(final int ref, byte[] data) {
        // Runs without LockTracer; data for an unknown or already closed ref is dropped.
        SslThread connection = connections.get(ref);
        if (connection != null) {
            connection.send(data);
        }
    }
}
