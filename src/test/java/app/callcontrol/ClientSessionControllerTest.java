/*
 * Robolectric tests of the app's ClientSession, driven through its IConnections calls against
 * local TCP, UDP and TLS echo servers, an HTTP server and the shadowed connectivity service. They
 * check the text reports that arrive in CodebaseStandIn. Each report is one line with the kind
 * first and the request id second: reports() picks one id's lines in order, and await() polls for
 * a line with a given prefix. Reports are cleared before each test, so the asserts on the whole
 * list see only that test's lines. Most calls answer asynchronously, which is why each test waits
 * for reports instead of reading them right away.
 */
package app.callcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import GarleLin.CLock;
import GarleLin.CodebaseStandIn;
import GarleLin.UserAccount.IUserAccount.ConnectionType;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.socket.EchoServers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class ClientSessionControllerTest {
    /**
     * The app's own session from MobileApplication.instance, shared by every test in the class.
     */
    private final ClientSession session = MobileApplication.instance.clientSession;

    @Before
    public void clear() {
        CodebaseStandIn.clearConnectionReports();
    }

    /** The reports for one id, in order; the id is the second word. */
    private static List<String> reports(int id) {
        // A split limit of 3 keeps the rest of the line as one part, so only the second word is
        // compared; "TcpSslData 101 hello!" belongs to id 101.
        List<String> out = new ArrayList<>();
        for (String line : CodebaseStandIn.connectionReports())
            if (line.split(" ", 3)[1].equals(String.valueOf(id)))
                out.add(line);
        return out;
    }

    /** Waits up to 20 s for a report that starts with prefix. */
    private static String await(String prefix) throws InterruptedException {
        // Up to 400 polls, 50 ms apart.
        for (int i = 0; i < 400; i++) {
            for (String line : CodebaseStandIn.connectionReports())
                if (line.startsWith(prefix))
                    return line;
            Thread.sleep(50);
        }
        throw new AssertionError("no report " + prefix + " in " + Arrays.toString(CodebaseStandIn.connectionReports()));
    }

    private void send(int id, String text) {
        // Six extra bytes follow the text, but the length passed is text.length(). Reports that
        // show only the text therefore prove that only that many bytes are sent; for ASCII text
        // the char count equals the byte count.
        byte[] data = (text + "unsent").getBytes();
        session.IConnectionsSendData(id, data, text.length());
    }

    @Test
    public void tcpEchoReachesConnections() throws Exception {
        try (EchoServers server = EchoServers.tcp()) {
            // true means the request was accepted; the connection itself is reported later, so the
            // test waits for it.
            assertTrue(session.IConnectionsStartTcpConnection(101, "127.0.0.1", server.port));
            await("TcpSslConnected 101");
            send(101, "hello!");
            // The test waits for the close without cancelling, so the close comes from the server
            // side after the echo. The close report ends in "0 ".
            await("TcpSslClosed 101");
            assertEquals(Arrays.asList("TcpSslConnected 101", "TcpSslData 101 hello!", "TcpSslClosed 101 0 "), reports(101));
        }
    }

    @Test
    public void udpEchoReachesConnections() throws Exception {
        try (EchoServers server = EchoServers.udp()) {
            // A UDP start is also reported as TcpSslConnected.
            assertTrue(session.IConnectionsStartUdpConnection(201, "127.0.0.1", server.port));
            await("TcpSslConnected 201");
            send(201, "ping");
            // Each datagram is echoed as its own UdpData report. Waiting for pong is enough,
            // because the assert then checks that ping came first.
            send(201, "pong");
            await("UdpData 201 pong");
            assertEquals(Arrays.asList("TcpSslConnected 201", "UdpData 201 ping", "UdpData 201 pong"), reports(201));
            // The UDP connection stays open after the echoes, so cancelling it returns true.
            assertTrue(session.IConnectionsCancelConnection(201));
        }
    }

    @Test
    public void tlsEchoReachesConnections() throws Exception {
        try (EchoServers server = EchoServers.tls("localhost")) {
            assertTrue(session.IConnectionsStartSslConnection(301, "127.0.0.1", server.port, "localhost"));
            await("TcpSslConnected 301");
            send(301, "secret!");
            await("TcpSslClosed 301");
            assertEquals(Arrays.asList("TcpSslConnected 301", "TcpSslData 301 secret!", "TcpSslClosed 301 0 "), reports(301));
        }
    }

    @Test
    public void dnsLookupOfLocalhost() throws Exception {
        assertTrue(session.IConnectionsDnsQuery(401, "localhost"));
        String line = await("DnsOk 401 localhost ");
        // localhost may resolve to either the IPv4 or the IPv6 loopback address.
        assertTrue(line, line.endsWith(" 127.0.0.1") || line.endsWith(" 0:0:0:0:0:0:0:1"));
        // The 200 ms pause gives any second answer time to arrive; exactly one report is expected.
        Thread.sleep(200);
        assertEquals(1, reports(401).size());
    }

    @Test
    public void failuresReportErrors() throws Exception {
        int refused;
        // Binding port 0 takes a free loopback port, and closing it leaves that port with no
        // listener, so the connection to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = s.getLocalPort();
        }
        session.IConnectionsStartTcpConnection(501, "127.0.0.1", refused);
        // A .invalid host name never resolves, so connection 502 fails before connecting and
        // lookup 503 fails.
        session.IConnectionsStartTcpConnection(502, "no-such-host.invalid", 80);
        session.IConnectionsDnsQuery(503, "no-such-host.invalid");
        // The server presents wrong.test while the client expects localhost, so the handshake
        // fails. The report carries 1 as its first field and a message that names localhost, and
        // awaitEnd confirms the server saw the connection end.
        try (EchoServers wrongName = EchoServers.tls("wrong.test")) {
            session.IConnectionsStartSslConnection(504, "127.0.0.1", wrongName.port, "localhost");
            String bad = await("TcpSslError 504 1 0 ");
            assertTrue(bad, bad.contains("localhost"));
            assertTrue(wrongName.awaitEnd());
        }
        // A refused connection and an unresolvable host both report TcpSslError with 0 0 as their
        // first fields.
        await("TcpSslError 501 0 0 ");
        await("TcpSslError 502 0 0 ");
        await("DnsError 503 no-such-host.invalid ");
        // Each failure gives exactly one report, with no close report after the error.
        for (int id = 501; id <= 504; id++)
            assertEquals(1, reports(id).size());
        // A failed connection no longer exists, so cancelling it returns false.
        assertFalse(session.IConnectionsCancelConnection(501));
    }

    @Test
    public void cancelledRequestsReportNothing() throws Exception {
        // The query and its cancel are both issued while this thread holds CLock; the final assert
        // checks that 601 never reports.
        CLock.getInstance().myLock();
        try {
            session.IConnectionsDnsQuery(601, "localhost");
            session.IConnectionsCancelDnsQuery(601);
        } finally {
            CLock.getInstance().myUnlock();
        }
        try (EchoServers tcp = EchoServers.tcp(); EchoServers tls = EchoServers.tls("localhost")) {
            session.IConnectionsStartTcpConnection(602, "127.0.0.1", tcp.port);
            session.IConnectionsStartSslConnection(603, "127.0.0.1", tls.port, "localhost");
            await("TcpSslConnected 602");
            await("TcpSslConnected 603");
            // Cancelling the open TCP and TLS connections returns true and closes them, as the
            // servers' awaitEnd shows, yet no TcpSslClosed report follows.
            assertTrue(session.IConnectionsCancelConnection(602));
            assertTrue(session.IConnectionsCancelConnection(603));
            assertTrue(tcp.awaitEnd());
            assertTrue(tls.awaitEnd());
        }
        Thread.sleep(200);
        // After 200 ms, only the two connect reports exist.
        assertEquals(Arrays.asList("TcpSslConnected 602", "TcpSslConnected 603"), Arrays.asList(CodebaseStandIn.connectionReports()));
    }

    @Test
    public void burstArrivesOnceAndInOrder() throws Exception {
        try (EchoServers server = EchoServers.tcp()) {
            session.IConnectionsStartTcpConnection(701, "127.0.0.1", server.port);
            await("TcpSslConnected 701");
            StringBuilder expected = new StringBuilder();
            // 4 × 120 = 480 sends of 7 chars each, such as "<2.045>", make 3360 chars on one
            // stream. TCP may merge or split these writes, so the test compares the joined text
            // and not report by report.
            for (int round = 0; round < 4; round++) {
                for (int i = 0; i < 120; i++) {
                    String text = String.format("<%d.%03d>", round, i);
                    expected.append(text);
                    send(701, text);
                }
            }
            StringBuilder echoed = new StringBuilder();
            // The text is rebuilt from scratch on each poll because reports accumulate. Polling
            // stops once enough chars arrived or after 400 polls.
            for (int i = 0; i < 400 && echoed.length() < expected.length(); i++) {
                Thread.sleep(50);
                echoed.setLength(0);
                for (String line : reports(701))
                    if (line.startsWith("TcpSslData "))
                        echoed.append(line.substring("TcpSslData 701 ".length()));
            }
            // Equal joined text shows that every piece arrived exactly once and in send order.
            assertEquals(expected.toString(), echoed.toString());
            session.IConnectionsCancelConnection(701);
        }
    }

    @Test
    public void webRequestAndMail() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler answers with the request method as the body: "GET" is 3 bytes and "POST" is
        // 4.
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/x";
            assertTrue(session.IConnectionsStartWebRequest(801, url));
            assertTrue(session.IConnectionsStartWebRequestPost(802, url, "body".getBytes()));
            // The report gives the id, the status, the address and the body length.
            assertEquals("WebResponse 801 200 127.0.0.1 3", await("WebResponse 801 "));
            assertEquals("WebResponse 802 200 127.0.0.1 4", await("WebResponse 802 "));
            // Cleared here so that the final assert sees only mail reports.
            CodebaseStandIn.clearConnectionReports();
        } finally {
            http.stop(0);
        }
        // Mail 804 is cancelled before the main looper runs, so only 803's intent is started when
        // the looper idles.
        session.IConnectionsStartMail(803, "mailto:a@b.test", "subject", "text");
        session.IConnectionsStartMail(804, "mailto:c@d.test", "subject", "text");
        session.IConnectionsCancelMail(804);
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(MobileApplication.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.test", mail.getDataString());
        assertEquals("subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(shadowOf(MobileApplication.instance).getNextStartedActivity());
        // The cancelled mail reports nothing, not even an error.
        assertEquals(Arrays.asList("MailOk 803"), Arrays.asList(CodebaseStandIn.connectionReports()));
    }

    @Test
    public void connectionTypeFollowsActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi active network maps to connectionTypeWifi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionType.connectionTypeWifi, session.getConnectionType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The IConnections form returns the int value of the same type, here cellular for a mobile
        // network.
        assertEquals(ConnectionType.connectionTypeCellular.getValue(), session.IConnectionsGetCurrentInternetConnectionType());
        // With no active network, the type is None and no data connection is available.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ConnectionType.connectionTypeNone, session.getConnectionType());
        assertFalse(session.IConnectionsIsDataConnectionAvailable());
    }
}
