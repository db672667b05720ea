package manager;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongRedeployJson;
import com.galsario.fulong.json.FulongReportInventory;

import java.util.List;

/**
 * A ClientManager.Listener that ignores every command; subclasses override the ones they handle.
 */
public class ClientListenerAdapter implements ClientManager.Listener {
    @Override
    public void onEmmState(ClientManager clientManager, Boolean emmState, Integer emmInterval) {
    }

    @Override
    public void onUpdateInterval(ClientManager clientManager, int interval) {
    }

    @Override
    public void onAutoUpdate(ClientManager clientManager) {
    }

    @Override
    public void onReportInventory(ClientManager clientManager, List<FulongReportInventory> attributes) {
    }

    @Override
    public void onLogOff(ClientManager clientManager, List<String> warnings) {
    }

    @Override
    public void onFileAction(ClientManager clientManager, FulongActionJson actionJson) {
    }

    @Override
    public void onApkAction(ClientManager clientManager, FulongActionJson actionJson) {
    }

    @Override
    public void onShellAction(ClientManager clientManager, FulongActionJson actionJson) {
    }

    @Override
    public void onRebootAction(ClientManager clientManager, FulongActionJson actionJson) {
    }

    @Override
    public void onRemoveRmm(ClientManager clientManager) {
    }

    @Override
    public void onInfraGen(ClientManager clientManager, int infraGen) {
    }

    @Override
    public void onUseGateway(ClientManager clientManager) {
    }

    @Override
    public void onRestartServer(ClientManager clientManager) {
    }

    @Override
    public void onForceUpdatePolicy(ClientManager clientManager) {
    }

    @Override
    public void onStopAllSessions(ClientManager clientManager) {
    }

    @Override
    public void onStopSessions(ClientManager clientManager, String[] logIds) {
    }

    @Override
    public void onRebootDevice(ClientManager clientManager) {
    }

    @Override
    public void onUploadLog(ClientManager clientManager) {
    }

    @Override
    public void onChangeUniqueId(ClientManager clientManager) {
    }

    @Override
    public void onResetRelay(ClientManager clientManager, boolean eventSent) {
    }

    @Override
    public void onRedeploy(ClientManager clientManager, FulongRedeployJson redeployJson) {
    }

    @Override
    public void onShutdown(ClientManager clientManager) {
    }
}
