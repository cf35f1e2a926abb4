/*
 * Wraps a native library in a lazily created singleton: getInstance builds the object once and
 * calls the native Init before returning it. The Java code adds typed wrappers around the private
 * natives. Connection type comes back as an IUserAccount.ConnectionType, and test overrides for a
 * connection server, service processor and VoIP gateway are read and written through three inner
 * field classes. Because Java has no out parameters, the getters pass one-element arrays to native
 * code and copy element 0 of each into a fresh object; the setters unpack an object field by field
 * into the native call.
 */
package GarleLin.Connections;

import GarleLin.UserAccount.IUserAccount;

public class Connections
{
    /**
     * A non-static inner class, so each instance needs an enclosing Connections; the getters below
     * create it with the implicit this.
     */
    public class TestConnectionServer
    {
        /**
         * Each value has a matching overrule flag, and both travel together to and from the native
         * getter and setter.
         */
        public boolean overrule_port;
        public boolean overrule_ssl_vtp;
        public int     port;
        public boolean overrule_vtpProxy;
        public boolean ssl;
        public boolean vtp;
        public boolean use_custom_settings;
        public String  address;
        public boolean overrule_address;
        public String  vtpProxy;
    }

    public class TestServiceProcessor
    {
        public boolean use_custom_settings;
        public String  address;
        public boolean overrule_address;
    }

    public class TestVoipGateway
    {
        public boolean use_custom_settings;
        public String  address;
        public boolean overrule_address;
    }

