/*
 * Receives datagrams on a connected DatagramSocket on its own thread and passes each non-empty
 * payload to a UdpEventListener, reusing one 4096-byte buffer and one packet. receiveLoop runs
 * until running is cleared or the socket is found closed. A SocketException from receive is logged
 * and ends the loop without onClosed, while any other IOException reaches run(), which reports
 * onClosed. The error paths cast the listener to UdpTalkThread to read its ref for log lines, so
 * the listener must be a UdpTalkThread when they run.
 */
package app.socket.ssl;

import GarleLin.CLock;
import app.core.util.AppLog;
import app.core.util.LockTracer;
import solredor.MobileVoip.services.ErrorReporter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpListenThread implements Runnable {
    byte[] buffer;
    DatagramSocket socket;
    UdpEventListener listener;
    boolean running;
    /**
     * Every receive reuses this packet, so the data passed to onData is valid only until the next
     * datagram arrives.
     */
    DatagramPacket packet;

    UdpListenThread(UdpEventListener listener, DatagramSocket socket) {
        this.listener = listener;
        this.socket = socket;
        this.buffer = new byte[4096];
        this.packet = new DatagramPacket(this.buffer, this.buffer.length);
    }

    private void receiveLoop() throws IOException {
        while (this.running) {
            try {
                // A socket that UdpTalkThread closed is noticed here before the next receive. A
                // receive that is already blocked gets a SocketException instead.
                if (this.socket.isClosed()) {
                    this.running = false;
                } else {
                    this.socket.receive(this.packet);
                    CLock.getInstance().myLock();
                    try {
                        // Zero-length datagrams are skipped, and running is checked again so that
                        // no data is delivered after stop().
                        if (this.running && this.listener != null && this.packet.getLength() > 0) {
                            this.listener.onData(this.packet.getData(), this.packet.getLength());
                        }
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            } catch (SocketException e) {
                this.running = false;
                int ref = -1;
                if (this.listener != null) {
                    ref = ((UdpTalkThread) this.listener).getRef();
                }
                AppLog.error("UDP", "[CAsyncUdpListenThread::Listen()] -> ref: " + ref + ", Thread: " + this + " (m_cDatagramSocket.receive) IOException occured: " + e.toString());
                ErrorReporter.log("[" + UdpListenThread.class.getName() + "::Listen()] (m_cDatagramSocket.receive) ref: " + ref + ", IOException occured: " + e.toString());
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

    /**
     * Only clears the flag and keeps the listener. A receive that is already blocked returns only
     * when a datagram arrives or the socket closes.
     */
    public void stop() {
        CLock.getInstance().myLock();
        LockTracer.enter();
        try {
            this.running = false;
        } finally {
            LockTracer.exit();
        }
        CLock.getInstance().myUnlock();
    }

    @Override
    public void run() {
        this.running = true;
        try {
            receiveLoop();
        } catch (IOException e) {
            this.running = false;
            int ref = -1;
            if (this.listener != null) {
                ref = ((UdpTalkThread) this.listener).getRef();
            }
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                LockTracer.log(this, "[CAsyncUdpListenThread::Run()] ref: %d, Exception Caught: %s", ref, AppLog.describe(e));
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
