/*
 * Connects the codebase's IConnections requests to the app's socket managers, to HttpURLConnection
 * worker threads and to the mail app, and reports their results back through Connections.
 * Connections are recorded by request id, so later send and cancel calls reach the manager that
 * opened them, and error and close events drop the id. Web requests and mails are also kept by id,
 * and a result is reported only if its entry is still present. Results from this class's own
 * threads are reported under CLock, and device questions are answered from Android's connectivity,
 * Wi-Fi and telephony services.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.core.util.AppLog;
import app.core.util.LockTracer;
import app.socket.DnsQueryManager;
import app.socket.SslConnectionManager;
import app.socket.TcpConnectionManager;
import app.socket.UdpConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shared.MobileVoip.Account;
import shared.MobileVoip.MobileApplication;

/**
 * The app's ClientSession: starts the codebase's requests on the DNS, TCP, UDP and SSL managers,
 * reports their events back through Connections under CLock, and answers the device questions
 * from Android's services.
 */
public class ClientSessionController implements ClientSession {

    /**
     * Which socket manager owns a connection id; the values are held in the connections map.
     */
    private enum Kind { Tcp, Udp, Ssl }

    private Context context;
    /**
     * These two flags feed only getStatus and getAccount; disconnect clears both, and
     * setRegistered sets the second.
     */
    private boolean connected = false;
    private boolean registered = false;