    /**
     * Set on the first getInstance call and kept for the life of the class.
     */
    static private Connections instance  = null;
    static public  Connections getInstance()
    {
        // Init runs only when the object is first created, and its int result is not used here.
        // Later calls return the cached object without calling Init again.
        if (instance == null)
        {
            instance = new Connections();

            instance.Init();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private Connections()
    {
    }

    /**
     * Calling any native method with no linked implementation throws UnsatisfiedLinkError, and
     * that includes this Init inside getInstance.
     */
    public native int  Init();
    public native void ReconnectRequest();
    public native void SetFastReconnect();

    /**
     * These entry points report results for a mail, connection, web request or DNS query,
     * identified by the id in the first argument, plus data or error details.
     */
    public native void ConnectionMailResultOk( int mailId );
    public native void ConnectionMailResultError( int mailId, String error );
    public native void ConnectionResultTcpSslConnectionData(int connectionId, byte[] data, int length );
    public native void ConnectionResultTcpSslConnectionConnected(int connectionId );
    public native void ConnectionResultTcpSslConnectionError( int connectionId, int iSslError, int iSocketConnectionErrorCode, String sSslErrorText );
    public native void ConnectionResultTcpSslConnectionClosed(int connectionId, int iCloseReason, String sCloseReason);
    public native void ConnectionResultUdpConnectionData(int connectionId, byte[] data, int length );
    public native void ConnectionResultWebResponseData( int requestId, int iResponseCode, byte [] data, int length, String hostname );
    public native void DnsQueryResultOk( int queryId, String hostname, String ipaddresses );
    public native void DnsQueryResultError( int queryId, String hostname, String error );

    /**
     * These private natives are reached only through the public wrappers below, which turn the raw
     * int and the out arrays into typed values.
     */
    private native  int     getConnectionType();
    private native  void    setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int portnr, boolean overrule_portnr,
                                                    String vtp_proxy, boolean overrule_vtp_proxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp);
    /**
     * Each parameter is a one-element array used as an out slot; the Java caller reads element 0
     * after the call.
     */
    private native  void    getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] portnr, boolean[] overrule_portnr,
                                                    String[] vtp_proxy, boolean[] overrule_vtp_proxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp);
    private native void     setTestServiceProcessor( boolean use_custom_settings, String address, boolean overrule_address );
    private native void     getTestServiceProcessor( boolean[] use_custom_settings, String[] address, boolean[] overrule_address );

    private native void     setTestVoipGateway( boolean use_custom_settings, String address, boolean overrule_address );
    private native void     getTestVoipGateway( boolean[] use_custom_settings, String[] address, boolean[] overrule_address );

    /**
     * Passes the native int through IUserAccount.ConnectionType.parse. What an unrecognised int
     * becomes depends on parse.
     */
    public IUserAccount.ConnectionType GetConnectionType()
    {
        return IUserAccount.ConnectionType.parse(getConnectionType());
    }

    /**
     * When disableAndroidMobileCode is false, reports the close to native code with reason 0 and
     * empty reason text. requesterId and sHostName are not forwarded, and when the flag is true
     * nothing happens.
     */
    public void ConnectionResultConnectionClosed(int iConnectionId, int requesterId, String sHostName, boolean disableAndroidMobileCode)
    {
        if (!disableAndroidMobileCode)
        {
            ConnectionResultTcpSslConnectionClosed(iConnectionId, 0, "");
        }
    }

    public TestConnectionServer GetTestConnectionServer()
    {
        // Ten one-element arrays let the native getter return ten values in one call.
        boolean[] use_custom_settings = new boolean[1];
        String[]  address             = new String[1];
        boolean[] overrule_address    = new boolean[1];
        int[]     portnr              = new int[1];
        boolean[] overrule_portnr     = new boolean[1];
        String[]  vtp_proxy           = new String[1];
        boolean[] overrule_vtp_proxy  = new boolean[1];
        boolean[] ssl                 = new boolean[1];
        boolean[] vtp                 = new boolean[1];
        boolean[] overrule_ssl_vtp    = new boolean[1];

        // Any slot the native call leaves untouched keeps its array default: false, 0 or null.
        getTestConnectionServer( use_custom_settings, address, overrule_address, portnr, overrule_portnr, vtp_proxy, overrule_vtp_proxy, ssl, vtp, overrule_ssl_vtp );

        // The result is a snapshot, so changing its fields affects nothing until it is passed to
        // SetTestConnectionServer.
        TestConnectionServer  tcs     = new TestConnectionServer();

        tcs.use_custom_settings       = use_custom_settings[0];
        tcs.address                   = address[0];
        tcs.overrule_address          = overrule_address[0];
        // Names differ between layers: portnr becomes port, overrule_portnr becomes overrule_port,
        // and vtp_proxy becomes vtpProxy.
        tcs.port                      = portnr[0];
        tcs.overrule_port             = overrule_portnr[0];
        tcs.vtpProxy                  = vtp_proxy[0];
        tcs.overrule_vtpProxy         = overrule_vtp_proxy[0];
        tcs.ssl                       = ssl[0];
        tcs.vtp                       = vtp[0];
        tcs.overrule_ssl_vtp          = overrule_ssl_vtp[0];

        return tcs;
    }

    public TestServiceProcessor  GetTestServiceProcessor()
    {
        boolean[] use_custom_settings = new boolean[1];
        String[]  address             = new String[1];
        boolean[] overrule_address    = new boolean[1];

        // Same out-slot pattern as GetTestConnectionServer, with three values.
        getTestServiceProcessor( use_custom_settings, address, overrule_address );

        TestServiceProcessor  tsp     = new TestServiceProcessor();

        tsp.use_custom_settings       = use_custom_settings[0];
        tsp.address                   = address[0];
        tsp.overrule_address          = overrule_address[0];

        return tsp;
    }

    public TestVoipGateway GetTestVoipGateway()
    {
        boolean[] use_custom_settings = new boolean[1];
        String[]  address             = new String[1];
        boolean[] overrule_address    = new boolean[1];

        getTestVoipGateway( use_custom_settings, address, overrule_address );

        TestVoipGateway  tvg = new TestVoipGateway();

        tvg.use_custom_settings       = use_custom_settings[0];
        tvg.address                   = address[0];
        tvg.overrule_address          = overrule_address[0];

        return tvg;
    }

    /**
     * Unpacks the fields in the order the ten-argument overload expects; a null tcs throws
     * NullPointerException at the first field access.
     */
    public void  SetTestConnectionServer( TestConnectionServer  tcs )
    {
        SetTestConnectionServer(tcs.use_custom_settings, tcs.address, tcs.overrule_address, tcs.port, tcs.overrule_port, tcs.vtpProxy, tcs.overrule_vtpProxy, tcs.ssl, tcs.vtp, tcs.overrule_ssl_vtp);
    }

    public void  SetTestServiceProcessor( TestServiceProcessor  tsp )
    {
        SetTestServiceProcessor(tsp.use_custom_settings, tsp.address, tsp.overrule_address);
    }

    public void  SetTestVoipGateway( TestVoipGateway tvg )
    {
        SetTestVoipGateway(tvg.use_custom_settings, tvg.address, tvg.overrule_address);
    }

    /**
     * The public route to the private native setter; arguments pass through unchanged and in the
     * same order.
     */
    public void  SetTestConnectionServer( boolean use_custom_settings,
                                          String  address,
                                          boolean overrule_address,
                                          int     portnr,
                                          boolean overrule_portnr,
                                          String  vtp_proxy,
                                          boolean overrule_vtp_proxy,
                                          boolean ssl,
                                          boolean vtp,
                                          boolean overrule_ssl_vtp )
    {
        setTestConnectionServer( use_custom_settings, address, overrule_address, portnr, overrule_portnr, vtp_proxy, overrule_vtp_proxy, ssl, vtp, overrule_ssl_vtp );
    }

    public void SetTestServiceProcessor( boolean use_custom_settings, String address, boolean overrule_address )
    {
        setTestServiceProcessor( use_custom_settings, address, overrule_address );
    }

    public void SetTestVoipGateway( boolean use_custom_settings, String address, boolean overrule_address )
    {
        setTestVoipGateway( use_custom_settings, address, overrule_address );
    }
}
