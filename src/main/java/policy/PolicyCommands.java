package policy;

import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongRequestPermissionCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's policy commands that come with API answers (FulongCommandJson), handed to the
 * listeners registered on a FulongContext.
 */
public class PolicyCommands {

    /** What a policy command asks of the device. */
    public interface Listener {
        /** A support session asks for the permission flags in command. */
        void onRequestPermission(PolicyCommands commands, FulongRequestPermissionCommand command);

        /** The support session's info changed; enabled tells whether the service desk is on. */
        void onSupportSessionInfo(PolicyCommands commands, boolean enabled);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners of each command the answer carries. */
    public void dispatch(FulongCommandJson command) {
        if (command == null) {
            return;
        }
        for (Listener listener : listeners) {
            if (command.getRequestPermission() != null) {
                listener.onRequestPermission(this, command.getRequestPermission());
            }
            if (command.getSupportSessionInfo() != null) {
                listener.onSupportSessionInfo(this, command.getSupportSessionInfo());
            }
        }
    }
}
