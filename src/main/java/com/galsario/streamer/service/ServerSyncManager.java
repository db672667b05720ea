/*
 * Talks to the sync server for a streaming device. It sends server init, heartbeats, relay
 * lookups, policy syncs, network changes and token create, update and delete requests, and reports
 * their results and server-pushed commands to one PolicyListener. Each request runs as a
 * FulongTask. Some are tracked in taskMap under a per-kind key, so a newer request of that kind
 * cancels the older one. RequestCallback removes the entry when the task finishes and maps its
 * result code to a status for the listener. start() must run before initSrs(): a successful init
 * clears sharingPending, sets serverInitialized and pushes the sharing state once. policyCallback
 * reconciles local and server policy items, and several SessionConfig fields carry policy ids and
 * versions between requests.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.NewTokenApi;
import com.galsario.fulong.api.RemoveTokenApi;
import com.galsario.fulong.api.UpdateTokenRequest;
import com.galsario.fulong.api.srs.EmmPolicyApi;
import com.galsario.fulong.api.srs.PolicyRequest;
import com.galsario.fulong.api.srs.PrefPolicyApi;
import com.galsario.fulong.api.srs.RelayApi;
import com.galsario.fulong.auth.AuthEvents;
import com.galsario.fulong.auth.AuthManager;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongEMMStreamerPolicyJson;
import com.galsario.fulong.json.FulongHeartbeatJson;
import com.galsario.fulong.json.FulongNetworkInterfaceJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.fulong.json.FulongPrefPolicyJson;
import com.galsario.fulong.json.FulongRedeployJson;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.fulong.json.FulongServerInitJson;
import com.galsario.fulong.json.FulongServiceTokensJson;
import com.galsario.fulong.json.FulongTokenSupportSessionJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.task.TaskResult;
import com.galsario.fulong.task.TokenTask;
import com.galsario.fulong.task.srs.DisconnectTask;
import com.galsario.fulong.task.srs.HeartbeatTask;
import com.galsario.fulong.task.srs.NetworkChangedTask;
import com.galsario.fulong.task.srs.PolicyMapTask;
import com.galsario.fulong.task.srs.ServerInitTask;
import com.galsario.streamer.ForceAuthFlags;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.alert.AlertManager;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.AuthInfo;
import com.galsario.streamer.portal.PortalClient;
import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.HexUtils;
import com.galsario.streamer.utils.NetworkUtils;
import com.galsario.streamer.utils.ServerPayloadUtils;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import manager.ClientListenerAdapter;
import manager.ClientManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import policy.PolicyManager;
import provider.Provider;

/**
 * SRS manager and communication
 */
public class ServerSyncManager implements SrsManager.PolicyClient {
    final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context          context;
    private final FulongContext    client;
    private final StreamerSettings settings;
    private final AuthInfo         authInfo;

    /**
     * In-flight tasks by key. Fixed keys are 1 heartbeat, 3 server init, 5 token update, 7 policy,
     * 9 preference policy and 11 EMM policy. Relay and token-create keys pack extra ordinals above
     * bit 32 with the request code in the low bits. Tasks are held weakly, so a collected task
     * reads as absent. The concurrent map lets RequestCallback remove an entry while iterating
     * keySet without a ConcurrentModificationException.
     */
    private final    Map<Long, TaskRecord> taskMap         = new ConcurrentHashMap<>();
    private final    String                apiRelay;
    private final    String                apiRfe;
    /**
     * Null until the Google FCM policy item has been merged; until then buildPolicyPayload falls
     * back to settings key 35.
     */
    private          Boolean               localEnabled    = null;
    /**
     * Null until the inventory policy item has been merged; until then buildPolicyPayload falls
     * back to settings key 28.
     */
    private          Boolean               remoteSessionEnabled = null;
    /**
     * JSON of the last merged smart-action schedule. buildPolicyPayload parses it back to send its
     * md5, or "local not exist" while it is null.
     */
    private          String                scheduleJson    = null;
    /**
     * Custom token state echoed in the CSRS policy payload only while the setting is non-null.
     * setFlag on bit 63 seeds or clears it, mergeCustomizedTokenAccess overwrites it, and stop()
     * forces the setting to "0".
     */
    private          String                customTokenSetting;
    private          String                customTokenMode;
    private          String                customTokenTeamId;
    /**
     * Becomes true only when a server init (request code 3) finishes with result 2, and start()
     * resets it. initSrs cancels a still-running init only while this is true.
     */
    private          boolean               serverInitialized;
    /**
     * Set by start() and cleared by the first successful init or by a pushed log-off. Only when
     * the init clears it is the sharing state pushed to the listener.
     */
    private          boolean               sharingPending;
    /**
     * Sharing setting and mode from the sharing policy merge (CSRS only) or from
     * applyTeamSettings. They are added to the CSRS payload only when the setting is non-null.
     */
    private          String                sharingSetting;
    private          String                sharingMode;
    /**
     * Deploy ids added to the CSRS server init. They are set by setTeamTags and cleared after each
     * successful init.
     */
    private          String                tagId;
    private          String                profileId;
    private          String                prefPolicyId;
    /**
     * One-shot flag set by a pushed gateway command. The next successful relay response without an
     * enforce URI consumes it and connects through the server's own host and port.
     */
    private          boolean               useGateway;
    /**
     * Sub-UUID from the last server init that succeeded. It is sent with each heartbeat and
     * cleared by stop().
     */
    String subUuid;
    /**
     * Mutable session config shared with the caller. Its hostname and path hold the preference
     * policy id and md5, its token and accountId hold the EMM policy id and version, relayed holds
     * the EMM enabled flag, and enabled holds relay recording.
     */
    private final SessionController.SessionConfig options;

    private Provider<StreamerService.RmmInfo> streamerInfoProvider;
    private Provider<KeyPair> keyPairProvider;

    private SrsManager.PolicyClient.PolicyListener listener;

    /**
     * Factories are static and keep the last values passed to their setters, so all instances
     * share them. Each use sets the parameters and calls create in one chain so the task gets the
     * values just set.
     */
    static ServerInitTaskFactory serverInitFactory = new ServerInitTaskFactory();
    static PolicyTaskFactory policyTaskFactory = new PolicyTaskFactory();
    static ServiceTokenTaskFactory tokenTaskFactory = new ServiceTokenTaskFactory();
    static ServiceParamTaskFactory serviceParamFactory = new ServiceParamTaskFactory();
    static PrefPolicyTaskFactory prefPolicyFactory = new PrefPolicyTaskFactory();
    static EmmPolicyTaskFactory emmPolicyFactory = new EmmPolicyTaskFactory();

