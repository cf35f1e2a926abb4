/*
 * Receives the ref of a UdpTalkThread connection when it closes or fails.
 */
package app.socket.ssl;

public interface UdpCloseCallback {
    void onClosed(int ref);
}
