/*
 * Events a UDP connection reports to its client, each carrying the client's reference.
 */
package app.socket;

public interface UdpCallback {
    void onUdpConnected(int ref);

    void onUdpData(int ref, byte[] data, int len);

    void onUdpError(int ref, String error);

    void onUdpClosed(int ref);
}
