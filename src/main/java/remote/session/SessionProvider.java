/*
 * Gives a SessionFactory for a connection-time string, or a RemoteSessionHandle from a session
 * string.
 */
package remote.session;

public interface SessionProvider {
    public SessionFactory getSessionFactory(final String connectionTime) throws RemoteSessionException;

    public RemoteSessionHandle getSession(final String sessionStr) throws RemoteSessionException;
}
