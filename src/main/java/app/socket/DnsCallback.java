/*
 * Reports a host name lookup's result or error to the caller, tagged with the client reference it
 * passed in.
 */
package app.socket;

public interface DnsCallback {

    public abstract void onError(int iClientReference, String sHostName, String sErrorMessage);

    public abstract void onResult(int iClientReference, String sHostName,
                                  String sIpAddresses);

}
