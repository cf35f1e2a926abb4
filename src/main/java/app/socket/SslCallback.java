/*
 * Events an SSL connection reports to its client, each carrying the client's reference.
 */
package app.socket;

public interface SslCallback {
    void onConnected(int ref);

    void onData(int ref, byte[] data, int len);

    void onError(int ref, String error, boolean isConnectionOpen);

    void onClosed(int ref, boolean error);
}
