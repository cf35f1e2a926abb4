/*
 * Receives the ref of a TcpTalkThread connection when it closes or fails.
 */
package app.socket.ssl;

public interface TcpCloseCallback {
    void onClosed(int ref);
}
