package app.socket.ssl;

/**
 * Reports connection state changes, errors and received bytes.
 */
public interface ConnectionListener {
    void onState(boolean connected);
    void onError(String s);
    void onData(byte[] data, int len);
}
