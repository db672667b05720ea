/*
 * Opens RemoteSessionHandle instances and stores string values by key under given settings.
 */
package remote.session;

public interface SessionFactory {
    public RemoteSessionHandle openSession() throws RemoteSessionException;
    public void putValue(String key, String value, SessionSettings settings) throws RemoteSessionException;
}
