/*
 * Declares a client session that connects, disconnects, refreshes, reports its account, status and
 * connection type, and accepts registration state, while also receiving DNS, TCP, UDP and SSL
 * socket callbacks.
 */
package app.callcontrol;

import GarleLin.Connections.IConnections;
import GarleLin.UserAccount.IUserAccount;

import app.socket.DnsCallback;
import app.socket.SslCallback;
import app.socket.TcpCallback;
import app.socket.UdpCallback;

import shared.MobileVoip.Account;

public interface ClientSession extends IConnections, DnsCallback, TcpCallback, UdpCallback, SslCallback {
    void connect();

    void disconnect();

    void refresh();

    Account getAccount();

    String getStatus();

    void setRegistered(boolean registered);

    IUserAccount.ConnectionType getConnectionType();
}
