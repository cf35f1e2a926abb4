package app.socket;

/**
 * Events for one TCP connection, each tagged with the client reference.
 */
public interface TcpCallback {
    void onConnected3(int ref);

    void onData3(int ref, byte[] data, int len);

    void onError2(int ref, String error);

    void onClosed2(int ref);
}
