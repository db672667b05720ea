/*
 * Character sink written from an array slice; only close declares RemoteSessionException.
 */
package remote.session;

public interface SessionBuffer {
    public boolean isValid();
    public void write(char[] buffer, int offset, int length);
    public void close() throws RemoteSessionException;
}
