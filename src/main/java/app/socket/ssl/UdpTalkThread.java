/*
 * Owns one connected UDP socket and runs every operation on it through a BlockingTaskQueue that
 * run()'s thread drains. The constructor resolves the host and queues eOpen. processTasks then
 * creates and connects the socket, starts a UdpListenThread whose datagrams and close events come
 * back through onData and onClosed, sends eWrite payloads, and closes the socket on eCancel or
 * eClose. A failed send, or a failed open after a first successful one, leads to reconnect(),
 * which closes the socket, stops the listen thread, waits up to one second and queues a fresh
 * eOpen. UdpCallback and UdpCloseCallback are called under CLock's lock.
 */
package app.socket.ssl;

import GarleLin.CLock;
import app.socket.UdpCallback;
import app.core.util.AppLog;
import solredor.MobileVoip.services.ErrorReporter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpTalkThread implements Runnable, UdpEventListener {
    private BlockingTaskQueue queue;
    private int ref;
    private UdpCallback listener;
    private UdpCloseCallback closeCallback;
    private DatagramSocket socket;
    private InetAddress remoteAddress;
    private int remotePort;
    private UdpListenThread listenThread;
    private Thread thread;
    /**
     * True from a successful eOpen until eCancel, eClose or run()'s error path. reconnect() leaves
     * it unchanged.
     */
    private Boolean connected;
    private Boolean running;

    /**
     * Filled on each successful connect and written into the log lines of eOpen and reconnect().
     */
    InetAddress localAddress;
    int localPort;

    /**
     * Holds eWrite messages that have been sent, waiting for write() to reuse them.
     */
    private TaskQueue pool;
    /**
     * reconnect() sets this so that the next onClosed is swallowed once. The next successful
     * eOpen, or that onClosed, clears it again.
     */
    private Boolean reconnecting;

    public UdpTalkThread(int ref, UdpCallback listener, UdpCloseCallback closeCallback, String host, int port) {
        this.ref = ref;
        this.listener = listener;
        this.closeCallback = closeCallback;
        this.queue = new BlockingTaskQueue();

        this.pool = new TaskQueue();
        this.reconnecting = false;
        try {
            // If the host does not resolve, remoteAddress stays null and the first open fails,
            // which run() reports as an error.
            this.remoteAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        this.remotePort = port;
        this.connected = false;

        SslMessage task = new SslMessage();
        task.type = SslMessage.MessageType.eOpen;
        this.queue.put(task);
    }

    private void processTasks() throws IOException {

        // A one-byte packet that every eWrite points at the task's data before sending. The
        // connected socket supplies the destination.
        byte[] sendBuffer = new byte[]{0};
        DatagramPacket sendPacket = new DatagramPacket(sendBuffer, 1);

        while (this.running) {
            try {
                SslMessage task = this.queue.take();
                switch (task.type) {
                    case eOpen:
                        try {
                            this.socket = new DatagramSocket();
                            // connect() fixes the peer, so send needs no address on the packet and
                            // receive accepts only datagrams from that peer.
                            this.socket.connect(remoteAddress, remotePort);
                            localAddress = this.socket.getLocalAddress();
                            localPort = this.socket.getLocalPort();


                            ErrorReporter.log("[" + getClass().getName() + "::Talk()] UDP socket CONNECTED" + ", m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort + ", m_iClientReference: " + this.ref);

                            this.listenThread = new UdpListenThread(this, this.socket);
                            this.thread = new Thread(this.listenThread);
                            this.thread.setPriority(Thread.MAX_PRIORITY);

                            this.thread.start();

                            CLock.getInstance().myLock();

                            if (this.listener != null) {
                                this.listener.onUdpConnected(this.ref);
                            }

                            this.connected = true;
                            // A successful open ends a reconnect, so later closes are reported
                            // again.
                            this.reconnecting = false;
                            CLock.getInstance().myUnlock();

                        } catch (Exception e) {
                            AppLog.error("UDP", "[CAsyncUdpThread::Talk()] <Task eOpen> Exception occured - > ReConnect UDP Socket, ref: " + this.ref + ", exception: " + e.toString());
                            // Before a first open has got as far as the listen thread there is
                            // nothing to reconnect: the socket is closed and run() reports the
                            // error.
                            if (this.listenThread == null) {
                                if (this.socket != null) {
                                    this.socket.close();
                                }
                                throw new IOException(e);
                            }
                            // reconnect() queues another eOpen, so a failing reopen repeats about
                            // once a second until an open succeeds or running is cleared.
                            reconnect();
                        }
                        break;
                    case eWrite:
                        try {
                            // A write handled after reconnect() has closed the socket is skipped,
                            // and its message is not pooled.
                            if (!this.socket.isClosed()) {
                                // The packet is pointed at the task's bytes, so the message is put
                                // into the pool for reuse only after the send.
                                sendPacket.setData(task.data, 0, task.length);
                                this.socket.send(sendPacket);
                                this.pool.add(task);
                            }
                        } catch (IOException e) {
                            AppLog.error("UDP", "[CAsyncUdpThread::Talk()] ref: " + this.ref + ", Exception occured: " + e.toString());
                            ErrorReporter.log("[" + UdpTalkThread.class.getName() + "::Talk()] <Task eWrite> ref: " + this.ref + ", IOException occured: " + e.toString());
                            reconnect();
                        } catch (Exception e) {
                            AppLog.error("UDP", "[CAsyncUdpThread::Talk()] ref: " + this.ref + ", Exception occured: " + e.toString());
                            ErrorReporter.log("[" + UdpTalkThread.class.getName() + "::Talk()] <Task eWrite> ref: " + this.ref + ", Exception occured: " + e.toString());
                            reconnect();
                        }
                        break;
                    case eCancel:
                        // No callbacks are made here because cancel() has already cleared them,
                        // and the loop ends afterwards because running is false.
                        if (this.connected) {
                            this.listenThread.stop();
                            this.socket.close();
                            this.connected = false;
                        }
                        break;
                    // Unlike cancel(), this leaves running set, so run()'s thread goes on waiting
                    // in take() after the close.
                    case eClose:
                        if (this.connected) {
                            this.listenThread.stop();
                            this.socket.close();
                            CLock.getInstance().myLock();
                            if (this.listener != null) {
                                this.listener.onUdpClosed(this.ref);
                            }

                            if (this.closeCallback != null) {
                                this.closeCallback.onClosed(this.ref);
                            }

                            this.connected = false;
                            CLock.getInstance().myUnlock();
                        }
                        break;
                    default:
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Runs on run()'s thread inside processTasks, so the wait of up to one second delays every
     * queued task. The new eOpen goes in behind any tasks already queued.
     */
    private void reconnect() {
        AppLog.info("UDP","[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket, " + "m_sSourceBindAddress: " + localAddress + ", " + "m_sSourceBindPort: " + localPort);
        ErrorReporter.log("[" + UdpTalkThread.class.getName() + "::reConnectSocket()] TRY to reconnect the UDP socket, ref: " + this.ref + ", m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort);
        // An earlier open got as far as creating the socket and listen thread: a first open that
        // fails does not come here.
        this.listenThread.stop();
        this.socket.close();
        // This interrupts the listen thread, not the thread running this method.
        this.thread.interrupt();

        this.reconnecting = true;
        try {
            synchronized (this) {
                wait(1000);
            }
        } catch (InterruptedException e1) {
            AppLog.error("UDP","[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
            ErrorReporter.log("[" + UdpTalkThread.class.getName() + "::reConnectSocket()]  Wait(100) failed, ref: " + this.ref + ", Exception occured: " + e1.toString());
        }

        SslMessage task = new SslMessage();
        task.type = SslMessage.MessageType.eOpen;
        this.queue.put(task);
    }

    /**
     * Runs on the listen thread. data is that thread's shared receive buffer, valid only until the
     * next datagram.
     */
    @Override
    public void onData(byte[] data, int len) {
        CLock.getInstance().myLock();

        if (this.listener != null) {
            this.listener.onUdpData(this.ref, data, len);
        }

        CLock.getInstance().myUnlock();
    }

    @Override
    public void onClosed() {
        // the close caused by reconnect() is not reported to the listener
        if (this.reconnecting) {
            this.reconnecting = false;
        } else {
            CLock.getInstance().myLock();

            if (this.listener != null) {
                this.listener.onUdpClosed(this.ref);
            }

            // cancel() clears the callbacks and queues eCancel so that run()'s thread closes the
            // socket; closeCallback is not called on this path.
            this.cancel();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * reset() drops queued writes so that eCancel is the next task taken, and clearing running
     * ends processTasks after that task.
     */
    public void cancel() {
        this.listener = null;
        this.closeCallback = null;

        this.running = false;
        this.queue.reset();

        SslMessage task = new SslMessage();
        task.type = SslMessage.MessageType.eCancel;

        this.queue.put(task);
    }

    public int getRef() {
        return this.ref;
    }

    /**
     * Uses the same pooling as TcpTalkThread.write: a spent message is reused when the pool has
     * one.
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
     * The constructor has already queued eOpen, so this only sets running and drains the queue.
     */
    @Override
    public void run() {
        this.running = true;

        try {
            processTasks();
        } catch (IOException e) {
            this.running = false;

            AppLog.error("UDP","[CAsyncUdpThread::run()] ref: " + this.ref + ", IOException occured: " + e);
            ErrorReporter.log("[" + UdpTalkThread.class.getName() + "::run()] ref: " + this.ref + ", IOException occured: " + e);

            CLock.getInstance().myLock();
            if (this.connected) {
                if (this.listener != null) {
                    this.listener.onUdpClosed(this.ref);
                }
                this.connected = false;
            } else if (this.listener != null) {
                this.listener.onUdpError(this.ref, e.getMessage());
            }

            if (this.closeCallback != null) {
                this.closeCallback.onClosed(ref);
            }

            CLock.getInstance().myUnlock();
        }
    }
}
