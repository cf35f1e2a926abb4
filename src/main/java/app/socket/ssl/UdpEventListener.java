/*
 * Receives datagrams and the close of a UDP socket from UdpListenThread.
 */
package app.socket.ssl;

public interface UdpEventListener {
    void onData(byte[] data, int len);

    void onClosed();
}
