/*
 * Reads a connected TCP socket on its own thread and passes each chunk of up to 4096 bytes to a
 * SocketEventListener, reusing one buffer for every read. run() sets running and enters
 * receiveLoop, which reads until the peer ends the stream or stop() clears running and the
 * listener. An IOException from the socket is logged and reported as onClosed. Listener calls are
 * made while holding CLock's lock, and stop() takes the same lock, so no callback starts after
 * stop() returns.
 */
package app.socket.ssl;

import GarleLin.CLock;
import app.core.util.AppLog;
import app.core.util.LockTracer;
import shared.MobileVoip.events.EventLog;
import shared.MobileVoip.events.EventLog.EventType;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpListenThread implements Runnable {
    /**
     * Every read reuses this buffer, so a listener must use or copy the bytes before onData
     * returns.
     */
    byte[] buffer;
    Socket socket;
    SocketEventListener listener;
    boolean running;
    DataInputStream stream;

    TcpListenThread(SocketEventListener listener, Socket connection) {
        this.listener = listener;
        this.socket = connection;
        this.buffer = new byte[4096];
    }

    private void receiveLoop() throws IOException {
        int len;
        this.stream = new DataInputStream(this.socket.getInputStream());
        while (this.running) {
            // stop() only clears flags. A read that is already blocked returns when data arrives,
            // or it throws into run() when the socket is closed.
            len = this.stream.read(this.buffer, 0, 4096);
            // -1 means the peer closed its side; the listener hears onClosed, gets no data, and the
            // loop ends after this pass.
            if (len == -1) {
                CLock.getInstance().myLock();
                LockTracer.enter();
                try {
                    if (this.listener != null) {
                        this.listener.onClosed();
                    }
                } finally {
                    LockTracer.exit();
                    CLock.getInstance().myUnlock();
                }
                this.running = false;
            }
            CLock.getInstance().myLock();
            try {
                // running is checked again under the lock, so neither the -1 from end of stream
                // nor a read that finishes after stop() reaches onData.
                if (this.running && this.listener != null) {
                    this.listener.onData(this.buffer, len);
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            LockTracer.log(this, "Listen - Stopped");
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void stop() {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            this.running = false;
            this.listener = null;
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void run() {
        this.running = true;
        try {
            receiveLoop();
        } catch (IOException e) {
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                LockTracer.log(this, "[CAsyncTcpListenThread::Run()] Exception Caught: %s", AppLog.describe(e));
                EventLog.INSTANCE.log(EventType.Connectivity, "[CAsyncTcpListenThread::Run()] Exception Caught: " + AppLog.describe(e));
                if (this.listener != null) {
                    this.listener.onClosed();
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
