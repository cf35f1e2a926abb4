package app.socket.ssl;

/**
 * Callback that receives a single integer reference.
 */
public interface RefCallback {
    void onRef(int ref);
}
