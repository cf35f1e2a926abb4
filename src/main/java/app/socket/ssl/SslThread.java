/*
 * Owns one TLS connection for a client reference and runs it on the thread that executes run.
 * send, close and cancel put SslMessage commands on a BlockingTaskQueue from any thread, and talk
 * handles them one by one. run queues eOpen, which connects, sets the TLS host name, handshakes,
 * verifies the host name and starts an SslListenThread. That reader's results come back through
 * onData, onClosed and onError. Written messages return to a TaskQueue pool that send draws from.
 * Exceptions leaving talk are reported once in run, which then notifies the RefCallback.
 */
package app.socket.ssl;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import GarleLin.CLock;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import app.socket.SslCallback;

import app.core.util.AppLog;
import app.core.util.LockTracer;

import solredor.MobileVoip.services.ErrorReporter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslThread implements Runnable, ConnectionListener {

    private int ref;
    /**
     * Cleared by cancel, after which no SslCallback event is sent; each use checks for null.
     */
    private SslCallback listener;
    /**
     * Filled from any thread by send, close and cancel, and taken from only in talk.
     */
    private BlockingTaskQueue queue;
    private SslListenThread listenThread;
    private RefCallback closeListener;
    private Boolean running;
    private SSLSocket sslSocket;
    private String host;
    private Thread thread;
    private int port;
    /**
     * Becomes TRUE after onConnected. It decides whether eCancel and eClose have a socket to tear
     * down, and whether run reports a failure as onClosed or onError.
     */
    private Boolean connected;
    /**
     * Holds eWrite messages already written, for send to reuse.
     */
    private TaskQueue pool;
    /**
     * Optional service name used as the TLS host name and for verification; when null, the IP
     * address in host is verified instead.
     */
    private String hostName;

    /**
     * Only stores its arguments; nothing connects until run executes on a thread.
     */
    public SslThread(int iClientReference, SslCallback listener, RefCallback closeListener, String sIpAddress, int iPort, String sSslServiceName) {
        this.ref = iClientReference;
        this.listener = listener;
        this.closeListener = closeListener;
        this.queue = new BlockingTaskQueue();
        this.host = sIpAddress;
        this.port = iPort;
        this.connected = FALSE;
        this.pool = new TaskQueue();
        this.hostName = sSslServiceName;
    }

    private void talk() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Null until eOpen succeeds, so an eWrite taken earlier is dropped and its message is not
        // returned to the pool.
        DataOutputStream dataOutputStream = null;
        while (running) {
            SslMessage task = null;
            try {
                // An interrupt ends talk by returning, not by throwing, so run reports nothing and
                // the RefCallback is not called.
                task = queue.take();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                return;
            }
            switch (task.type) {
                case eWrite: {
                    if (dataOutputStream != null) {
                        dataOutputStream.write(task.data, 0, task.length);
                        pool.add(task);
                    }
                    break;
                }
                case eOpen: {
                    //Create SSL Socket
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the installed providers'
                    // defaults.
                    sslContext.init(null, null, new java.security.SecureRandom());
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    // Opens the TCP connection at once; a connect failure leaves talk, and run
                    // reports it through onError.
                    sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);

                    if (hostName != null) {
                        // set the service name as the TLS host name of the socket
                        try {
                            // A failure to set the host name is only logged and the connection
                            // goes on. This includes a missing setHostname method, which getMethod
                            // reports by throwing.
                            if (sslSocketFactory instanceof SSLCertificateSocketFactory) {
                                SSLCertificateSocketFactory sslSocketFactoryEx = (SSLCertificateSocketFactory) sslSocketFactory;
                                // setHostname on this factory exists from Android API 17 onward;
                                // older versions only log.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    sslSocketFactoryEx.setHostname(sslSocket, hostName);
                                    LockTracer.trace(this, "[CAsyncSslThread::Talk()] setHostname: %s", hostName);
                                } else {
                                    LockTracer.trace(this, "[CAsyncSslThread::Talk()] setHostname: %s failed SDK_INT=%d", hostName, Build.VERSION.SDK_INT);
                                }
                            } else {
                                Method setHostname = sslSocket.getClass().getMethod("setHostname", String.class);
                                if (setHostname != null) {
                                    setHostname.invoke(sslSocket, hostName);
                                    LockTracer.trace(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s", hostName);
                                } else {
                                    LockTracer.trace(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s failed", hostName);
                                }
                            }
                        } catch (Throwable ex) {
                            LockTracer.trace(this, "[CAsyncSslThread::Talk()] Exception caught while settings hostname (%s): %s", hostName, ex.toString());
                        }
                    }

                    // Disables Nagle's algorithm so small writes are sent without delay.
                    sslSocket.setTcpNoDelay(true);
                    sslSocket.startHandshake();

                    String verifyName = (hostName != null) ? hostName : host;
                    // The handshake above supplies the session checked here. A service name of
                    // example.org is checked against the peer certificate; a mismatch closes the
                    // socket and throws, and run reports that through onError because connected is
                    // still FALSE.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(verifyName, sslSocket.getSession())) {
                        try {
                            sslSocket.close();
                        } catch (Throwable t) {
                        }
                        throw new SSLPeerUnverifiedException("Host name mismatch: " + verifyName);
                    }

                    // run a background thread to read
                    dataOutputStream = new DataOutputStream(sslSocket.getOutputStream());
                    listenThread = new SslListenThread(this, sslSocket);
                    thread = new Thread(listenThread);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();

                    CLock.getInstance().myLock();
                    LockTracer.enter();
                    try {
                        if (listener != null) {
                            listener.onConnected(ref);
                        }
                        this.connected = TRUE;
                    } finally {
                        LockTracer.exit();
                        CLock.getInstance().myUnlock();
                    }

                    break;
                }
                case eCancel:
                    // Before a connection exists there is nothing to close, and cancel has already
                    // cleared both listeners, so talk returns with no callback.
                    running = FALSE;
                    if (!connected) {
                        return;
                    }
                    AppLog.info("SSL", "[CAsyncSslThread::Talk()], eCancel, cancel ListenTread -> ref: " + ref);
                    // The reader is cancelled before the socket is shut down, so the read failure
                    // the close causes is not reported; each shutdown and close failure is
                    // ignored.
                    listenThread.cancel();

                    try {
                        sslSocket.shutdownInput();
                    } catch (Throwable t) {
                    }
                    try {
                        sslSocket.shutdownOutput();
                    } catch (Throwable t) {
                    }
                    try {
                        sslSocket.close();
                    } catch (Throwable t) {
                    }
                    CLock.getInstance().myLock();
                    try {
                        connected = FALSE;
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    return;
                // Unlike cancel this reports to both listeners. A close before connect ends the
                // thread silently and the manager entry stays.
                case eClose:
                    running = FALSE;
                    if (!connected) {
                        return;
                    }
                    AppLog.info("SSL", "[CAsyncSslThread::Talk()], Close, eCancel ListenTread -> ref: " + ref);
                    listenThread.cancel();
                    // Not wrapped as in eCancel: if close throws, the exception reaches run, which
                    // sees connected still TRUE and reports onClosed(ref, true) instead of false.
                    sslSocket.close();

                    CLock.getInstance().myLock();
                    LockTracer.enter();
                    try {
                        if (listener != null) {
                            // The client hears false, a requested close; the RefCallback is told
                            // next, so its owner can drop the reference.
                            listener.onClosed(ref, false);
                        }
                        if (closeListener != null) {
                            closeListener.onClosed(ref);
                        }
                        connected = FALSE;
                    } finally {
                        LockTracer.exit();
                        CLock.getInstance().myUnlock();
                    }
                    return;
                case eReportError:
                    break;
            }
        }
    }

    /**
     * Called by the reader thread, with false at end of stream and true after an SSLException. The
     * client is told first; cancel then clears the listeners and queues eCancel, which shuts the
     * socket on talk's thread.
     */
    @Override
    public void onClosed(boolean error) {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            if (listener != null) {
                listener.onClosed(ref, error);

            }
            cancel();
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onError(String error) {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            if (listener != null) {
                listener.onError(ref, error, true);
            }
            // After onError the caller gets no later onClosed, because cancel clears the listener.
            cancel();
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Runs on the reader thread with its shared buffer, so the client must use the first len bytes
     * before returning, as the next read overwrites them.
     */
    @Override
    public void onData(byte[] data, int len) {
        CLock.getInstance().myLock();
        if (listener != null) {
            listener.onData(ref, data, len);
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Callable from any thread, including from onClosed and onError while CLock is held. Both
     * listeners are cleared first, so no callback follows; the queue is reset, and then eCancel is
     * put.
     */
    public void cancel() {
        LockTracer.enter();
        try {
            listener = null;
            closeListener = null;
            queue.reset();
            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eCancel;
            queue.put(task);
        } finally {
            LockTracer.exit();
        }
    }

    /**
     * Unlike cancel, leaves the listeners in place, so the eClose handler can still report the
     * close to both.
     */
    public void close() {
        LockTracer.enter();
        try {
            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eClose;
            queue.put(task);
        } finally {
            LockTracer.exit();
        }
    }

    public int getRef() {
        return ref;
    }

    /**
     * setData copies the bytes into the message, so the caller may reuse its array once send
     * returns. A pooled message is used when poll returns one; otherwise a new one is made.
     */
    public void send(byte[] data) {
        SslMessage task = null;
        if (pool.getSize() > 0)
            task = pool.poll();
        if (task == null)
            task = new SslMessage();
        task.type = SslMessage.MessageType.eWrite;
        task.setData(data);

        queue.put(task);
    }

    @Override
    public void run() {
        running = TRUE;
        try {
            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eOpen;
            queue.put(task);
            talk();
        } catch (Exception e2) {
            // As eCancel does: the listener thread is cancelled before the socket is closed, so
            // the failure is reported once, below.
            if (listenThread != null) {
                listenThread.cancel();
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t) {
                }
            }
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                LockTracer.trace(this, "[CAsyncSslThread::Run()] m_bConnected: %b, ref: %d, Caught: %s", connected, ref, e2.toString());
                // A failure after connect, such as a write error, reaches the client as
                // onClosed(ref, true). A failure before connect, such as a failed handshake,
                // reaches it as onError with the exception message, which may be null.
                if (connected) {
                    if (listener != null) {
                        ErrorReporter.log("[Run] Connected -> Error: " + e2.toString());

                        listener.onClosed(ref, true);
                    }
                    connected = FALSE;
                } else {
                    if (listener != null) {
                        ErrorReporter.log("[Run] Not Connected -> Error: " + e2.toString());
                        listener.onError(ref, e2.getMessage(), true);
                    }
                }
                if (closeListener != null) {
                    // Called in both cases; with SslConnectionManager as closeListener, this
                    // removes the entry.
                    closeListener.onClosed(ref);
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
            // Clears the listeners and queues eCancel after this thread's loop has ended, so
            // nothing handles that message; the socket and listener thread are closed above.
            cancel();
        }
    }
}
