/*
 * Reads decrypted bytes from an already connected SSLSocket on its own thread and passes them,
 * through the ConnectionListener methods, to the SslThread that started it. Each pass reads up to
 * 4096 bytes into one shared buffer and calls onData while holding CLock. End of stream reports
 * onClosed(false) and an SSLException reports onClosed(true). Any other IOException leaves listen,
 * and run then reports it through onError. cancel clears the running flag and the listener, after
 * which reads and failures are no longer passed on.
 */
package app.socket.ssl;

import GarleLin.CLock;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import solredor.MobileVoip.services.ErrorReporter;

import shared.MobileVoip.events.EventLog;
import shared.MobileVoip.events.EventLog.EventType;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public class SslListenThread implements Runnable {

    SSLSocket socket;
    DataInputStream reader;
    /**
     * One 4096-byte array reused by every read; onData receives this same array, so its bytes hold
     * only until the next read.
     */
    byte buffer[];

    /**
     * Checked at the top of each pass, so a cancel ends the loop only after the current blocking
     * read returns or throws.
     */
    boolean running;

    /**
     * Null after cancel; each use checks for that, and the ref lookups cast it to SslThread.
     */
    ConnectionListener listener;

    SslListenThread(ConnectionListener listener, SSLSocket socket) {
        this.listener = listener;
        this.socket = socket;
        buffer = new byte[4096];
    }

    private void listen() throws IOException {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Listen - Started");
            EventLog.INSTANCE.log(EventType.Connectivity, "Listen() -> Started");
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
        // Obtained after the start log and outside the lock; a failure here leaves listen as an
        // IOException and is reported by run.
        reader = new DataInputStream(socket.getInputStream());

        while (running) {
            int receiveLength = -1;
            try {
                // Blocks until at least one byte arrives, the stream ends (-1) or the socket
                // fails; closing the socket from another thread makes it throw.
                receiveLength = reader.read(buffer, 0, buffer.length);

                if (receiveLength == -1) /*end of stream*/ {
                    CLock.getInstance().myLock();
                    LockTracer.enter();
                    try {
                        // Cleared before reporting, so the data step below skips the -1 length and
                        // the loop ends after this pass.
                        running = false;
                        if (listener != null) {
                            EventLog.INSTANCE.log(EventType.Connectivity, "Listen() -> End of DataInputStream reached -> IGNORE Disconnect.");

                            AppLog.warn("SSL", "[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false");

                            listener.onClosed(/*bExceptionOccured*/false);
                        }
                    } finally {
                        LockTracer.exit();
                        CLock.getInstance().myUnlock();
                    }
                }
                CLock.getInstance().myLock();
                try {
                    // Rechecked under the lock, so a chunk read just before a cancel is dropped
                    // rather than delivered.
                    if (running && listener != null) {
                        listener.onData(buffer, receiveLength);
                    }
                } finally {
                    CLock.getInstance().myUnlock();
                }
            } catch (SSLException e) {
                CLock.getInstance().myLock();
                LockTracer.enter();
                try {
                    // An SSLException ends the loop here and is reported as a close with error,
                    // not through onError.
                    running = false;
                    /*--reply a message for notifying of drop connection--*/

                    int iClientRef = -1;
                    if (listener != null) {
                        // Used only in the log text; -1 is logged after a cancel.
                        iClientRef = ((SslThread) listener).getRef();
                    }

                    AppLog.warn("SSL", "[CAsyncSslListenThread::Listen()] (m_cDataInputStream.read) ref: " + iClientRef + ", SSLException occurred: " + e.toString());

                    ErrorReporter.log("[" + SslListenThread.class.getName() + "::Listen()] SSL -> ref: " + iClientRef + ", Exception occurred: " + e.toString());
                    ErrorReporter.log("[Listen] (m_cDataInputStream.read) ref: " + iClientRef + ", Exception occurred: " + e.toString());

                    EventLog.INSTANCE.log(EventType.Connectivity, "Listen() -> (m_cDataInputStream.read) ref: " + iClientRef + ", SSLException occured: " + e.toString());

                    if (listener != null) {
                        listener.onClosed(/*bException*/true);
                    }
                } finally {
                    LockTracer.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        }
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Listen - Stopped");
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Neither closes the socket nor wakes a blocked read. SslThread closes the socket right after
     * calling this, and because the listener is gone by then, the read failure that follows is not
     * reported.
     */
    public void cancel() {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Listen - Cancel => m_itfAsyncSsl: " + listener);
            running = false;
            listener = null;
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void run() {
        // Set before listen so its loop runs; any IOException other than an SSLException caught
        // inside the loop comes out here.
        running = true;

        try {
            listen();
        } catch (IOException e) {
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                // ref check
                int iClientRef = -1;
                if (listener != null) {
                    iClientRef = ((SslThread) listener).getRef();
                }
                LockTracer.trace(this, "[CAsyncSslListenThread::Run()] ref: %d, Exception Caught: %s", iClientRef, AppLog.describe(e));
                EventLog.INSTANCE.log(EventType.Connectivity, "[CAsyncSslListenThread::run()] ref: " + iClientRef + ", Exception Caught: " + AppLog.describe(e));

                ErrorReporter.log("[" + getClass().getName() + "::run()] SSL -> ref: " + iClientRef + ", Exception occured: " + e.toString());
                ErrorReporter.log("[Run] Exception occurred: " + e.toString());

                running = false;
                if (listener != null) {
                    listener.onError(e.getMessage());
                } else {
                    AppLog.warn("SSL", "[CAsyncSslListenThread::Run()] SKIP IAsyncSslThreadError()? ->  m_itfAsyncSsl: " + listener);
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
