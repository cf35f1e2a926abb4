package app.core.util;

import GarleLin.Connections.Connections;

/**
 * Holds the codebase's services that the app reaches once the VoIP base runs; initialize sets
 * them up after CGarleLin.Init.
 */
public final class ServiceHolder
{
    private static final ServiceHolder instance = new ServiceHolder();

    private Connections connections;

    private ServiceHolder()
    {
    }

    public static ServiceHolder getInstance()
    {
        return instance;
    }

    /**
     * A second call replaces the held reference with whatever Connections.getInstance returns
     * then.
     */
    public synchronized void initialize()
    {
        connections = Connections.getInstance();
        AppLog.info("SERVICEHOLDER", "initialized " + connections);
    }
}
