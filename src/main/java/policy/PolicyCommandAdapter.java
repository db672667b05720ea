package policy;

import com.galsario.fulong.json.FulongRequestPermissionCommand;

/**
 * A PolicyCommands.Listener that does nothing; subclasses override the commands they take.
 */
public class PolicyCommandAdapter implements PolicyCommands.Listener {

    @Override
    public void onRequestPermission(PolicyCommands commands, FulongRequestPermissionCommand command) {
    }

    @Override
    public void onSupportSessionInfo(PolicyCommands commands, boolean enabled) {
    }
}
