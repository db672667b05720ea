/*
 * Contract for one remote session, returned by SessionFactory.openSession and
 * SessionProvider.getSession, that reads and stores keyed values scoped by a SessionSettings,
 * returns a SessionBuffer for a property and defines four state constants, 0 to 3.
 */
package remote.session;

public interface RemoteSessionHandle {

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CLOSED = 3;

    public SessionBuffer getProperty(SessionSettings settings);
    public boolean isActive();
    public boolean hasValue(String key, SessionSettings settings);

    public void setValue(String key, SessionSettings settings) throws RemoteSessionException;
    public Object getValue(String key, SessionSettings settings);

    public boolean valuesEqual(Object first, Object second);

    public int hashOf(Object obj);

    public int getStatus();
}
