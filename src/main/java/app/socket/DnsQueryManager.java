/*
 * Runs each host name lookup on a new thread through a HostResolveThread and keeps that resolver
 * in a map under the caller's reference, so cancelQuery can stop it later. query and cancelQuery
 * both wrap their work in LockTracer.enter and exit. getDnsServers works on its own: it reads the
 * device's DNS server list through reflection on android.os.SystemProperties and returns it as a
 * string in which each address ends with ';'.
 */
package app.socket;

import app.socket.ssl.HostResolveThread;

import app.core.util.LockTracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DnsQueryManager {

    private static DnsQueryManager instance;

    public static DnsQueryManager getInstance() {
        if (instance == null) {
            instance = new DnsQueryManager();
        }
        return instance;
    }

    /**
     * A second query with a ref already present replaces the entry, so only the newest resolver
     * for that ref can still be cancelled here.
     */
    Map<Integer, HostResolveThread> queries = new HashMap<Integer, HostResolveThread>();

    private DnsQueryManager() {
    }

    /**
     * An unknown ref is ignored; a known one is cancelled before its entry is removed.
     */
    public void cancelQuery(final int ref) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "Cancel - iClientReference=%d", ref);
            HostResolveThread resolver = queries.get(ref);
            if (resolver != null) {
                resolver.cancel();
                queries.remove(ref);
            }
        } finally {
            LockTracer.exit();
        }
    }

    public void query(final int ref, String sHostName, final DnsCallback listener) {
        LockTracer.enter();
        try {
            LockTracer.trace(this, "DnsQuery - iClientReference=%d, sHostName=%s", ref, sHostName);
            // The listener goes to the resolver, which runs on the new thread, so query returns
            // without waiting for any result.
            HostResolveThread resolver = new HostResolveThread(ref, listener, sHostName);
            Thread resolverThread = new Thread(resolver);
            queries.put(ref, resolver);
            resolverThread.start();

        } finally {
            LockTracer.exit();
        }
    }

    public String getDnsServers() {
        String ipDnsServers = "";

        Class<?> classSystemProperties = null;
        try {
            classSystemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException cfex) {

        }
        // Use reflection to call get ...
        if (classSystemProperties != null) {
            Method getProperty = null;
            try {
                getProperty = classSystemProperties.getMethod("get", new Class<?>[]{String.class});
            } catch (NoSuchMethodException nsmex) {

            }
            if (getProperty != null) {
                ArrayList<String> aListDnsAddresses = new ArrayList<String>();
                String sDnsPropertiesNames[] = new String[]{
                        "net.dns1", "net.dns2", "net.dns3", "net.dns4"
                };
                for (String sName : sDnsPropertiesNames) {
                    String sIpAddr = null;
                    try {
                        // No target object is passed, as for a static method; each caught failure
                        // below counts as an empty property.
                        sIpAddr = (String) getProperty.invoke(null, sName);
                    } catch (IllegalArgumentException iaex) {
                        sIpAddr = null;
                    } catch (IllegalAccessException iaex) {
                        sIpAddr = null;
                    } catch (InvocationTargetException iaex) {
                        sIpAddr = null;
                    }
                    if ((sIpAddr != null)
                            && (!"".equals(sIpAddr))
                            && (!aListDnsAddresses.contains(sIpAddr))) {
                        aListDnsAddresses.add(sIpAddr);
                        ipDnsServers += sIpAddr;
                        ipDnsServers += ';';
                    }
                }
            }
        }
        return ipDnsServers;
    }
}
