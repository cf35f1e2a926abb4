package app.socket.ssl;

/**
 * Called with the connection's ref once an SSL connection has closed.
 */
public interface RefCallback {
    void onClosed(int ref);
}
