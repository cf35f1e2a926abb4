/*
 * Events a TCP connection reports to its client, each carrying the client's reference.
 */
package app.socket;

public interface TcpCallback {
    void onTcpConnected(int ref);

    void onTcpData(int ref, byte[] data, int len);

    void onTcpError(int ref, String error);

    void onTcpClosed(int ref);
}
