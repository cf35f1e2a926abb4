/*
 * Declares the network operations a platform supplies: sending data, starting and cancelling web
 * requests, UDP, TCP and SSL connections, mail and DNS queries, and reading connectivity, WiFi,
 * cellular, SIM and roaming state. Start methods take a request id and return a boolean, and the
 * cancel methods take an id in the same way.
 */
package GarleLin.Connections;

import java.util.List;

public interface IConnections
{
    /**
     * Takes the connectionId of an existing connection; this interface declares no start method
     * that returns one.
     */
    void IConnectionsSendData(int connectionId, byte[] data, int length);

    boolean IConnectionsStartWebRequest(int requestId, String hostname);
    void IConnectionsCancelWebRequest(int requestId);
    boolean IConnectionsStartUdpConnection(int requestId, String host, int port);
    boolean IConnectionsStartTcpConnection(int requestId, String hostname, int portNr);
    boolean IConnectionsStartSslConnection(int requestId, String hostname, int portNr, String sslServiceName);
    /**
     * Only one connection cancel is declared, and it takes the same requestId parameter as the
     * UDP, TCP and SSL start methods.
     */
    boolean IConnectionsCancelConnection(int requestId);

    boolean IConnectionsStartMail(int id, String url, String subject, String body);

    boolean IConnectionsIsAppInBackground();
    void IConnectionsCancelMail(int mailId);

    boolean IConnectionsDnsQuery(int requestId, String hostname);
    void IConnectionsCancelDnsQuery(int requestId);
    /**
     * Returns every DNS server address in a single String instead of a list.
     */
    String IConnectionsDnsSystemGetDnsServerIpAddresses();

    String IConnectionsGetCurrentWifiSsid();
    String IConnectionsGetCurrentWifiBssid();
    int IConnectionsGetCurrentInternetConnectionType();

    String IConnectionsGetCurrentNativeCellularNetworkType();
    String IConnectionsGetCurrentNetworkCountryIso();
    String IConnectionsGetCurrentNetworkCountryOperator();
    String IConnectionsGetCurrentSimCountryIso();
    String IConnectionsGetCurrentSimCountryOperator();
    boolean IConnectionsIsRoaming();

    int IConnectionsGetSignalStrength();

    boolean IConnectionsIsDataConnectionAvailable();

    boolean IConnectionsStartWebRequestPost(int requestId, String hostname, byte[] data);
    /**
     * Unlike the other web starts, this one takes a flag, a list of front domains and a full
     * postUrl in place of a hostname.
     */
    boolean IConnectionsStartWebRequestDomainFrontPost(int requestId, boolean useDomainFronting, List<String> frontDomains, String postUrl, byte[] data);
}
