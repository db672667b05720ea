package manager;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongRedeployJson;
import com.galsario.fulong.json.FulongReportInventory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's device commands that come with API answers (FulongCommandJson), handed to the
 * listeners registered on a FulongContext.
 */
public class ClientManager {

    /** Action types of FulongActionJson.getActionType(). */
    private static final int ACTION_REBOOT = 1;
    private static final int ACTION_APK = 2;
    private static final int ACTION_FILE = 3;
    private static final int ACTION_SHELL = 4;

    /** What a command asks of the device. */
    public interface Listener {
        void onEmmState(ClientManager clientManager, Boolean emmState, Integer emmInterval);

        void onUpdateInterval(ClientManager clientManager, int interval);

        void onAutoUpdate(ClientManager clientManager);

        void onReportInventory(ClientManager clientManager, List<FulongReportInventory> attributes);

        void onLogOff(ClientManager clientManager, List<String> warnings);

        void onFileAction(ClientManager clientManager, FulongActionJson actionJson);

        void onApkAction(ClientManager clientManager, FulongActionJson actionJson);

        void onShellAction(ClientManager clientManager, FulongActionJson actionJson);

        void onRebootAction(ClientManager clientManager, FulongActionJson actionJson);

        void onRemoveRmm(ClientManager clientManager);

        void onInfraGen(ClientManager clientManager, int infraGen);

        void onUseGateway(ClientManager clientManager);

        void onRestartServer(ClientManager clientManager);

        void onForceUpdatePolicy(ClientManager clientManager);

        void onStopAllSessions(ClientManager clientManager);

        void onStopSessions(ClientManager clientManager, String[] logIds);

        void onRebootDevice(ClientManager clientManager);

        void onUploadLog(ClientManager clientManager);

        void onChangeUniqueId(ClientManager clientManager);

        void onResetRelay(ClientManager clientManager, boolean eventSent);

        void onRedeploy(ClientManager clientManager, FulongRedeployJson redeployJson);

        void onShutdown(ClientManager clientManager);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of each device command the answer carries. */
    public void dispatch(FulongCommandJson c) {
        if (c == null) {
            return;
        }
        for (Listener l : listeners) {
            if (c.getEnableEMMPolicies() != null || c.getEmmInterval() != null) {
                l.onEmmState(this, c.getEnableEMMPolicies(), c.getEmmInterval());
            }
            if (c.getUpdateInterval() != null) {
                l.onUpdateInterval(this, c.getUpdateInterval());
            }
            if (c.isAutoUpdate()) {
                l.onAutoUpdate(this);
            }
            if (c.getReportInventory() != null) {
                l.onReportInventory(this, c.getReportInventory());
            }
            if (c.getAction() != null) {
                dispatchAction(l, c.getAction());
            }
            if (c.isRemoveRmm()) {
                l.onRemoveRmm(this);
            }
            if (c.getInfraGen() != null) {
                l.onInfraGen(this, c.getInfraGen());
            }
            if (c.isUseGateway()) {
                l.onUseGateway(this);
            }
            if (c.isForceUpdatePolicy()) {
                l.onForceUpdatePolicy(this);
            }
            if (c.isStopAllSessions()) {
                l.onStopAllSessions(this);
            }
            if (c.getStopSessions() != null) {
                l.onStopSessions(this, Arrays.copyOf(c.getStopSessions(), c.getStopSessions().length));
            }
            if (c.isUploadLog()) {
                l.onUploadLog(this);
            }
            if (c.isChangeUniqueId()) {
                l.onChangeUniqueId(this);
            }
            if (c.getResetRelay() != null) {
                l.onResetRelay(this, c.getResetRelay());
            }
            if (c.getRedeploy() != null) {
                l.onRedeploy(this, c.getRedeploy());
            }
            if (c.isRestartServer()) {
                l.onRestartServer(this);
            }
            if (c.isRebootDevice()) {
                l.onRebootDevice(this);
            }
            if (c.getLogOff() != null) {
                l.onLogOff(this, c.getLogOff());
            }
            if (c.isShutdown()) {
                l.onShutdown(this);
            }
        }
    }

    private void dispatchAction(Listener l, FulongActionJson action) {
        switch (action.getActionType()) {
            case ACTION_REBOOT:
                l.onRebootAction(this, action);
                break;
            case ACTION_APK:
                l.onApkAction(this, action);
                break;
            case ACTION_FILE:
                l.onFileAction(this, action);
                break;
            case ACTION_SHELL:
                l.onShellAction(this, action);
                break;
            default:
                break;
        }
    }
}
