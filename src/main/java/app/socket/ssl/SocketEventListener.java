/*
 * Receives the bytes and the close of a TCP connection from TcpListenThread.
 */
package app.socket.ssl;

public interface SocketEventListener {
    void onClosed();

    void onData(byte[] data, int len);

}
