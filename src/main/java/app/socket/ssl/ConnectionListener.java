package app.socket.ssl;

/**
 * Reports the close of a connection (after an error or not), errors and received bytes.
 */
public interface ConnectionListener {
    void onClosed(boolean error);
    void onError(String s);
    void onData(byte[] data, int len);
}
