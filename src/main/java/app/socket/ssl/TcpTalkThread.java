/*
 * Owns one outgoing TCP connection and runs every operation on it through a BlockingTaskQueue that
 * run()'s thread drains. run() queues eOpen, and processTasks then connects and starts a
 * TcpListenThread whose data and close events come back through onData and onClosed. It also
 * writes eWrite payloads and tears the socket down on eCancel or eClose. write(), cancel() and
 * close() only enqueue messages, so only run()'s thread opens, writes and closes the socket.
 * TcpCallback and TcpCloseCallback are called under CLock's lock and skipped once cancel() has
 * cleared them.
 */
package app.socket.ssl;

import GarleLin.CLock;
import app.socket.TcpCallback;
import app.core.util.LockTracer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpTalkThread implements Runnable,SocketEventListener {
    /**
     * These are the commands for run()'s thread. cancel() empties the queue before adding eCancel,
     * so pending writes are dropped.
     */
    private BlockingTaskQueue queue;
    private int ref;
    private TcpCallback listener;
    private TcpCloseCallback closeCallback;
    private Socket socket;
    private String host;
    private int port;
    private TcpListenThread listenThread;
    private Thread thread;
    /**
     * Set once eOpen has created the socket and the listen thread. eCancel, eClose and run()'s
     * error path read it to decide whether there is anything to tear down.
     */
    private Boolean connected;
    /**
     * processTasks loops while this is true. cancel() and eClose clear it, so the loop ends after
     * the task it is handling.
     */
    private Boolean running;

    /**
     * Holds eWrite messages that have been sent, waiting for write() to reuse them. run()'s thread
     * fills it and write() empties it.
     */
    private TaskQueue pool;

    public TcpTalkThread(int ref, TcpCallback listener, TcpCloseCallback closeCallback, String host, int port) {
        this.ref = ref;
        this.listener = listener;
        this.closeCallback = closeCallback;
        this.queue = new BlockingTaskQueue();

        this.host = host;
        this.port = port;
        this.connected = false;
        this.pool = new TaskQueue();
    }

    /**
     * Handles one task per pass. take() blocks while the queue is empty, so running is checked
     * only after a task arrives; for example, cancel() clearing running takes effect after its
     * eCancel has been handled.
     */
    private void processTasks() throws IOException {
        // Stays null until eOpen succeeds, so an eWrite handled before that is dropped: nothing is
        // sent and the message is not pooled.
        DataOutputStream out = null;
        while (this.running) {
            try {
                SslMessage task = this.queue.take();
                switch (task.type) {
                    case eOpen:
                        // Connects and blocks here. A failure throws out of processTasks to
                        // run()'s catch, which reports onTcpError because connected is still
                        // false.
                        this.socket = new Socket(this.host, this.port);
                        // Disables Nagle's algorithm so small writes go out at once.
                        this.socket.setTcpNoDelay(true);
                        out = new DataOutputStream(socket.getOutputStream());
                        // The listen thread gets this object as its SocketEventListener, so
                        // received bytes come back through onData.
                        this.listenThread = new TcpListenThread(this, this.socket);
                        this.thread = new Thread(this.listenThread);
                        this.thread.start();

                        CLock.getInstance().myLock();
                        LockTracer.enter();
                        try {
                            if (this.listener != null) {
                                this.listener.onTcpConnected(this.ref);
                            }

                            this.connected = true;
                        } finally {
                            LockTracer.exit();
                            CLock.getInstance().myUnlock();
                        }
                        break;
                    case eWrite:
                        if (out != null) {
                            out.write(task.data, 0, task.length);
                            // The written message goes back into the pool so that write() can
                            // reuse it instead of allocating a new one.
                            this.pool.add(task);
                        }
                        break;

                    case eCancel:
                        if (this.connected) {
                            // Stopping the listen thread first clears its listener, so the
                            // exception that closing the socket raises in its blocked read
                            // produces no onClosed. No callbacks are made here because cancel()
                            // has already cleared them.
                            this.listenThread.stop();
                            this.socket.shutdownInput();
                            this.socket.shutdownOutput();
                            this.socket.close();
                            this.connected = false;
                        }
                        break;
                    case eClose:
                        // Close reports to both the listener and closeCallback; cancel() has
                        // already cleared both. Like SslThread's eClose it ends this thread.
                        this.running = false;
                        if (this.connected) {
                            this.listenThread.stop();
                            this.socket.close();
                            CLock.getInstance().myLock();
                            LockTracer.enter();
                            try {
                                if (this.listener != null) {
                                    this.listener.onTcpClosed(this.ref);
                                }

                                if (this.closeCallback != null) {
                                    this.closeCallback.onClosed(this.ref);
                                }

                                this.connected = false;
                            } finally {
                                LockTracer.exit();
                                CLock.getInstance().myUnlock();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting in take() ends the thread without closing the socket
                // or notifying anyone.
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * The listen thread calls this when the peer ends the stream or a read fails. It reports
     * onTcpClosed, and then cancel() clears the callbacks and queues eCancel so that run()'s
     * thread closes the socket. closeCallback is not called on this path.
     */
    @Override
    public void onClosed() {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            if (this.listener != null) {
                this.listener.onTcpClosed(this.ref);
            }

            this.cancel();
        } finally {
            LockTracer.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * data is the listen thread's shared buffer, so the TcpCallback sees bytes that are valid only
     * until the next read.
     */
    @Override
    public void onData(byte[] data, int len) {
        CLock.getInstance().myLock();
        try {
            if (this.listener != null) {
                this.listener.onTcpData(this.ref, data, len);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * reset() discards queued writes and any pending eClose, so eCancel is the next task taken.
     * Clearing running makes processTasks stop after it.
     */
    public void cancel() {
        LockTracer.enter();
        try {
            this.listener = null;
            this.closeCallback = null;

            this.running = false;
            this.queue.reset();

            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eCancel;

            this.queue.put(task);
        } finally {
            LockTracer.exit();
        }
    }

    /**
     * eClose goes in behind any pending writes, so they are sent before the socket closes.
     */
    public void close() {
        LockTracer.enter();
        try {
            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eClose;

            this.queue.put(task);
        } finally {
            LockTracer.exit();
        }
    }

    /**
     * Reuses a message from the pool when there is one; the data is attached with setData.
     */
    public void write(byte[] data) {
        SslMessage task;
        if (this.pool.getSize() > 0) {
            task = this.pool.poll();
        } else {
            task = null;
        }

        if (task == null) {
            task = new SslMessage();
        }

        task.type = SslMessage.MessageType.eWrite;
        task.setData(data);

        this.queue.put(task);
    }

    /**
     * Blocks in processTasks until eClose, cancel() or an exception ends it. eOpen is queued here,
     * so the connection is made on this thread.
     */
    @Override
    public void run() {
        this.running = true;

        try {
            SslMessage task = new SslMessage();
            task.type = SslMessage.MessageType.eOpen;
            this.queue.put(task);

            processTasks();
        } catch (Exception e) {
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                if (this.connected) {
                    // As eCancel does, so the listen thread reports no second close.
                    this.listenThread.stop();
                    try {
                        this.socket.close();
                    } catch (IOException e2) {
                    }
                    if (this.listener != null) {
                        this.listener.onTcpClosed(this.ref);
                    }
                    this.connected = false;
                } else if (this.listener != null) {
                    this.listener.onTcpError(this.ref, e.getMessage());
                }

                if (this.closeCallback != null) {
                    this.closeCallback.onClosed(ref);
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