    // The codebase's ids share one space, so send and cancel look up the manager that owns an id.
    private final Map<Integer, Kind> connections = new ConcurrentHashMap<Integer, Kind>();
    /**
     * Open web requests by id. An entry means its result is still wanted, so removing it, as a
     * cancel does, keeps the worker thread from reporting.
     */
    private final Map<Integer, HttpURLConnection> webRequests = new ConcurrentHashMap<Integer, HttpURLConnection>();
    /**
     * Posted mail runnables by id, kept so that a cancel can take one back off the handler's queue
     * before it runs.
     */
    private final Map<Integer, Runnable> mails = new ConcurrentHashMap<Integer, Runnable>();
    /**
     * Main-thread handler that starts the mail app.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ClientSessionController(Context context) {
        this.context = context;
    }

    @Override
    public void connect() {
        // Set before the codebase is asked and left set whatever ReconnectRequest does.
        connected = true;
        CLock.getInstance().myLock();
        try {
            Connections.getInstance().ReconnectRequest();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void disconnect() {
        // IConnectionsCancelConnection removes each id while the loop runs; the ConcurrentHashMap
        // key set allows that during iteration.
        for (Integer id : connections.keySet()) {
            IConnectionsCancelConnection(id);
        }
        connected = false;
        registered = false;
    }

    @Override
    public void refresh() {
        CLock.getInstance().myLock();
        try {
            Connections.getInstance().SetFastReconnect();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public Account getAccount() {
        return new Account(MobileApplication.instance.userAccount.getUserName(), registered);
    }

    @Override
    public String getStatus() {
        // Example: connected true with registered false gives "Connected"; connected false gives
        // "Disconnected" whatever registered holds.
        return !connected ? "Disconnected" : (registered ? "Registered" : "Connected");
    }

    @Override
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public IUserAccount.ConnectionType getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as connectionTypeNone; its
        // value 0 is also what IConnectionsGetCurrentInternetConnectionType returns then.
        if (info == null || !info.isConnected())
            return IUserAccount.ConnectionType.connectionTypeNone;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return IUserAccount.ConnectionType.connectionTypeWifi;
            case ConnectivityManager.TYPE_MOBILE:
                return IUserAccount.ConnectionType.connectionTypeCellular;
            default:
                // Any other network type, such as Ethernet, maps to connectionTypeUnknown, value
                // 3.
                return IUserAccount.ConnectionType.connectionTypeUnknown;
        }
    }

    // IConnections: requests from the codebase

    @Override
    public void IConnectionsSendData(int connectionId, byte[] data, int length) {
        // Only the first length bytes are sent, and the manager receives its own array, separate
        // from the caller's buffer.
        byte[] bytes = Arrays.copyOf(data, length);
        Kind kind = connections.get(connectionId);
        // An id with no entry, because it was never started or is already closed or cancelled,
        // matches no branch and the data is ignored.
        if (kind == Kind.Tcp)
            TcpConnectionManager.getInstance().send(connectionId, bytes);
        else if (kind == Kind.Udp)
            UdpConnectionManager.getInstance().send(connectionId, bytes);
        else if (kind == Kind.Ssl)
            SslConnectionManager.getInstance().send(connectionId, bytes);
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int requestId, String host, int port) {
        // Recorded before connect, so events that the manager reports, even an immediate error
        // that removes the id, find the mapping already in place.
        connections.put(requestId, Kind.Udp);
        UdpConnectionManager.getInstance().connect(requestId, host, port, this);
        // True means only that the attempt started; the outcome arrives later through the
        // manager's callbacks.
        return true;
    }

    @Override
    public boolean IConnectionsStartTcpConnection(int requestId, String hostname, int portNr) {
        connections.put(requestId, Kind.Tcp);
        TcpConnectionManager.getInstance().connect(requestId, hostname, portNr, this);
        return true;
    }

    @Override
    public boolean IConnectionsStartSslConnection(int requestId, String hostname, int portNr, String sslServiceName) {
        connections.put(requestId, Kind.Ssl);
        SslConnectionManager.getInstance().connect(requestId, hostname, portNr, sslServiceName, this);
        return true;
    }

    @Override
    public boolean IConnectionsCancelConnection(int requestId) {
        // remove both finds and forgets the id, so a second cancel of the same id finds nothing.
        Kind kind = connections.remove(requestId);
        if (kind == Kind.Tcp)
            TcpConnectionManager.getInstance().cancelConnection(requestId);
        else if (kind == Kind.Udp)
            UdpConnectionManager.getInstance().cancelConnection(requestId);
        else if (kind == Kind.Ssl)
            SslConnectionManager.getInstance().cancelConnection(requestId);
        // Example: cancelling an open TCP id returns true; an unknown or already closed id returns
        // false and touches no manager.
        return kind != null;
    }

    @Override
    public boolean IConnectionsDnsQuery(int requestId, String hostname) {
        // The manager reports back to this object, and onResult or onError passes the outcome to
        // Connections.
        DnsQueryManager.getInstance().query(requestId, hostname, this);
        return true;
    }

    @Override
    public void IConnectionsCancelDnsQuery(int requestId) {
        DnsQueryManager.getInstance().cancelQuery(requestId);
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return DnsQueryManager.getInstance().getDnsServers();
    }

    // IConnections: web requests, each on its own thread; the answer comes through
    // ConnectionResultWebResponseData, and a cancelled request reports nothing.

    @Override
    public boolean IConnectionsStartWebRequest(int requestId, String hostname) {
        return startWebRequest(requestId, hostname, null, null);
    }

    @Override
    public boolean IConnectionsStartWebRequestPost(int requestId, String hostname, byte[] data) {
        return startWebRequest(requestId, hostname, null, data);
    }

    /**
     * With domain fronting the request goes to the first front domain and names the real host in
     * its Host header.
     */
    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int requestId, boolean useDomainFronting, List<String> frontDomains, String postUrl, byte[] data) {
        // With fronting on, a post URL on host A and fronts [B, C] open the same protocol, port
        // and path on B and send Host: A; the list must then hold at least one domain, and only
        // the first is used.
        return startWebRequest(requestId, postUrl, useDomainFronting ? frontDomains.get(0) : null, data);
    }

    @Override
    public void IConnectionsCancelWebRequest(int requestId) {
        // Removing the entry stops the worker from reporting a result for this id.
        HttpURLConnection http = webRequests.remove(requestId);
        if (http != null)
            http.disconnect();
    }

    private boolean startWebRequest(final int requestId, String url, String frontDomain, final byte[] post) {
        LockTracer.trace(this, "StartWebRequest - requestId=%d, url=%s, frontDomain=%s", requestId, url, frontDomain);
        final HttpURLConnection http;
        final String host;
        try {
            URL target = new URL(url);
            // Taken before any fronting, so the Host header and the host reported with the result
            // both name the real host, not the front domain.
            host = target.getHost();
            // A port of -1, meaning none was given in the URL, keeps the protocol's default port,
            // and getFile keeps the path and query.
            if (frontDomain != null)
                target = new URL(target.getProtocol(), frontDomain, target.getPort(), target.getFile());
            http = (HttpURLConnection) target.openConnection();
        } catch (IOException e) {
            AppLog.error("Connections", "StartWebRequest " + url, e);
            // A malformed URL or a failure to open returns false; no entry is stored and no result
            // is reported later.
            return false;
        }
        if (frontDomain != null)
            http.setRequestProperty("Host", host);
        // Stored before the thread starts, so the thread's final remove finds it unless a cancel
        // came first.
        webRequests.put(requestId, http);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If an IOException occurs before a status is read, the codebase gets code -1 and
                // an empty body. A failure while reading the body keeps the code but still sends
                // an empty body, because body is assigned only after the loop finishes.
                int code = -1;
                byte[] body = new byte[0];
                try {
                    if (post != null) {
                        // Enabling output turns the connection's default GET into a POST; the body
                        // is written before getResponseCode sends the request.
                        http.setDoOutput(true);
                        http.getOutputStream().write(post);
                    }
                    code = http.getResponseCode();
                    // Statuses of 400 and above are read from the error stream and lower ones from
                    // the input stream; a null error stream ends the loop at once and gives an
                    // empty body.
                    InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? http.getInputStream() : http.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                    body = out.toByteArray();
                } catch (IOException e) {
                    AppLog.warn("Connections", "WebRequest " + requestId + ": " + e);
                } finally {
                    // Disconnected in finally, so the connection is closed whether the exchange
                    // succeeded or failed.
                    http.disconnect();
                }
                CLock.getInstance().myLock();
                try {
                    // Only the thread whose remove finds the entry reports, so a cancelled request
                    // reports nothing and no request is reported twice.
                    if (webRequests.remove(requestId) != null)
                        Connections.getInstance().ConnectionResultWebResponseData(requestId, code, body, body.length, host);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }).start();
        return true;
    }

    // IConnections: mail goes to the device's mail app on the main thread; a mail cancelled before
    // that is not sent.

    @Override
    public boolean IConnectionsStartMail(final int id, String url, String subject, String body) {
        // ACTION_SENDTO opens an app that handles the URI given in url, with the subject and body
        // as extras.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Runnable send = new Runnable() {
            @Override
            public void run() {
                // Removed first, so a cancel that arrives after this point finds nothing and the
                // mail goes ahead.
                mails.remove(id);
                CLock.getInstance().myLock();
                try {
                    context.startActivity(intent);
                    Connections.getInstance().ConnectionMailResultOk(id);
                } catch (RuntimeException e) {
                    // ActivityNotFoundException is a RuntimeException, so a device without a
                    // matching app reports an error with the exception text instead of failing on
                    // the main thread.
                    Connections.getInstance().ConnectionMailResultError(id, e.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        };
        // Put in the map before it is posted, so a cancel right after the start can find it; the
        // returned value is whether the handler accepted the post.
        mails.put(id, send);
        return handler.post(send);
    }

    @Override
    public void IConnectionsCancelMail(int mailId) {
        Runnable send = mails.remove(mailId);
        // removeCallbacks takes the runnable off the queue only if it has not yet run, and a
        // cancelled mail reports no result.
        if (send != null)
            handler.removeCallbacks(send);
    }

    // IConnections: questions about the device

    @Override
    public boolean IConnectionsIsAppInBackground() {
        return MobileApplication.instance.isInBackground();
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        // WifiInfo gives the SSID in double quotes when it is UTF-8 text, and it is passed on
        // unchanged.
        return wifi().getConnectionInfo().getSSID();
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        return wifi().getConnectionInfo().getBSSID();
    }

    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        return getConnectionType().getValue();
    }

    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        // The TelephonyManager network-type constant is sent as decimal text; for example, LTE,
        // which is 13, becomes "13".
        return String.valueOf(telephony().getNetworkType());
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        return telephony().getNetworkCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        return telephony().getNetworkOperator();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        return telephony().getSimCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        return telephony().getSimOperator();
    }

    @Override
    public boolean IConnectionsIsRoaming() {
        return telephony().isNetworkRoaming();
    }

    /**
     * The cellular signal level from 0 (none) to 4 (great); 0 while the device reports no signal.
     */
    @Override
    public int IConnectionsGetSignalStrength() {
        SignalStrength signal = telephony().getSignalStrength();
        return signal != null ? signal.getLevel() : 0;
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        // Any connected network, even one of unknown type, counts as available.
        return getConnectionType() != IUserAccount.ConnectionType.connectionTypeNone;
    }

    private WifiManager wifi() {
        // Looked up from the application context, as Android requires for WifiManager so that the
        // given context is not held.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // Manager events, reported to the codebase. The managers call these under CLock already.

    @Override
    public void onResult(int iClientReference, String sHostName, String sIpAddresses) {
        // DNS answers leave the connections map alone, because queries are never recorded in it.
        Connections.getInstance().DnsQueryResultOk(iClientReference, sHostName, sIpAddresses);
    }

    @Override
    public void onError(int iClientReference, String sHostName, String sErrorMessage) {
        Connections.getInstance().DnsQueryResultError(iClientReference, sHostName, sErrorMessage);
    }

    @Override
    public void onTcpConnected(int ref) {
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(ref);
    }

    @Override
    public void onTcpData(int ref, byte[] data, int len) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(ref, data, len);
    }

    /**
     * Java's exceptions carry no numeric codes: the text tells what failed, the SSL error is 0 for
     * a TCP or UDP connection and 1 for an SSL one.
     */
    @Override
    public void onTcpError(int ref, String error) {
        // The id is forgotten before the report, so a later send or cancel for it is ignored.
        connections.remove(ref);
        Connections.getInstance().ConnectionResultTcpSslConnectionError(ref, 0, 0, error);
    }

    @Override
    public void onTcpClosed(int ref) {
        connections.remove(ref);
        // A TCP close reports 0 and empty text, the same values onClosed uses for a close that was
        // not an error.
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(ref, 0, "");
    }

    // UDP has only its data result; its connected, error and closed go through the shared
    // connection results, as Connections.ConnectionResultConnectionClosed does for any connection.

    @Override
    public void onUdpConnected(int ref) {
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(ref);
    }

    @Override
    public void onUdpData(int ref, byte[] data, int len) {
        Connections.getInstance().ConnectionResultUdpConnectionData(ref, data, len);
    }

    @Override
    public void onUdpError(int ref, String error) {
        // Same removal and report as TCP, so a UDP error also arrives as
        // ConnectionResultTcpSslConnectionError with 0 and 0.
        onTcpError(ref, error);
    }

    @Override
    public void onUdpClosed(int ref) {
        onTcpClosed(ref);
    }

    @Override
    public void onConnected(int ref) {
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(ref);
    }

    @Override
    public void onData(int ref, byte[] data, int len) {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(ref, data, len);
    }

    @Override
    public void onError(int ref, String error, boolean isConnectionOpen) {
        connections.remove(ref);
        // The SSL manager's errors remove the id in the same way and report 1 as the first code.
        Connections.getInstance().ConnectionResultTcpSslConnectionError(ref, 1, 0, error);
    }

    @Override
    public void onClosed(int ref, boolean error) {
        connections.remove(ref);
        // Example: onClosed(7, true) reports 1 and "Closed on error" for id 7, while onClosed(7,
        // false) reports 0 and empty text.
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(ref, error ? 1 : 0, error ? "Closed on error" : "");
    }
}