    /**
     * Merge hooks handed to each PolicyManager built in updatePolicy. Each one receives the local
     * item and the server item and returns the item to keep. Most also store the chosen value here
     * or in the client, so the next payload echoes it, and push it to the listener.
     */
    protected PolicyManager.PolicyMerger policyCallback = new PolicyManager.PolicyMerger() {
        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeRemoteSession(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson server) {
            // The lower positive limit wins. For example, local 5 and server 3 set the desktop
            // limit to 3 and return the server item, while local 2 and server 3 set it to 2 and
            // keep the local item. A server value of 0 or less keeps the local item without
            // notifying, and unparsable text returns the server item.
            try {
                int localMax = Integer.parseInt(local.getSetting());
                int serverMax = Integer.parseInt(server.getSetting());
                if (serverMax > 0) {
                    if (localMax > serverMax) {
                        if (listener != null) {
                            listener.setSessionLimit(SessionInfo.SessionType.DESKTOP, serverMax);
                        }
                        return server;
                    }
                    if (listener != null) {
                        listener.setSessionLimit(SessionInfo.SessionType.DESKTOP, localMax);
                    }
                }
                return local;
            } catch (Exception e) {
                logger.warn("parse remote_session policy settings exception:\n", e);
                return server;
            }
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeCustomizedTokenAccess(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson server) {
            // The server item always wins. Under CSRS auth its values are stored so later payloads
            // report them. The listener sees the token as enabled unless the setting is exactly
            // "0", so a null setting counts as enabled.
            String setting = server.getSetting();
            String mode = server.getMode();
            String teamId = server.getTeamId();
            logger.trace("setting:{} mode:{} teamId:<{}>", setting, mode, teamId);
            if (authInfo.authType == PortalClient.PortalAuthType.CSRS) {
                setCustomTokenState(setting, mode, teamId);
            }
            if (listener != null) {
                listener.setCustomToken(!"0".equals(setting), teamId);
            }
            return server;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeChatSession(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson server) {
            // Unlike the remote-session merge, a server value of 0 is a valid limit: local 2 and
            // server 0 set the chat limit to 0 and return the server item. A negative server value
            // or a parse failure returns the server item without notifying the listener.
            try {
                int localMax = Integer.parseInt(local.getSetting());
                int serverMax = Integer.parseInt(server.getSetting());
                if (serverMax >= 0) {
                    if (localMax > serverMax) {
                        if (listener != null) {
                            listener.setSessionLimit(SessionInfo.SessionType.CHAT, serverMax);
                        }
                        return server;
                    }
                    if (listener != null) {
                        listener.setSessionLimit(SessionInfo.SessionType.CHAT, localMax);
                    }
                    return local;
                }
            } catch (Exception e) {
                logger.warn("parse chat_session policy settings exception:\n", e);
            }
            return server;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeInventory(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson remote) {
            // A null remote item changes nothing and is returned as is. Otherwise the setting,
            // enabled unless "0", replaces settings key 28 in later payloads.
            if (remote != null) {
                boolean enabled = !"0".equals(remote.getSetting());
                remoteSessionEnabled = enabled;
                if (listener != null) {
                    listener.setRemoteEnabled(enabled);
                }
            }
            return remote;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeSharing(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson policy) {
            // The server item always wins. Its setting and mode are stored only under CSRS auth,
            // and the listener is told sharing is enabled unless the setting is "0".
            String setting = policy.getSetting();
            String mode = policy.getMode();
            if (authInfo.authType == PortalClient.PortalAuthType.CSRS) {
                setSharingState(setting, mode);
            }
            if (listener != null) {
                listener.setSharingToken(!"0".equals(setting));
            }
            return policy;
        }

        @Override
        public FulongPolicyScheduleJson mergeScheduleFile(FulongPolicyScheduleJson local, FulongPolicyScheduleJson policy) {
            if (listener != null) {
                listener.setFileSchedule(policy);
            }
            return policy;
        }

        @Override
        @NonNull
        public FulongPolicyScheduleJson mergeSmartAction(@Nullable FulongPolicyScheduleJson local,
                @NonNull FulongPolicyScheduleJson policy) {
            // The schedule is kept only as JSON in scheduleJson, which buildPolicyPayload turns
            // back into an md5.
            scheduleJson = ScheduleManager.toJson(policy);
            if (listener != null) {
                listener.setAccessSchedule(policy);
            }
            return policy;
        }

        @Override
        public FulongCustomHttpHeader mergeCustomHttpHeader(FulongCustomHttpHeader local, FulongCustomHttpHeader policy) {
            // Installs the header on the client, and buildPolicyPayload reads it back from there
            // as JSON.
            client.setCustomHttpHeader(policy);
            return policy;
        }

        @Override
        @NonNull
        public FulongPolicyScheduleJson mergeScheduledReboot(@Nullable FulongPolicyScheduleJson local,
                @NonNull FulongPolicyScheduleJson policy) {
            if (listener != null) {
                listener.setRebootSchedule(policy);
            }
            return policy;
        }

        @Override
        @NonNull
        public FulongPolicysJson.FulongPolicyItemJson mergeRemoteRelayRecording(@Nullable FulongPolicysJson.FulongPolicyItemJson local,
                @NonNull FulongPolicysJson.FulongPolicyItemJson remote) {
            // The setting is written into options.enabled, which buildPolicyPayload then reports
            // as "1" or "0".
            options.enabled = !"0".equals(remote.getSetting());
            if (listener != null) {
                listener.setPolicyEnabled(options.enabled);
            }
            return remote;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeFileSession(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson server) {
            // Same rule as the chat merge but for file transfer. Server 0 is a valid limit, and a
            // negative server value or a parse failure returns the server item silently.
            try {
                int localMax = Integer.parseInt(local.getSetting());
                int serverMax = Integer.parseInt(server.getSetting());
                if (serverMax >= 0) {
                    if (localMax > serverMax) {
                        if (listener != null) {
                            listener.setSessionLimit(SessionInfo.SessionType.FILE_TRANSFER, serverMax);
                        }
                        return server;
                    }
                    if (listener != null) {
                        listener.setSessionLimit(SessionInfo.SessionType.FILE_TRANSFER, localMax);
                    }
                    return local;
                }
            } catch (Exception e) {
                logger.warn("parse file_session policy settings exception:\n", e);
            }
            return server;
        }

        @Override
        @NonNull
        public FulongPolicysJson.FulongPolicyItemJson mergeCmptSession(@Nullable FulongPolicysJson.FulongPolicyItemJson local,
                @NonNull FulongPolicysJson.FulongPolicyItemJson server) {
            // The server item always wins here with no local state or listener update, and
            // mergeDiagnosisSession below does the same.
            return server;
        }

        @Override
        @NonNull
        public FulongPolicySystemAlert mergeSystemAlert(@NonNull FulongPolicySystemAlert local,
                @NonNull FulongPolicySystemAlert server, @NonNull FulongAlertProfileJson profile) {
            if (listener != null) {
                listener.setSystemAlert(server, profile);
            }
            return server;
        }

        @Override
        @NonNull
        public FulongPolicysJson.FulongPolicyItemJson mergeDiagnosisSession(@Nullable FulongPolicysJson.FulongPolicyItemJson local,
                @NonNull FulongPolicysJson.FulongPolicyItemJson server) {
            return server;
        }

        @Override
        public FulongPolicyScheduleJson mergeScheduleCommand(FulongPolicyScheduleJson local, FulongPolicyScheduleJson policy) {
            if (listener != null) {
                listener.setShellSchedule(policy);
            }
            return policy;
        }

        @Override
        public FulongPolicyScheduleJson mergeScheduledApk(FulongPolicyScheduleJson local, FulongPolicyScheduleJson policy) {
            if (listener != null) {
                listener.setApkSchedule(policy);
            }
            return policy;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeGoogleFcm(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson remote) {
            // A null remote item is returned unchanged. Otherwise the enabled flag replaces
            // settings key 35 in later payloads and is pushed to the listener.
            if (remote == null) {
                return remote;
            }
            boolean enabled = !"0".equals(remote.getSetting());
            setLocalEnabled(enabled, remote.getMode());
            if (listener != null) {
                listener.setLocalEnabled(enabled);
            }
            return remote;
        }

        @Override
        public FulongPolicysJson.FulongPolicyItemJson mergeDevName(FulongPolicysJson.FulongPolicyItemJson local,
                FulongPolicysJson.FulongPolicyItemJson policy) {
            // The server's device name becomes the client display name, which both the server init
            // and the policy payload read back.
            String setting = policy.getSetting();
            client.setDisplayName(setting);
            if (listener != null) {
                listener.setDeviceName(setting);
            }
            return policy;
        }
    };

    /**
     * Relays commands pushed through the ClientManager to the listener. start() registers it and
     * stop() removes it. Each handler that forwards does nothing while no listener is set.
     */
    protected ClientManager.Listener clientListener = new ClientListenerAdapter() {
        @Override
        public void onEmmState(ClientManager clientManager, Boolean emmState, Integer emmInterval) {
            if (listener != null) {
                listener.setEmmState(emmState, emmInterval);
            }
        }

        @Override
        public void onUpdateInterval(ClientManager clientManager, int interval) {
            if (listener != null) {
                listener.setUpdateInterval(interval);
            }
        }

        @Override
        public void onAutoUpdate(ClientManager clientManager) {
            if (listener != null) {
                listener.autoUpdate();
            }
        }

        @Override
        public void onReportInventory(ClientManager clientManager, List<FulongReportInventory> attributes) {
            if (listener != null) {
                listener.uploadInventory(attributes);
            }
        }

        @Override
        public void onLogOff(ClientManager clientManager, List<String> warnings) {
            // Clearing the flag first means a later successful init will not push the sharing
            // state on its own.
            sharingPending = false;

            if (listener != null) {
                listener.logOff();
            }
        }

        @Override
        public void onFileAction(ClientManager clientManager, FulongActionJson actionJson) {
            if (listener != null) {
                listener.runFileAction(actionJson);
            }
        }

        @Override
        public void onApkAction(ClientManager clientManager, FulongActionJson actionJson) {
            if (listener != null) {
                listener.runApkAction(actionJson);
            }
        }

        @Override
        public void onShellAction(ClientManager clientManager, FulongActionJson actionJson) {
            if (listener != null) {
                listener.runShellAction(actionJson);
            }
        }

        @Override
        public void onRebootAction(ClientManager clientManager, FulongActionJson actionJson) {
            if (listener != null) {
                listener.runRebootAction(actionJson);
            }
        }

        @Override
        public void onRemoveRmm(ClientManager clientManager) {
            if (listener != null) {
                listener.removeRmm();
            }
        }

        @Override
        public void onInfraGen(ClientManager clientManager, int infraGen) {
            if (listener != null) {
                listener.setInfraGen(infraGen);
            }
        }

        @Override
        public void onUseGateway(ClientManager clientManager) {
            // Not forwarded to the listener: the next successful relay response reads and clears
            // this flag.
            useGateway = true;
        }

        @Override
        public void onRestartServer(ClientManager clientManager) {
            if (listener != null) {
                listener.restartServer();
            }
        }

        @Override
        public void onForceUpdatePolicy(ClientManager clientManager) {
            if (listener != null) {
                listener.forceUpdatePolicy();
            }
        }

        @Override
        public void onStopAllSessions(ClientManager clientManager) {
            if (listener != null) {
                listener.stopAllSessions();
            }
        }

        @Override
        public void onStopSessions(ClientManager clientManager, String[] logIds) {
            if (listener != null) {
                listener.stopSessions(logIds);
            }
        }

        @Override
        public void onRebootDevice(ClientManager clientManager) {
            if (listener != null) {
                listener.rebootDevice();
            }
        }

        @Override
        public void onUploadLog(ClientManager clientManager) {
            if (listener != null) {
                listener.uploadLog();
            }
        }

        @Override
        public void onChangeUniqueId(ClientManager clientManager) {
            if (listener != null) {
                listener.changeUniqueId();
            }
        }

        @Override
        public void onResetRelay(ClientManager clientManager, boolean eventSent) {
            // Forwarded only when the event was sent; otherwise the reset is dropped.
            if (listener != null && eventSent) {
                listener.resetRelay();
            }
        }

        @Override
        public void onRedeploy(ClientManager clientManager, FulongRedeployJson redeployJson) {
            if (listener == null || redeployJson == null) {
                return;
            }

            // A missing reset flag counts as true. Only an explicit false is refused, and it is
            // only logged.
            if (redeployJson.isReset() == null || redeployJson.isReset()) {
                listener.redeploy(redeployJson.getCode());
            } else {
                logger.warn("Redeploy with reset = false not support yet");
            }
        }

        @Override
        public void onShutdown(ClientManager clientManager) {
            if (listener != null) {
                listener.shutdown();
            }
        }
    };

    /**
     * Registers an auth listener on the client's AuthManager before the other fields are assigned.
     * The listener reads the listener field each time it fires, so auth events before setCallback
     * are dropped.
     */
    public ServerSyncManager(Context context,
                             FulongContext client,
                             StreamerSettings settings,
                             AuthInfo authInfo,
                             SessionController.SessionConfig options) {
        this.logger.trace("context:{}", context);

        this.context    = context;
        this.client     = client;

        // callback when authorization failed
        AuthManager authManager = client.getAuthManager();
        if (authManager != null) {
            authManager.setListener(new AuthEvents.Listener() {
                @Override
                public void onAuthFailed(String message, int code) {
                    // Codes 40402, 41401, 41404 and 41405 report onAuthFailed(false), 41406
                    // reports true, and 41403 reports whether the client's email is a zero
                    // account. Any other code is ignored.
                    switch (code) {
                        case 40402:
                        case 41401:
                        case 41404:
                        case 41405:
                            if (listener != null) {
                                listener.onAuthFailed(false);
                            }
                            break;
                        case 41406:
                            if (listener != null) {
                                listener.onAuthFailed(true);
                            }
                            break;
                        case 41403:
                            if (listener != null) {
                                listener.onAuthFailed(AccountInfo.isZeroAccount(client.getEmail()));
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onAuthSuccess() {
                    if (listener != null) {
                        listener.onAuthSuccess();
                    }
                }

                @Override
                public void onAuthCleared() {
                }
            });
        } else {
            logger.warn("No AuthManager");
        }

        this.settings   = settings;
        this.authInfo   = authInfo;
        // Relay and RFE addresses are copied once here, so getRelay keeps using these values even
        // if authInfo later changes.
        this.apiRelay   = authInfo.addressRelay;
        this.apiRfe     = authInfo.addressRfe;
        this.options    = options;
    }

    /**
     * Sets or clears one capability bit. Bit 63 also drives the custom token state: turning it on
     * with no state seeds "0", "0" and no team, so CSRS payloads start carrying the item, and
     * turning it off clears all three, so the item is left out.
     */
    private void setFlag(boolean val, int pos) {
        if (val) {
            authInfo.capability.add(pos);
        } else {
            authInfo.capability.clear(pos);
        }

        if (63 == pos) {
            if (val && customTokenSetting == null) {
                setCustomTokenState("0", "0", null);
            }

            if (!val && customTokenSetting != null) {
                setCustomTokenState(null, null, null);
            }
        }
    }

    /**
     * Called after each successful init, so the deploy ids go to the server with one accepted init
     * unless setTeamTags sets them again.
     */
    private void clearSharingState() {
        tagId = null;
        profileId = null;
        prefPolicyId = null;
    }

    /**
     * Snapshot of the stored EMM policy. The id defaults to "0" and the version to "" when nothing
     * has been fetched, the same defaults fetchEmmPolicy sends.
     */
    private FulongPolicysJson.FulongEMMPolicy buildEmmPolicy() {
        FulongPolicysJson.FulongEMMPolicy emmPolicy = new FulongPolicysJson.FulongEMMPolicy();

        emmPolicy.setEnabled(options.relayed);

        FulongPolicysJson.FulongEMMPolicyItemJson emmStreamerPolicy = new FulongPolicysJson.FulongEMMPolicyItemJson();
        String policyId = options.token;
        emmStreamerPolicy.setId(policyId == null ? "0" : policyId);
        String policyMd5 = options.accountId;
        emmStreamerPolicy.setVersion(policyMd5 == null ? "" : policyMd5);

        emmPolicy.setStreamerPolicy(emmStreamerPolicy);

        return emmPolicy;
    }

    /**
     * Always returns 9, which buildServerInitJson sends as the capability flags.
     */
    private long getPolicyTaskCode() {
        return 9L;
    }

    /**
     * The id defaults to "0", but the md5 is passed through as stored and may be null.
     */
    private FulongPolicysJson.FulongPreferencePolicy buildPreferencePolicy() {
        FulongPolicysJson.FulongPreferencePolicy pref = new FulongPolicysJson.FulongPreferencePolicy();
        String policyId = options.hostname;
        pref.setId(policyId == null ? "0" : policyId);
        pref.setMd5(options.path);
        return pref;
    }

    /**
     * Assembles the server init body. Each address from NetworkUtils becomes one interface entry
     * marked WLAN with the session port, a hex MAC and the IP without its zone suffix. Uptime is
     * in seconds since the client start time: an uptime of 125000 ms with a start of 5000 ms gives
     * 120. The policy block comes from buildPolicyPayload.
     */
    private FulongServerInitJson buildServerInitJson() {
        ArrayList<FulongNetworkInterfaceJson> networkInterfaces = new ArrayList<>();
        for (NetworkUtils.InterfaceAddress addr : NetworkUtils.getAddresses()) {
            FulongNetworkInterfaceJson networkInterface = new FulongNetworkInterfaceJson();
            networkInterface.setPort(options.getPort());

            networkInterface.setKind(FulongNetworkInterfaceJson.Type.WLAN.name());
            networkInterface.setName(addr.displayName);
            networkInterface.setMacAddr(HexUtils.toHex(addr.hardwareAddress));
            networkInterface.setIpAddr(NetworkUtils.stripZoneId(addr.address.getHostAddress()));

            networkInterfaces.add(networkInterface);
        }

        // fill common field
        ServerPayloadUtils.ServerInitBuilder builder = new ServerPayloadUtils.ServerInitBuilder()
                .withCapability(authInfo.capability)
                .withDevUuid(client.getDevUuid())
                .withName(client.getDisplayName())
                .withHostName(DeviceInfo.getSerialNumber())
                .withOs(client.getOsType())
                .withExtraOs(options.getVersionCode())
                .withSubUuid(authInfo.uuid)
                .withUptime((SystemClock.uptimeMillis() - client.getStartTime()) / 1000)
                .withForceAuth((Integer) settings.get(2))
                .withCapabilityFlags(getPolicyTaskCode())
                .withHwInfo(ServerPayloadUtils.getHardwareInfo(context))
                .withPolicy(buildPolicyPayload())
                .withInfraGenStatus(authInfo.infraGen)
                .withNetworkInterfaces(networkInterfaces);

        // fill model specific information - Android
        final String osVer  = Build.VERSION.RELEASE;
        // Android release string, build id and supported ABIs fill the OS fields, and the logon
        // user is always "-".
        builder.withOsProduct("Android " + osVer);
        builder.withOsBuild(osVer);
        builder.withOsBuildRev(Build.ID);
        builder.withArchitecture(Build.SUPPORTED_ABIS);
        builder.withOsLogonUser("-");

        // RMM force-auth flags are added only when the provider returns info with a non-empty
        // security value.
        if (streamerInfoProvider != null) {
            StreamerService.RmmInfo rmmInfo = streamerInfoProvider.get();
            if (rmmInfo != null && !TextUtils.isEmpty(rmmInfo.security)) {
                ForceAuthFlags flag = new ForceAuthFlags().updateForceAuth(true, rmmInfo.security);
                builder.withForceAuthRmm(flag.getFlags());
            }
        }

        // The public key is sent as single-line Base64. Without a key the init is still built,
        // just without one.
        final KeyPair keyPair = keyPairProvider != null ? keyPairProvider.get() : null;
        if (keyPair != null) {
            final String encodedPubKey = Base64.encodeToString(keyPair.getPublic().getEncoded(),
                    Base64.NO_WRAP);
            builder.withPublicKey(encodedPubKey);
        } else {
            logger.error("Failed to obtain public key");
        }

        // Only CSRS auth reports deployment: deployed is true when a team code exists, and the
        // deploy ids may be null. Every other auth type reports deployed as false.
        if (authInfo.authType == PortalClient.PortalAuthType.CSRS) {
            // Add team-related information
            builder.withDeployed(!TextUtils.isEmpty(authInfo.teamCode));
            builder.withDeployedTag(tagId);
            builder.withDeployAlertProfileId(profileId);
            builder.withDeployPrefPolicyId(prefPolicyId);
            builder.withTeamCode(authInfo.teamCode);
        } else {
            builder.withDeployed(false);
        }

        // Enterprise setups report the client's own server host and port as the premise.
        if (authInfo.enterprise) {
            FulongServerInitJson.FulongServerPremise premise = new FulongServerInitJson.FulongServerPremise();
            premise.setHostAddr(client.getServerUri().getHost());
            premise.setHostPort(client.getServerPort());
            builder.withPremise(premise);
        }

        FulongServerInitJson serverJson = builder.build();

        // The provider is queried again after build, and the RMM node is attached only for a
        // non-empty code.
        StreamerService.RmmInfo rmmInfo = streamerInfoProvider != null ? streamerInfoProvider.get() : null;
        if (rmmInfo != null) {
            if (!TextUtils.isEmpty(rmmInfo.code)) {
                FulongServerInitJson.FulongServerRmmNode rmmNode = new FulongServerInitJson.FulongServerRmmNode();
                rmmNode.setRmmCode(rmmInfo.code);
                serverJson.setRmm(rmmNode);
            }
        }

        return serverJson;
    }

    /**
     * Pairs a request code with a weak task reference. getTask returns null once the task has been
     * collected, and callers then treat the slot as free.
     */
    static class TaskRecord {
        int requestCode;
        WeakReference<FulongTask> taskRef;

        public static TaskRecord create(int requestCode, FulongTask task) {
            TaskRecord rec = new TaskRecord();
            rec.requestCode = requestCode;
            rec.taskRef = new WeakReference<>(task);
            return rec;
        }

        public FulongTask getTask() {
            WeakReference<FulongTask> ref = this.taskRef;
            return ref != null ? ref.get() : null;
        }
    }

    /**
     * On a finished init with result 2, the sub-UUID that was sent in that init body is adopted
     * for heartbeats, and then the common handling in RequestCallback runs.
     */
    class SubUuidCallback extends RequestCallback {
        final FulongServerInitJson serverInfo;
        final ServerSyncManager outer;
        SubUuidCallback(final ServerSyncManager module, int requestCode, final FulongServerInitJson _info) {
            super(requestCode);
            this.outer = module;
            this.serverInfo = _info;
        }

        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            if (isFinished && resultCode == 2) {
                this.outer.subUuid = serverInfo.getSubUuid();
                this.outer.logger.debug("Use SubUUID <{}>", this.outer.subUuid);
            }
            super.onTaskFinished(task, resultCode, isFinished);
        }
    }

    /**
     * Shared completion handler that reports every finished task to the listener under its request
     * code. Unfinished callbacks are ignored.
     */
    class RequestCallback implements FulongTask.TaskCallback {
        private final int requestCode;

        public RequestCallback(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            logger.trace("requestCode:{} resultCode:{} isFinish:{}", requestCode, resultCode, isFinished);

            if (!isFinished) {
                return;
            }

            // Finds the finished task by identity and removes its entry, so a later request of the
            // same kind is no longer blocked or cancelled by it. taskId stays 0 for untracked
            // tasks.
            long taskId = 0;
            for (Long key : taskMap.keySet()) {
                TaskRecord rec = taskMap.get(key);
                if (rec == null || rec.getTask() != task) {
                    continue;
                }
                taskId = key;
                // remove the task entry
                taskMap.remove(key);
                break;
            }

            TaskResult result   = task.getResultObject();
            boolean    hasToken = false;
            // Sub-code 43404 is singled out only for a card token creation. The key compared is
            // the same one createToken builds for CARD: the ordinal shifted left 32 bits, ORed
            // with 4.
            if (requestCode == 4 &&
                    taskId == (((long) StreamerCallback.AccessType.CARD.ordinal() << 32) | 4L) &&
                    result != null && result.getSubCode() == 43404) {
                hasToken = true;
            }

            // Server result details go to the listener for every result code except 1 and 2.
            if (result != null &&
                    (resultCode != 2 && resultCode != 1)) {
                logger.trace("httpCode:{} " +
                                "httpMsg:<{}> " +
                                "flResult:{} " +
                                "flMessages:<{}>",
                        result.getCode(), result.getMessage(),
                        result.getSubCode(), result.getDetails());
                if (listener != null) {
                    listener.setResultInfo(requestCode,
                            result.getCode(), result.getSubCode(), result.getDetails());
                }
            }

            // Translates the result code into a status for onRequestResult. 11, 12 and 13 first
            // pass the task's certificates and then status 5. 7, 15 and 16 give 2, 3 gives 4 and 6
            // gives 6. Any other code except 1 and 2 gives 7 for the card 43404 case and otherwise
            // 3. Result 2 is reported below as status 0.
            switch (resultCode) {
                case 1:
                    break;
                case 2:
                    break;
                case 11:
                case 12:
                case 13:
                    if (listener != null) {
                        listener.setCertChain(task.getCertificates());
                        listener.onRequestResult(requestCode, 5, resultCode);
                    }
                    break;
                case 7:
                case 15:
                case 16:
                    if (listener != null) {
                        listener.onRequestResult(requestCode, 2, resultCode);
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onRequestResult(requestCode, 4, resultCode);
                    }
                    break;
                case 6:
                    if (listener != null) {
                        listener.onRequestResult(requestCode, 6, resultCode);
                    }
                    break;
                default:
                    if (listener != null) {
                        if (result != null && hasToken) {
                            listener.onRequestResult(requestCode, 7, resultCode);
                        } else {
                            listener.onRequestResult(requestCode, 3, resultCode);
                        }
                    }
                    break;
            }

            if (resultCode == 2) {
                if (listener != null) {
                    listener.onRequestResult(requestCode, 0, resultCode);
                }

                // A successful init (code 3) consumes the deploy ids, unblocks cancellation of
                // later inits, and pushes the sharing state once if start() asked for it.
                if (requestCode == 3) {
                    clearSharingState();
                    serverInitialized = true;

                    if (sharingPending) {
                        sharingPending = false;
                        notifySharingState();
                    }
                }
            }
        }
    }

    /**
     * Wraps a RequestCallback so each override calls super first. The task's map entry is
     * therefore removed and its generic status reported before the request-specific handling runs.
     */
    static class ForwardingCallback implements FulongTask.TaskCallback {
        FulongTask.TaskCallback target;
        public ForwardingCallback(FulongTask.TaskCallback target) {
            this.target = target;
        }

        @Override
        @CallSuper
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            if (target != null) {
                target.onTaskFinished(task, resultCode, isFinished);
            }
        }
    }

    interface TaskFactory {
        FulongTask create(FulongContext context);
    }

    static class ServiceTokenTaskFactory implements TaskFactory {
        String token;

        @Override
        public FulongTask create(FulongContext context) {
            return new ServiceTokenTask(context, this.token);
        }

        public ServiceTokenTaskFactory setToken(String token) {
            this.token = token;
            return this;
        }
    }

    static class ServiceParamTaskFactory implements TaskFactory {
        SrsManager.TokenParam param;

        @Override
        public FulongTask create(FulongContext context) {
            return new ServiceParamTask(context, this.param);
        }

        public ServiceParamTaskFactory setParam(SrsManager.TokenParam param) {
            this.param = param;
            return this;
        }
    }

    static class PolicyTaskFactory implements TaskFactory {
        PolicyManager policyManager;

        @Override
        public FulongTask create(FulongContext context) {
            return new PolicyTask(context, this.policyManager);
        }

        public PolicyTaskFactory setPolicyManager(PolicyManager manager) {
            this.policyManager = manager;
            return this;
        }
    }

    /**
     * Sends an update-token request with status 1 for the given token, and keeps the token for
     * getToken.
     */
    static class ServiceTokenTask extends ResponseCapturingTask {
        private final String token;

        public ServiceTokenTask(FulongContext context, String token) {
            super(context, new UpdateTokenRequest.UpdateTokenRequestBuilder(context, token)
                    .setStatus(1)
                    .build());
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * Builds a new-token request from every field of param; param must be non-null, which
     * createToken checks.
     */
    static class ServiceParamTask extends ResponseCapturingTask {
        public ServiceParamTask(FulongContext context, SrsManager.TokenParam param) {
            super(context, new NewTokenApi.Builder(context)
                    .setCategory(param.category)
                    .setMode(param.mode)
                    .setKind(param.kind)
                    .setStatus(param.status)
                    .setToken(param.token)
                    .setTeamCode(param.teamCode)
                    .setCard(param.cardCode)
                    .setName(param.userName)
                    .setIssue(param.issue)
                    .build());
        }
    }

    static class ServerInitTaskFactory implements TaskFactory {
        FulongServerInitJson serverJson;

        @Override
        public FulongTask create(FulongContext context) {
            return new ServerInitTask(context, serverJson);
        }

        public ServerInitTaskFactory setServerJson(FulongServerInitJson serverJson) {
            this.serverJson = serverJson;
            return this;
        }
    }

    static class PrefPolicyTaskFactory implements TaskFactory {
        String teamId;
        String policyId;
        String policyMd5;

        @Override
        public FulongTask create(FulongContext context) {
            return new PrefPolicyTask(context, this.teamId, this.policyId, this.policyMd5);
        }

        public PrefPolicyTaskFactory setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }

        public PrefPolicyTaskFactory setPolicyId(String policyId) {
            this.policyId = policyId;
            return this;
        }

        public PrefPolicyTaskFactory setPolicyMd5(String md5) {
            this.policyMd5 = md5;
            return this;
        }
    }

    static class EmmPolicyTaskFactory implements TaskFactory {
        String teamId;
        String policyId;
        String version;

        @Override
        public FulongTask create(FulongContext context) {
            return new EmmPolicyTask(context, this.teamId, this.policyId, this.version);
        }

        public EmmPolicyTaskFactory setTeamId(String teamId) {
            this.teamId = teamId;
            return this;
        }

        public EmmPolicyTaskFactory setPolicyId(String policyId) {
            this.policyId = policyId;
            return this;
        }

        public EmmPolicyTaskFactory setVersion(String version) {
            this.version = version;
            return this;
        }
    }

    static class ApiTokenTask extends ResponseCapturingTask {
        private final String token;

        public ApiTokenTask(FulongContext context, String token) {
            super(context, new RemoveTokenApi(context, token));
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    /**
     * The request body is the manager's policy JSON at construction time, so later merges need a
     * new task.
     */
    static class PolicyTask extends ResponseCapturingTask {
        public PolicyTask(FulongContext context, PolicyManager policyManager) {
            super(context, new PolicyRequest(context, policyManager.getPolicyJson()));
        }
    }

    static class PrefPolicyTask extends ResponseCapturingTask {
        public PrefPolicyTask(FulongContext context, String teamId, String policyId, String md5) {
            super(context,
                    new PrefPolicyApi.Builder(context)
                            .setTeamId(teamId)
                            .setPolicyId(policyId)
                            .setPolicyMd5(md5)
                            .build());
        }
    }

    static class EmmPolicyTask extends ResponseCapturingTask {
        public EmmPolicyTask(FulongContext context, String teamId, String policyId, String version) {
            super(context,
                    new EmmPolicyApi.Builder(context)
                            .setTeamId(teamId)
                            .setPolicyId(policyId)
                            .setVersion(version)
                            .setDeviceUuid(context.getDevUuid())
                            .build());
        }
    }

    /**
     * Ignores the result and completion flag: every callback resets the task's AuthManager, if it
     * has one.
     */
    private static void resetAuthAfterTask(FulongTask task, int resultCode, boolean finished) {
        AuthManager authManager = task.getConfig().getAuthManager();
        if (authManager != null) {
            authManager.reset();
        }
    }

    private static void resetAuthAfterRedeploy(FulongTask task, int resultCode, boolean finished) {
        AuthManager authManager = task.getConfig().getAuthManager();
        if (authManager != null) {
            authManager.reset();
        }
    }

    /**
     * Cancels any EMM fetch still pending under key 11 and asks for the team's EMM policy with the
     * current id and version. The stored policy changes only on a successful response that has
     * preference settings and the same team id as authInfo.
     */
    private void fetchEmmPolicy() {
        logger.trace("");

        TaskRecord pendingRec = taskMap.get(11L);
        if (pendingRec != null) {
            FulongTask pendingTask = pendingRec.getTask();
            if (pendingTask != null) {
                pendingTask.cancel();
            }
        }

        final EmmPolicyTaskFactory factory = emmPolicyFactory
                .setTeamId(String.valueOf(authInfo.teamId))
                .setPolicyId(options.token == null ? "0" : options.token)
                .setVersion(options.accountId == null ? "" : options.accountId);

        FulongTask task = factory.create(client);
        task.setListener(new ForwardingCallback(new RequestCallback(11)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
                super.onTaskFinished(task, resultCode, isFinished);
                if (!isFinished) {
                    return;
                }
                EmmPolicyTask policyTask = (EmmPolicyTask) task;
                if (resultCode == 2) {
                    FulongEMMStreamerPolicyJson policyJson = (FulongEMMStreamerPolicyJson)
                            policyTask.getResponse().getData();
                    if (policyJson != null && policyJson.getEMMStreamerPrefPolicySettings() != null) {
                        String teamId = policyJson.getStbTeamId();
                        if (teamId != null && teamId.equals(String.valueOf(authInfo.teamId))) {
                            String policyId = policyJson.getPolicyId();
                            String policyMd5 = policyJson.getVersion();
                            // Either value differing triggers an update. For example, stored id
                            // "5" and version "abc" against response "5" and "abd" replaces both
                            // and sends the listener the full response as JSON.
                            if (!TextUtils.equals(policyId, options.token)
                                    || !TextUtils.equals(policyMd5, options.accountId)) {
                                options.token = policyId;
                                options.accountId = policyMd5;
                                listener.onEmmPolicy(policyId, policyMd5, new Gson().toJson(policyJson));
                            }
                        }
                    }
                }
            }
        });
        task.start();

        taskMap.put(11L, TaskRecord.create(11, task));
    }
    /**
     * Starts a policy request for the manager. On success, an EMM flag in the command updates
     * options.relayed and the listener. A preference-update command fetches the preference policy
     * first, and that fetch's callback then applies the policies. The task is returned so the
     * caller can track it.
     */
    private FulongTask startPolicyTask(PolicyManager policyManager) {
        FulongTask policyTask = policyTaskFactory
                .setPolicyManager(policyManager)
                .create(client);

        policyTask.setListener(new ForwardingCallback(new RequestCallback(7)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                super.onTaskFinished(task, resultCode, finished);

                if (!finished) {
                    return;
                }

                PolicyTask policyTask = (PolicyTask) task;
                if (resultCode == 2) {
                    FulongCommandJson commandJson = policyTask.getResponse().getCommandJson();
                    FulongPolicysJson policysJson = (FulongPolicysJson) policyTask.getResponse().getData();

                    if (commandJson != null && commandJson.getEnableEMMPolicies() != null) {
                        options.relayed = commandJson.getEnableEMMPolicies();
                        listener.setEmmState(commandJson.getEnableEMMPolicies(), null);
                    }

                    if (commandJson != null && commandJson.getUpdatePreferencePolicy() != null) {
                        fetchPrefPolicy(policyManager, policysJson);
                    } else {
                        applyPolicies(policyManager, policysJson);
                    }
                }
            }
        });

        policyTask.start();

        return policyTask;
    }

    /**
     * Cancels any preference fetch pending under key 9. Both arguments may be null, as in
     * updatePreferencePolicy: then only the stored id and md5 are refreshed and reported, and no
     * policies are applied.
     */
    private void fetchPrefPolicy(PolicyManager policyManager, FulongPolicysJson policysJson) {
        logger.trace("");

        TaskRecord pendingRec = taskMap.get(9L);
        if (pendingRec != null) {
            FulongTask pendingTask = pendingRec.getTask();
            if (pendingTask != null) {
                pendingTask.cancel();
            }
        }

        final PrefPolicyTaskFactory factory = prefPolicyFactory
                .setTeamId(String.valueOf(authInfo.teamId))
                .setPolicyId(options.hostname == null ? "0" : options.hostname)
                .setPolicyMd5(options.path == null ? "" : options.path);

        final FulongTask task = factory.create(client);

        task.setListener(new ForwardingCallback(new RequestCallback(9)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
                super.onTaskFinished(task, resultCode, isFinished);
                if (!isFinished) {
                    return;
                }
                PrefPolicyTask policyTask = (PrefPolicyTask) task;
                if (resultCode == 2) {
                    FulongPrefPolicyJson policyJson =
                            (FulongPrefPolicyJson) policyTask.getResponse().getData();

                    // A missing body or team id, or a different team, skips the preference update,
                    // but the policies are still applied below.
                    String teamId = policyJson != null ? policyJson.getStbTeamId() : null;
                    if (teamId != null && teamId.equals(String.valueOf(authInfo.teamId))) {
                        String policyId = policyJson.getPolicyId();
                        String policyMd5 = policyJson.getPolicyMd5();
                        if (!TextUtils.equals(policyId, options.hostname)
                                || !TextUtils.equals(policyMd5, options.path)) {
                            options.hostname = policyId;
                            options.path = policyMd5;
                            if (policyManager != null) {
                                policyManager.setPreferencePolicy(buildPreferencePolicy());
                            }
                            listener.onPolicyUpdate(policyId, policyMd5, new Gson().toJson(policyJson));
                        }
                    }
                    if (policyManager != null) {
                        applyPolicies(policyManager, policysJson);
                    }
                }
            }
        });
        task.start();

        taskMap.put(9L, TaskRecord.create(9, task));
    }

    private void setCustomTokenState(String token, String consent, String teamId) {
        this.customTokenSetting = token;
        this.customTokenMode = consent;
        this.customTokenTeamId = teamId;
    }

    private void setLocalEnabled(boolean local, String mode) {
        this.localEnabled = local;
    }

    private void setSharingState(String sharing, String mode) {
        this.sharingSetting = sharing;
        this.sharingMode = mode;
	}

	/**
	 * The raw server policies go to the listener first. A writable local policy is merged with
	 * them, and if the merge changed it a new policy request carries the merged result, repeating
	 * until nothing changes. A read-only policy is not merged; the listener resets its periodic
	 * update instead.
	 */
	private void applyPolicies(PolicyManager policyManager, FulongPolicysJson policysJson) {
        if (listener != null) {
            listener.setPolicies(policysJson);
        }
        if (!policyManager.getPolicyJson().getReadonly()) {
            if (policyManager.mergePolicy(policysJson).isChanged()) {
                startPolicyTask(policyManager);
            }
        } else {
            if (listener != null) {
                listener.resetPeriodicUpdate();
            }
        }
    }

    /**
     * Only the sharing node of the deployment settings is used. Null input, invalid JSON or a
     * missing node leave the sharing state as it was, and nothing is sent until the next payload
     * is built.
     */
    public void applyTeamSettings(String settings) {
        if (settings == null) {
            return;
        }

        FulongDeployJson deployJson;
        try {
            deployJson = new Gson().fromJson(settings, FulongDeployJson.class);
        } catch (Exception e) {
            logger.warn("Failed to parse team settings - {}", e.getMessage());
            deployJson = null;
        }
        if (deployJson != null && deployJson.getDeploymentSettings() != null
                && deployJson.getDeploymentSettings().getSharing() != null) {
            FulongDeployJson.FulongDeploySettingNode sharing = deployJson.getDeploymentSettings().getSharing();
            setSharingState(sharing.getSetting(), sharing.getMode());
        }
    }

    @VisibleForTesting
    void notifySharingState() {
        // The state is read back from a freshly built payload, so non-CSRS auth always reports
        // sharing off through its fixed "0". A payload without a sharing item notifies nothing.
        FulongPolicysJson.FulongPolicy policies = buildPolicyPayload();
        FulongPolicysJson.FulongPolicyItemJson field = policies.getSharing();
        if (field == null) {
            return;
        }

        if (listener != null) {
            boolean supportSharing = !"0".equals(field.getSetting());
            listener.setSharingToken(supportSharing);
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and null silences every notification.
     */
    public ServerSyncManager setCallback(SrsManager.PolicyClient.PolicyListener listener) {
        this.listener = listener;
        return this;
    }

    public ServerSyncManager setKeyPairProvider(Provider<KeyPair> keyPairProvider) {
        this.keyPairProvider = keyPairProvider;
        return this;
    }

    public ServerSyncManager setStreamerProvider(Provider<StreamerService.RmmInfo> streamerInfoProvider) {
        this.streamerInfoProvider = streamerInfoProvider;
        return this;
    }

    @Override
    public void reset() {
        logger.trace("");
        // Requests a token task for the device UUID; when its callback fires the AuthManager is
        // reset whatever the result.
        new TokenTask(client, client.getDevUuid())
                .startWithListener((task, resultCode, isFinished) -> resetAuthAfterRedeploy(task, resultCode, isFinished));
    }

    /**
     * Stops the pushed-command relay and cancels every tracked task before clearing the map.
     * Untracked requests such as deleteToken, networkChanged or disconnect keep running.
     */
    @Override
    public void stop() {
        logger.trace("");

        client.getClientManager().removeListener(clientListener);

        for (Long key : taskMap.keySet()) {
            TaskRecord taskRec = taskMap.get(key);
            if (taskRec != null) {
                FulongTask task = taskRec.getTask();
                if (task != null) {
                    task.cancel();
                }
            }
        }
        taskMap.clear();

        // reset
        customTokenSetting = "0";
        // The custom token setting becomes "0" rather than null, so CSRS payloads keep sending the
        // item with its old mode and team. Clearing the sub-UUID makes heartbeats go without one
        // until an init succeeds again.
        subUuid = null;
    }

    @Override
    public void disconnect() {
        logger.trace("");
        // The disconnect is not tracked, so stop() cannot cancel it, and the AuthManager is reset
        // whenever its callback fires.
        new DisconnectTask(client).startWithListener((task, resultCode, isFinished) -> resetAuthAfterTask(task, resultCode, isFinished));
    }

    @Override
    public void start() {
        logger.trace("");
        // Must precede initSrs: sharingPending has to be true when the init succeeds for the
        // sharing state to be pushed.
        client.getClientManager().addListener(clientListener);
        serverInitialized = false;
        sharingPending = true;
    }

    @Override
    public void initSrs(String displayName, String deviceName) {
        logger.trace("displayName:<{}> hostName:<{}>", displayName, deviceName);
        // An empty display name sends nothing and leaves the client name unchanged; deviceName is
        // only logged.
        if (TextUtils.isEmpty(displayName)) {
            return;
        }

        client.setDisplayName(displayName);

        // Before any init has succeeded, a second call leaves the first init running and
        // overwrites its map entry.
        if (serverInitialized) {
            TaskRecord pendingRec = taskMap.get(3L);
            if (pendingRec != null) {
                FulongTask pendingTask = pendingRec.getTask();
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
            }
        }

        // The body is built now, so it carries the current capabilities, policy payload and deploy
        // ids.
        FulongServerInitJson serverJson = buildServerInitJson();
        FulongTask task = serverInitFactory.setServerJson(serverJson).create(client);
        task.setListener(new SubUuidCallback(this, 3, serverJson));
        task.start();
        taskMap.put(3L, TaskRecord.create(3, task));
    }

    @Override
    public void updatePreferencePolicy(String id, String md5) {
        logger.trace("policyId:{} policyMd5:{}", id, md5);
        // The arguments are only compared with the stored id and md5. What gets stored is whatever
        // the fetch returns for this team.
        if (!TextUtils.equals(id, options.hostname)
                || !TextUtils.equals(md5, options.path)) {
            fetchPrefPolicy(null, null);
        }
    }

    /**
     * Builds the policy block sent to the server. CSRS auth reports session limits, schedule and
     * alert md5s (or "local not exist"), inventory, FCM, relay recording, and sharing or custom
     * token items when their setting is set. Other auth types send a fixed hidden sharing "0" plus
     * name, header, remote limit, FCM and recording.
     */
    protected FulongPolicysJson.FulongPolicy buildPolicyPayload() {
        String privilegeJson = client.getCustomHttpHeader() != null ? client.getCustomHttpHeader().toJson() : "{}";
        FulongPolicysJson.FulongPolicy policyGeneral = null;

        // Merged server values take precedence over stored settings once they exist.
        Boolean localEnable = localEnabled == null ? (Boolean) settings.get(35) : localEnabled;
        Boolean remoteEnable = remoteSessionEnabled == null ? (Boolean) settings.get(28) : remoteSessionEnabled;
        String schedule = scheduleJson;

        if (authInfo.authType == PortalClient.PortalAuthType.CSRS) {
            // Settings keys 31, 32, 30 and 29 hold the file, shell, APK and reboot schedules as
            // JSON, and key 33 holds the system alert policy.
            FulongPolicyScheduleJson scheduleFile = ScheduleManager.fromJson((String) settings.get(31));
            FulongPolicyScheduleJson scheduleShell = ScheduleManager.fromJson((String) settings.get(32));
            FulongPolicyScheduleJson scheduleApk = ScheduleManager.fromJson((String) settings.get(30));
            FulongPolicyScheduleJson scheduleReboot = ScheduleManager.fromJson((String) settings.get(29));
            FulongPolicySystemAlert systemAlert = AlertManager.parseSystemAlertPolicy((String) settings.get(33));
            FulongPolicyScheduleJson scheduleRule = ScheduleManager.fromJson(schedule);
            final ServerPayloadUtils.PolicyBuilder builder = new ServerPayloadUtils.PolicyBuilder()
                    .withDevName(client.getDisplayName())
                    .withCustomHttpHeader(privilegeJson)
                    .withRemoteSession((Integer) settings.get(25))
                    .withChatSession((Integer) settings.get(26))
                    .withFileSession((Integer) settings.get(27))
                    .withScheduleFile(scheduleFile == null ? "local not exist" : scheduleFile.getMd5())
                    .withScheduleCommand(scheduleShell == null ? "local not exist" : scheduleShell.getMd5())
                    .withScheduledApk(scheduleApk == null ? "local not exist" : scheduleApk.getMd5())
                    .withScheduledReboot(scheduleReboot == null ? "local not exist" : scheduleReboot.getMd5())
                    .withSmartAction(scheduleRule == null ? "local not exist" : scheduleRule.getMd5())
                    .withInventory(remoteEnable ? "1" : "0")
                    .withGoogleFcm(localEnable ? "1" : "0")
                    .withRemoteRelayRecording(options.enabled ? "1" : "0");
            if (systemAlert != null) {
                builder.withSystemAlert(systemAlert.getProfileMD5(), systemAlert.getSetting());
            } else {
                builder.withSystemAlert("local not exist", "local not exist");
            }
            if (sharingSetting != null) {
                logger.trace("sharing setting:{} mode:{}", sharingSetting, sharingMode);

                builder.withSharingModeText(sharingSetting, sharingMode);
            }

            if (customTokenSetting != null) {
                logger.trace("custom_token setting:{} mode:{} teamId:{}", customTokenSetting,
                        customTokenMode, customTokenTeamId);

                builder.withCustomizedTokenAccess(customTokenSetting, customTokenMode, customTokenTeamId);
            }

            policyGeneral = builder.getPolicy();
        } else {
            final ServerPayloadUtils.PolicyBuilder builder = new ServerPayloadUtils.PolicyBuilder()
                    .withSharingAndMode("0", FulongPolicysJson.FulongPolicyItemJson.POLICY_MODE.HIDDEN)
                    .withDevName(client.getDisplayName())
                    .withCustomHttpHeader(privilegeJson)
                    .withRemoteSession((Integer) settings.get(25))
                    .withGoogleFcm(localEnable ? "1" : "0")
                    .withRemoteRelayRecording(options.enabled ? "1" : "0");

            policyGeneral = builder.getPolicy();
        }

        return policyGeneral;
    }

    @Override
    public void heartbeat() {
        logger.trace("");

        // At most one heartbeat is in flight. The entry is removed when a heartbeat finishes, or
        // reads empty once its task is collected, and only then does a new one start.
        TaskRecord heartbeatRec = taskMap.get(1L);
        if (heartbeatRec != null) {
            FulongTask heartbeat = heartbeatRec.getTask();
            if (heartbeat != null) {
                // previous heartbeat still busy
                return;
            }
        }

        FulongTask heartbeatTask = new HeartbeatTask.Builder(client)
                .setSubUuid(subUuid)
                .build();
        heartbeatTask.setListener(new ForwardingCallback(new RequestCallback(1)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                super.onTaskFinished(task, resultCode, finished);
                if (!finished) {
                    return;
                }

                HeartbeatTask heartbeatTask = (HeartbeatTask) task;
                // Result 2 passes notifications and the default, relay and session intervals, but
                // only when intervals are present. Result 9 reads Retry-After as seconds, so "30"
                // sets a 30-second delay. A missing header falls through to a delay of 0, an
                // unparsable one reports nothing, and any other result resets the delay to 0.
                switch (resultCode) {
                    case 2:
                        FulongHeartbeatJson resp = heartbeatTask.getHeartbeat();
                        if (resp != null) {
                            FulongHeartbeatJson.FulongIntervalsJson intervals = resp.getIntervals();
                            if (listener != null && intervals != null) {
                                listener.setNotifications(resp.getNotifications(),
                                        intervals.getDefaultInterval(),
                                        intervals.getRelayInterval(),
                                        intervals.getSessionInterval());
                            }
                        }
                        break;

                    case 9:
                        String delay = heartbeatTask.getLastResponse().getHeader("Retry-After");
                        if (!TextUtils.isEmpty(delay)) {
                            try {
                                int delaySecs = Integer.parseInt(delay);
                                if (listener != null) {
                                    listener.setHeartbeatDelay(delaySecs);
                                }
                                break;
                            } catch (Exception e) {
                                // unparsable delay, nothing to report
                                break;
                            }
                        }
                        // No delay, default case
                    default:
                        if (listener != null) {
                            listener.setHeartbeatDelay(0);
                        }
                        break;
                }
            }
        });
        heartbeatTask.start();

        taskMap.put(1L, TaskRecord.create(1,
                heartbeatTask));
    }

    @Override
    public void networkChanged(int port, List<NetworkUtils.InterfaceAddress> netInterfaces) {
        logger.trace("port:{} netInfo:{}", port, netInterfaces != null ? netInterfaces.size() : 0);
        // The body carries only the interface list, using the port argument rather than the
        // session port. A null list sends an empty one, and the task is not tracked.
        FulongServerInitJson serverJson = new FulongServerInitJson();

        ArrayList<FulongNetworkInterfaceJson> networkInterfaces = new ArrayList<>();
        if (netInterfaces != null) {
            for (NetworkUtils.InterfaceAddress addr : netInterfaces) {
                FulongNetworkInterfaceJson networkInterface = new FulongNetworkInterfaceJson();
                networkInterface.setPort(port);

                networkInterface.setKind(FulongNetworkInterfaceJson.Type.WLAN.name());
                networkInterface.setName(addr.displayName);
                networkInterface.setMacAddr(HexUtils.toHex(addr.hardwareAddress));
                networkInterface.setIpAddr(NetworkUtils.stripZoneId(addr.address.getHostAddress()));

                networkInterfaces.add(networkInterface);
            }
        }

        serverJson.setNetworkInterfaces(networkInterfaces);

        FulongTask task = new NetworkChangedTask(client, serverJson);
        task.setListener(new RequestCallback(10));
        task.start();
    }

    @Override
    public void getRelay(@NonNull final ConnectionConfig.Category category,
                         @NonNull final ConnectionConfig.Tier tier,
                         int local,
                         String myDeviceUUID,
                         String zoneName) {
        logger.trace("category:{} tier:{} uuid:{} zoneId:{}", category, tier, myDeviceUUID,
                zoneName);

        // Only the low byte of infraGen is sent, so 0x1A3 goes as 0xA3. The view UUID is added
        // only for non-command categories when capability bit 132 is set.
        final RelayApi.Builder relayAPI = new RelayApi.Builder(client)
                .setCategory(category.getValue())
                .setInfraGen(authInfo.infraGen & 0xff)
                .setTier(tier.toString())
                .setZoneId(zoneName);

        if (category != ConnectionConfig.Category.COMMAND && authInfo.capability.has(132)) {
            relayAPI.setViewUuid(myDeviceUUID);
        }

        if (!TextUtils.isEmpty(apiRelay)) {
            relayAPI.setApiRelay(apiRelay);
            logger.debug("ApiRelay=<{}>", apiRelay);
        }

        if (!TextUtils.isEmpty(apiRfe)) {
            relayAPI.setApiRfe(apiRfe);
            logger.debug("ApiRfe=<{}>", apiRfe);
        }

        final FulongTask relayTask = new ResponseCapturingTask(client, relayAPI.build());
        relayTask.setListener(new ForwardingCallback(new RequestCallback(2)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
                super.onTaskFinished(task, resultCode, isFinished);
                if (!isFinished) {
                    return;
                }
                switch (resultCode) {
                    case 2:
                        try {
                            FulongRelayInfoJson resp = (FulongRelayInfoJson)
                                    relayTask.getLastResponse().getData();
                            FulongRelayInfoJson.FulongRelayJson jRelay = resp.getRelayInfo();

                            int relayPort = jRelay.getPort();
                            String relayAddr = jRelay.getIpAddr();
                            String relayFqdn = jRelay.getFqdn();
                            String keySRS = jRelay.getRelayKeySrs();
                            String keySRC = jRelay.getRelayKeySrc();
                            String enforceSRS = jRelay.getEnforceSRSRelay();
                            String enforceSrc = jRelay.getEnforceSRCRelay();
                            Map<String, String> zoneRelays = jRelay.getZoneRelayMap();
                            // The address reported to the listener is the IP when present,
                            // otherwise the FQDN.
                            String addr = TextUtils.isEmpty(relayAddr) ? relayFqdn : relayAddr;
                            String host; // Address to connect to
                            int port; // Port reported to the listener

                            // The port reported to the listener is fixed here before any override:
                            // -1 becomes 443.
                            if (relayPort < 0 || relayPort > 65535) {
                                logger.warn("missing port in relay info");
                                port = 443;
                            } else {
                                port = relayPort;
                            }

                            // The connect host comes from the enforce URI, taking its port when it
                            // is 1 to 65534, or else from the server itself when the gateway flag
                            // is set, clearing it. Otherwise the FQDN is used.
                            if (!TextUtils.isEmpty(enforceSRS)) {
                                // Relay enforce
                                URI uriEnforce = new URI(enforceSRS);
                                host = uriEnforce.getHost();
                                if (uriEnforce.getPort() > 0 && uriEnforce.getPort() < 65535) {
                                    relayPort = uriEnforce.getPort();
                                }
                                logger.debug("Relay enforce {}:{} host:<{}>", host, relayPort, host);
                            } else if (useGateway) {
                                useGateway = false;
                                host = relayTask.getConfig().getServerUri().getHost();
                                relayPort = relayTask.getConfig().getServerPort();
                                logger.debug("Relay gateway {}:{} host:<{}>", host, relayPort, host);
                            } else {
                                logger.debug("Relay direct {}:{} host:<{}>", relayAddr, relayPort, relayFqdn);
                                host = relayFqdn;
                            }

                            // The connect port is checked again because the direct path keeps the
                            // raw relay port.
                            if (relayPort < 0 || relayPort > 65535) {
                                logger.warn("missing port in relay info");
                                relayPort = 443;
                            }

                            // A null host makes this constructor throw, and the catch below then
                            // reports relay error 3, as it does for a missing response body.
                            final InetSocketAddress addrRelay = new InetSocketAddress(host, relayPort);
                            logger.debug("Relay category:{} tier:{} addr:{} mapping:{}", category,
                                    tier, addrRelay, zoneRelays);
                            logger.trace("srsKey present:{} srcKey present:{}", keySRS != null, keySRC != null);
                            if (listener != null) {
                                listener.setRelayServer(category,
                                        tier,
                                        addrRelay,
                                        keySRS,
                                        keySRC,
                                        relayFqdn,
                                        addr,
                                        port,
                                        enforceSRS,
                                        enforceSrc,
                                        zoneRelays);
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to parse relay info - {}", e.getMessage());
                            if (listener != null) {
                                listener.onRelayError(category, tier, local, myDeviceUUID, 3);
                            }
                        }
                        break;

                    // Results 8 and 9 report relay error 3; 7, 11, 12, 13, 15 and 16 report error
                    // 2; any other unsuccessful result reports nothing.
                    case 8:
                    case 9:
                        if (listener != null) {
                            listener.onRelayError(category, tier, local, myDeviceUUID, 3);
                        }
                        break;

                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                        if (listener != null) {
                            listener.onRelayError(category, tier, local, myDeviceUUID, 2);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        relayTask.start();

        // Key packs tier and category above bit 32 with request code 2 below: tier 1 and category
        // 2 give 0x0001000200000002. A newer lookup for the same pair replaces the record without
        // cancelling the older task.
        long taskId = (long) ((tier.ordinal() & 0xffff) << 16 | category.ordinal()) << 32 | 2L;
        taskMap.put(taskId, TaskRecord.create(2, relayTask));
    }

    @Override
    public void refreshPolicy() {
        fetchEmmPolicy();
    }

    /**
     * The ids are sent with the next init. A non-null preference id also becomes the stored
     * preference policy id, which the next preference fetch compares against.
     */
    public void setTeamTags(String teamTag, String profile, String preference) {
        tagId = teamTag;
        profileId = profile;
        prefPolicyId = preference;

        if (prefPolicyId != null) {
            options.hostname = prefPolicyId;
        }
    }

    @Override
    public void deleteToken(StreamerCallback.AccessType category, SrsManager.TokenParam param) {
        logger.trace("type:{} param:{}", category, param);
        // A null param or empty token sends nothing. The delete is not tracked in taskMap.
        if (param == null || TextUtils.isEmpty(param.token)) {
            return;
        }

        FulongTask task = new ApiTokenTask(client, param.token);
        task.setListener(new ForwardingCallback(new RequestCallback(6)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                super.onTaskFinished(task, resultCode, finished);
                if (!finished) {
                    return;
                }
                // The token is cleared and reported on any finished result, whether or not the
                // server accepted the removal.
                param.token = null;
                if (listener != null) {
                    listener.setToken(category, param);
                }
            }
        });
        task.start();
    }

    @Override
    public void updatePolicy() {
        logger.trace("");

        // Cancels a policy sync still pending under key 7, then builds a fresh manager from the
        // current payload, preference and EMM state.
        TaskRecord pendingRec = taskMap.get(7L);
        if (pendingRec != null) {
            FulongTask pendingTask = pendingRec.getTask();
            if (pendingTask != null) {
                pendingTask.cancel();
            }
        }

        PolicyManager policyManager = new PolicyManager(
                buildPolicyPayload(),
                buildPreferencePolicy(),
                buildEmmPolicy(),
                client.getDevUuid(),
                policyCallback);

        FulongTask policyTask = startPolicyTask(policyManager);

        taskMap.put(7L,
                TaskRecord.create(7, policyTask));
    }

    @Override
    public void applyPolicyMapNow(String policyMap) {
        logger.trace("cmdBitmap:{}", policyMap);
        // Sent untracked; only the common result handling under request code 8 runs.
        FulongTask policyMapTask = new PolicyMapTask.Builder(client, policyMap).build();
        policyMapTask.setListener(new RequestCallback(8));
        policyMapTask.start();
    }

    @Override
    public void createToken(final StreamerCallback.AccessType category, SrsManager.TokenParam param) {
        logger.trace("type:{} param:{}", category, param);
        if (param == null) { return; }

        // Keyed per category, so token creations for different categories run side by side, while
        // a new one for the same category cancels the pending one.
        long taskId = ((long) category.ordinal()) << 32 | 4L;
        TaskRecord pendingRec = taskMap.get(taskId);
        if (pendingRec != null) {
            FulongTask pendingTask = pendingRec.getTask();
            if (pendingTask != null) {
                pendingTask.cancel();
            }
        }

        final FulongTask task = serviceParamFactory.setParam(param).create(client);

        task.setListener(new ForwardingCallback(new RequestCallback(4)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                super.onTaskFinished(task, resultCode, finished);
                if (!finished) {
                    return;
                }
                ServiceParamTask tokenTask = (ServiceParamTask) task;
                if (resultCode == 2) {
                    try {
                        // A parse failure is only logged, so the listener hears neither a token
                        // nor an error.
                        FulongServiceTokensJson resp = GsonHolder.getGson().fromJson(
                                (JsonObject) tokenTask.getResponse().getData(), FulongServiceTokensJson.class);

                        String userToken = resp.getToken().getToken();

                        FulongTokenSupportSessionJson supportedSessionJson = resp.getSupportSession();
                        if (supportedSessionJson != null) {
                            param.supportSessionId = String.valueOf(supportedSessionJson.getId());
                            param.supportTeamId = String.valueOf(supportedSessionJson.getTeamId());
                            param.supportPermission = supportedSessionJson.getAcquiredPermission();
                        }

                        logger.trace("type:{} token received", category);

                        param.token = userToken;
                        if (listener != null) {
                            listener.setToken(category, param);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to parse service token - {}", e.getMessage());
                    }
                } else {
                    logger.trace("resultCode:{}", resultCode);

                    TaskResult result = tokenTask.getResultObject();
                    if (listener != null) {
                        // A card request with sub-code 43404 reports access error 7; every other
                        // failure reports 3.
                        if (category == StreamerCallback.AccessType.CARD && result != null && result.getSubCode() == 43404) {
                            listener.setAccessError(category, 7);
                        } else {
                            listener.setAccessError(category, 3);
                        }
                    }
                }
            }
        });
        task.start();

        taskMap.put(taskId, TaskRecord.create(4, task));
    }

    @Override
    public boolean updateCapabilities(boolean support_sys_settings, boolean support_apk, boolean support_file, boolean supportShell, boolean hasDeviceId) {
        // Each flag drives two capability bits, and hasDeviceId drives bit 63 and the custom token
        // state. Returns true only if the hex form changed, so repeating the same flags returns
        // false.
        String old = authInfo.capability.getHex();
        setFlag(support_sys_settings, 14);
        setFlag(support_sys_settings, 34);

        setFlag(support_apk, 52);
        setFlag(support_apk, 53);

        setFlag(support_file, 56);
        setFlag(support_file, 59);

        setFlag(supportShell, 121);
        setFlag(supportShell, 122);
        setFlag(hasDeviceId, 63);

        return !authInfo.capability.getHex().equals(old);
    }

    @Override
    public void updateToken(final StreamerCallback.AccessType category, SrsManager.TokenParam param) {
        logger.trace("type:{} param:{}", category, param);
        if (param == null || TextUtils.isEmpty(param.token)) {
            logger.trace("No token");
            return;
        }

        // A single slot (key 5) is shared by all categories, so a new update cancels a pending one
        // even for another category.
        TaskRecord pendingRec = taskMap.get(5L);
        if (pendingRec != null) {
            FulongTask pendingTask = pendingRec.getTask();
            if (pendingTask != null) {
                pendingTask.cancel();
            }
        }

        final FulongTask task = tokenTaskFactory.setToken(param.token).create(client);

        task.setListener(new ForwardingCallback(new RequestCallback(5)) {
            @Override
            public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
                super.onTaskFinished(task, resultCode, finished);
                if (!finished) {
                    return;
                }
                ServiceTokenTask tokenTask = (ServiceTokenTask) task;
                if (resultCode == 2) {
                    if (listener != null) {
                        listener.setToken(category, param);
                    }
                } else {
                    // Sub-code 40416 reports access error 1, and any other failure reports 3.
                    int err = 3;
                    TaskResult taskResult = tokenTask.getResultObject();
                    if (taskResult != null && taskResult.getSubCode() == 40416) {
                        err = 1;
                    }
                    if (listener != null) {
                        listener.setAccessError(category, err);
                    }
                }
            }
        });

        task.start();

        taskMap.put(5L, TaskRecord.create(5, task));
    }
}
