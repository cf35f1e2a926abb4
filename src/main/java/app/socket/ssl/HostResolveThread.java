/*
 * Resolves a host name on its own thread and reports either its textual address or an error to a
 * DnsCallback, tagged with the caller's ref. run() does the blocking lookup without holding
 * CLock's lock and delivers the result while holding it. cancel() clears the listener, and both
 * delivery paths check for null first, so a result that arrives after cancel() is dropped.
 */
package app.socket.ssl;

import GarleLin.CLock;
import app.socket.DnsCallback;
import app.core.util.LockTracer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolveThread implements Runnable {
    private int ref;
    private DnsCallback listener;
    private String host;

    public HostResolveThread(int ref, DnsCallback listener, String host) {
        this.ref = ref;
        this.listener = listener;
        this.host = host;
    }

    public void cancel() {
        LockTracer.enter();
        try {
            this.listener = null;
        } finally {
            LockTracer.exit();
        }
    }

    @Override
    public void run() {
        try {
            InetAddress address = InetAddress.getByName(this.host);
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                if (this.listener != null) {
                    if (address != null) {
                        this.listener.onResult(this.ref, this.host, address.getHostAddress());
                    } else {
                        this.listener.onError(this.ref, this.host, "Could not resolve address");
                    }
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
        } catch (UnknownHostException e) {
            CLock.getInstance().myLock();
            LockTracer.enter();
            try {
                if (this.listener != null) {
                    this.listener.onError(this.ref, this.host, e.toString());
                }
            } finally {
                LockTracer.exit();
                CLock.getInstance().myUnlock();
            }
        }
    }
}
