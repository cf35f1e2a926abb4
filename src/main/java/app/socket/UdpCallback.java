package app.socket;

/**
 * Events for one UDP connection, each tagged with the client reference.
 */
public interface UdpCallback {
    void onConnected2(int ref);

    void onData2(int ref, byte[] data, int len);

    void onError(int ref, String error);

    void onClosed(int ref);
}
