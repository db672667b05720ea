/*
 * Checked exception for session operations that carries an integer error code beside its message.
 */
package remote.session;

public class RemoteSessionException extends Exception {
    /**
     * Stored by the constructors given no code; the no-argument one also leaves the message null.
     */
    public static final int NO_ERROR_CODE = -1;
    private final int errorCode;

    public RemoteSessionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RemoteSessionException(String message) {
        this(NO_ERROR_CODE, message);
    }

    public RemoteSessionException() {
        this(NO_ERROR_CODE, null);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
