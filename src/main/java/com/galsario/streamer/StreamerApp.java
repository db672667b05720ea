/*
 * Sets up the whole streamer when the process starts and then acts as the ServiceContext that the
 * streaming service asks for shared objects. onCreate builds its parts in a fixed order:
 * notification channels, preference stores, device-id overrides, logging, the trust store, the
 * device-name provider chain, the deploy persister, the client builder, HTTP, tracking, the portal
 * login and deploy clients, session controllers and receivers. Later steps read fields that
 * earlier steps assign, so reordering them can leave a field null. The device UUID and device name
 * are shared state. The deploy callbacks, the id-type callback and the policy classes rewrite them
 * and push each new value to the client builder, the lookup client and both tracking entries. All
 * permission prompts from requestPermission go through one PermissionRequestQueue.
 */
package com.galsario.streamer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.galsario.fulong.FulongCapabilities;
import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongEnv;
import com.galsario.fulong.executor.FulongExecutor;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongEMMStreamerPolicyJson;
import com.galsario.fulong.json.FulongPrefPolicyJson;
import com.galsario.fulong.security.FulongSecurity;
import com.galsario.fulong.tracking.FulongTracking;
import com.galsario.fulong.tracking.FulongTrackingEntry;
import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.http.security.HttpSecurity;
import com.galsario.media.audio.AudioCapturer;
import com.galsario.remote.tracking.RemoteTracking;
import com.galsario.remote.tracking.RemoteTrackingEntry;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.device.DeviceConfig;
import com.galsario.streamer.firebase.FcmReceiver;
import com.galsario.streamer.firebase.FcmRegistrar;
import logging.DumpingExceptionHandler;
import logging.LogConfigurator;
import com.galsario.streamer.managedconfig.AssetConfigLoader;
import com.galsario.streamer.managedconfig.RestrictionsReceiver;
import com.galsario.streamer.overlay.KeyHintViewFactory;
import com.galsario.streamer.overlay.KeyViewAdapter;
import com.galsario.streamer.overlay.PointerViewAdapter;
import com.galsario.streamer.overlay.PulseViewAdapter;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployController;
import com.galsario.streamer.portal.DeployResult;
import com.galsario.streamer.portal.GlobalLookup;
import com.galsario.streamer.portal.LoginControllerBuilder;
import com.galsario.streamer.portal.PortalLookupClient;
import com.galsario.streamer.portal.RetryingLoginController;
import com.galsario.streamer.portal.SharedPrefsLookupStore;
import com.galsario.streamer.portal.lookup.LookupService;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.streamer.preference.DeployPreferences;
import com.galsario.streamer.preference.PermissionPolicy;
import com.galsario.streamer.preference.PolicyEntry;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.BluetoothNameProvider;
import com.galsario.streamer.service.ConfigStore;
import com.galsario.streamer.service.DeviceInfoTemplate;
import com.galsario.streamer.service.DeviceModelProvider;
import com.galsario.streamer.service.DeviceNameProvider;
import com.galsario.streamer.service.DeviceNameSetting;
import com.galsario.streamer.service.IdleMonitor;
import com.galsario.streamer.service.ManualNameSetting;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.service.PermissionNotification;
import com.galsario.streamer.service.PlaceholderTemplate;
import com.galsario.streamer.service.PrefSettingsProvider;
import com.galsario.streamer.service.ProviderChain;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceListener;
import com.galsario.streamer.service.ServiceNotifier2;
import com.galsario.streamer.service.SessionCallback;
import com.galsario.streamer.service.SetupCallback;
import com.galsario.streamer.service.StreamerSettings;
import com.galsario.streamer.service.StreamerSettingsStore;
import com.galsario.streamer.service.ValueProvider;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.streamer.update.UpdateUrl;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.PermissionManager;
import com.galsario.streamer.utils.ToolSpec;
import com.galsario.streamer.utils.Tracker;
import com.galsario.streamer.voicechat.VoiceCallNotifier;
import com.galsario.utils.permission.ActivityRequest;
import com.galsario.utils.permission.IntentRequest;
import com.galsario.utils.permission.ManageExternalStoragePermission;
import com.galsario.utils.permission.Permission;
import com.galsario.utils.permission.PermissionRegistry;
import com.galsario.utils.permission.PermissionRequest;
import com.galsario.utils.permission.PermissionRequestQueue;
import com.galsario.utils.permission.SystemAlertWindowPermission;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import v4.AppInfo;

public class StreamerApp extends Application implements ServiceContext, StreamerService.DeviceIdCallback {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private final static boolean ENABLE_LOGGING = true;

    /**
     * Channel ids registered in onCreate. SERVER is low importance and used for service, portal
     * and status notifications. MSG is high importance and used for chat. SESSION is max
     * importance and used for prompts that need the user (session auth, storage, overlay, reboot,
     * voice call).
     */
    private static final String CHANNEL_SERVER = "CH-SERVER";
    private static final String CHANNEL_SESSION = "CH-SESSION";
    private static final String CHANNEL_MSG = "CH-MSG";

    private HttpService httpService;
    private FulongConfig fulongConfig;
    private FulongClient.Builder fulongBuilder;
    /**
     * Singleton assigned midway through onCreate. The deploy persister callbacks write the device
     * UUID into it, so those callbacks depend on onCreate having reached this assignment.
     */
    private AppInfo lookupClient;
    /**
     * Owns persisted deploy state. Its listener, defined in onCreate, keeps the UUID and device
     * name in step with deploy changes.
     */
    private DeployPersister deployPersister;
    /**
     * Built lazily under the application monitor in getPermissions. The same registry is used by
     * StreamerPermission to refresh grant state after a runtime prompt returns.
     */
    private PermissionRegistry permissionManager;
    private Permission.PermissionFactory permissionFactory;
    private UpdateManager addonUpdater;
    private TrustStoreManager trustStore;
    private DeployClient portalManager;
    /**
     * Name providers are added in onCreate under the labels Default, Bluetooth, System, Template,
     * DeploySetting and Manual. Several methods fetch providers by these labels and cast them, so
     * a label or type change here must be matched at every lookup.
     */
    private ProviderChain settingGroups;
    private StreamerPreferences settingsStore;
    /**
     * Volatile because getDeployPreferences reads it outside the lock in its double-checked
     * initialisation.
     */
    private volatile DeployPreferences preferences;
    private LoginControllerBuilder portalClient;
    /**
     * Created in onCreate. Every permission path enqueues into it, and requestPermission starts
     * the next entry only when the queue reports it is not active.
     */
    private PermissionRequestQueue permissionRequester;

    /**
     * Weak so a finished request can be collected. A live referent is how requestPermission
     * detects a MediaProjection prompt still pending, and how setCallbackListener finds a
     * SessionAuth prompt to replay.
     */
    private WeakReference<ActivityRequest> mediaProjectionRequest;
    private WeakReference<PermissionNotification> sessionAuthRequest;

    /**
     * Kept so the stop broadcast, the permission observers or a closed desktop session can cancel
     * the notification they showed.
     */
    private StorageNotification externalStorageRequest;
    private OverlayNotification overlayRequest;

    private StreamerService.CallbackListener serviceCallback;
    private StreamerService.RemoteCallback serviceAdapter;
    private ChatSessionSinkImpl serviceController;
    private LiteNotification notifier;
    private VoiceCallNotifier voiceChat;
    private ServiceNotifier2 statusTracker;
    private StreamerSettings sessionHub;

    /**
     * Spec source queried with argument 1 first. Argument 0 is the fallback whenever that call, or
     * in requestPermission the loop after it, throws a RuntimeException.
     */
    private final ToolSpec.SpecFactory permissionCatalog = new PermissionManager();

    /**
     * Builds the trust store on the first getTrustStore call. The store is named after ANDROID_ID,
     * and any store from the older naming scheme is migrated into it. The store's format is then
     * upgraded step by step, tracked by a version number kept in a sidecar file.
     */
    private final TrustStoreManager.TrustStoreProvider trustStoreProvider = new TrustStoreManager.TrustStoreProvider() {
        @Override
        public synchronized TrustStoreManager create() {
            LOG.trace("");

            // ANDROID_ID may be null or empty. In that case the package name is used instead, so
            // the store name is never empty.
            String accountId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            String name = TextUtils.isEmpty(accountId) ? getPackageName() : accountId;
            TrustStoreManager store = new TrustStoreManager(new TrustStoreManager.Trusted2StoreConfig(StreamerApp.this, name));
            // Migrate from legacy cert store if necessary
            TrustStoreManager.StoreConfig legacyConfig = new TrustStoreManager.TrustedStoreConfig(StreamerApp.this, DeviceInfo.getUniqueId(StreamerApp.this));
            // The legacy key store is copied over and saved before its file is deleted. If the
            // process dies between the two steps, the legacy file is still there and the migration
            // repeats on the next creation.
            if (legacyConfig.getFile().exists()) {
                store.setKeyStore(new TrustStoreManager(legacyConfig).getKeyStore()).save();
                legacyConfig.getFile().delete();
                LOG.info("TrustStore migrate legacy provider");
            }


            // Read version
            File file = store.getConfig().getFile();
            // For a store file named name.ext, the version file is name.version in the same
            // directory. A missing or unreadable file counts as version 0.
            File verFile = new File(file.getParentFile(), Files.getNameWithoutExtension(file.getName()) + ".version");
            int ver = 0;
            if (verFile.exists()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(verFile))) {
                    ver = in.readInt();
                } catch (Exception e) {
                    LOG.warn("Failed to load version file - {}", e.getMessage());
                }
            }
            LOG.debug("TrustStore version:{}", ver);

            KeyStore ks = store.getKeyStore();


            // Upgrade trust store if necessary
            if (ver < 1) {
                // Versions below 1 are upgraded. Any exception aborts the upgrade and is only
                // logged, so no version file is written and the upgrade is attempted again next
                // time.
                try {
                    if (ver == 0) {
                        LOG.debug("Migrate version:{}", ver);
                        // Create new entry with normalized alias
                        Enumeration<String> names = ks.aliases();
                        // Entries are deleted and re-added while the alias enumeration is walked,
                        // so the set being iterated changes during the loop.
                        while (names.hasMoreElements()) {
                            String al = names.nextElement();
                            String alias = TrustStoreManager.getAliasFromUrl(al);
                            // Only aliases that change when normalised through getAliasFromUrl are
                            // moved. If the normalised alias already exists, the old entry is
                            // deleted and not copied, so the entry already stored wins.
                            if (!alias.equals(al)) {
                                LOG.trace("Migrate alias <{}> - <{}>", al, alias);
                                KeyStore.Entry entry = ks.getEntry(al, null);
                                ks.deleteEntry(al);
                                if (!ks.containsAlias(alias)) {
                                    ks.setEntry(alias, entry, null);
                                } else {
                                    LOG.warn("Trusted entry existed - <{}>", alias);
                                }
                            }
                        }
                    }

                    // Store to disk
                    store.save();

                    // Written only after save() succeeds. A failure to write the version file is
                    // logged but does not undo the saved store, so the alias migration runs again
                    // over already-normalised aliases, which leaves them unchanged.
                    ver = 1;
                    LOG.debug("TrustStore final version:{}", ver);

                    // Generate version file
                    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(verFile))) {
                        out.writeInt(ver);
                    } catch (IOException e) {
                        LOG.warn("Failed to generate version file - {}", e.getMessage());
                    }

                } catch (Exception e) {
                    LOG.warn("Failed to upgrade TrustStore - {}", e.getMessage());
                }
            }

            // Returned whether or not the upgrade succeeded, so callers always get a store holding
            // its current contents.
            return store;
        }
    };

    /**
     * Registered through LocalBroadcastManager at the end of onCreate. On the all-file session
     * stop action it withdraws the storage prompt, but only on Android 11 and later, which are the
     * only versions where that prompt is shown.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("action:{}", intent.getAction());
            String action = intent.getAction();
            // Intents without an action are ignored, so the equals call below never sees null.
            if (action == null) return;

            if (action.equals("com.galsario.streamer.broadcast.ALL_FILE_SESSION_STOP")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (externalStorageRequest != null) {
                        externalStorageRequest.cancel();
                    }
                }
            }
        }
    };

    /**
     * Device description handed to FulongEnv in onCreate. The MAC address is a constant string
     * rather than a hardware value. Uptime is read on every call from SystemClock.uptimeMillis,
     * which counts time since boot without deep sleep.
     */
    private FulongEnv.DeviceInfo createDeviceInfo() {
        return new FulongEnv.DeviceInfo() {
            @Override
            public String getMacAddress() {
                return "02:00:00:00:00:00";
            }

            @Override
            public String getOsVersion() {
                return Build.VERSION.RELEASE;
            }

            @Override
            public String getAppVersion() {
                return "3.7.4.16";
            }

            @Override
            public int getSdkVersion() {
                return Build.VERSION.SDK_INT;
            }

            @Override
            public long getUptime() {
                return SystemClock.uptimeMillis();
            }
        };
    }

    /**
     * Creates the single HTTP service used by the lookup client, remote tracking and
     * getGlobalLookup. It must run before any of those.
     */
    private void initHttpService() {
        HttpConfig.Builder builder = new HttpConfig.Builder();
        builder.setMode(1);
        httpService = HttpService.getInstance(1)
                .setConfig(builder.build());
    }

    /**
     * Static client config whose user agent is read by the lookup client and both trackers, and
     * whose product and platform feed getGlobalLookup. It is built near the start of onCreate,
     * before any of them.
     */
    private void initFulongConfig() {
        String clientCode = "";
        fulongConfig = new FulongConfig.Builder()
                .setOs("android")
                .setProduct("SRS")
                .setBrand("galsario2")
                .setClientCode(TextUtils.isEmpty(clientCode) ? "" : clientCode)
                .setVersion("3.7.4.16")
                .build();
    }

    /**
     * Observer for the overlay permission. When granted, it cancels and drops the pending overlay
     * notification. A denial leaves the notification showing. The granted argument is unboxed by
     * cast, so it must be a Boolean.
     */
    private void releaseOverlayRequest(Object request, Object granted) {
        if (overlayRequest != null && (boolean) granted) {
            overlayRequest.cancel();
            overlayRequest = null;
        }
    }

    /**
     * Same pattern as releaseOverlayRequest, but for the all-files-access notification shown by
     * requestPermission.
     */
    private void releaseStorageRequest(Object request, Object granted) {
        if (externalStorageRequest != null && (boolean) granted) {
            externalStorageRequest.cancel();
            externalStorageRequest = null;
        }
    }

    /**
     * Replaces the shared HTTP config with a copy carrying the given ignore-cert flag and the
     * current HttpSecurity trust manager. This affects every user of httpService.
     */
    @Deprecated
    private void updateHttpIgnoreCert(boolean ignoreCert) {
        HttpConfig config = httpService.getConfig().newBuilder()
                .setIgnoreCert(ignoreCert)
                .setTrustManager(HttpSecurity.getTrustManager())
                .build();
        httpService.setConfig(config);
    }

    /**
     * Writes a name to both the stored settings and the client builder, so clients built later
     * carry it. All name-change paths in this class end here.
     */
    private void forceDefaultDeviceName(@NonNull String customNane) {
        LOG.debug("Force use default device name <{}>", customNane);
        settingsStore.setDeviceName(customNane);
        fulongBuilder.setDeviceName(customNane);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<AddonProvider> getAddons() {
        return null;
    }

    @Override
    public ProviderChain getSettings() {
        return settingGroups;
    }

    /**
     * Replaces certificates only for servers already in the store under their normalised alias. An
     * unknown address returns false and stores nothing. Unlike addTrustedCertificate, this method
     * does not call save().
     */
    @Override
    public boolean verifyCertificate(String address, X509Certificate[] certs) {
        String alias = TrustStoreManager.getAliasFromUrl(address);
        TrustStoreManager store = getTrustStore();
        boolean updated = false;
        if (store != null) {
            if (store.containsAlias(alias)) {
                store.addTrustedCertificate(alias, certs);
                updated = true;
            }
        }
        LOG.debug("Update server:{}'s certificate {}", address, updated ? "Succ" : "Failed");
        return updated;
    }

    @Override
    public ServiceListener getServiceListener() {
        return statusTracker;
    }

    /**
     * Stores the chain under the alias derived from the address and saves the store. Returns false
     * when there is no store or certs is null. After this call, isCertIgnored reports true for
     * that address.
     */
    public boolean addTrustedCertificate(String address, X509Certificate[] certs) {
        TrustStoreManager store = getTrustStore();
        String alias = TrustStoreManager.getAliasFromUrl(address);
        if (store != null && certs != null) {
            store.addTrustedCertificate(alias, certs)
                    .save();
            return true;
        }
        return false;
    }

    public void openPortalActivity() {
        Intent intent = new Intent(this, PortalActivity.class);
        // Required for accessing activity from application other than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Combined with NEW_TASK, this clears any existing task, so the portal screen becomes the
        // only activity in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Double-checked initialisation on the class lock. onCreate also assigns the field directly,
     * so after onCreate the lock path is never taken.
     */
    @Override
    public StreamerPreferences getSessionSettings() {
        if (settingsStore == null) {
            synchronized (StreamerApp.class) {
                if (settingsStore == null) {
                    settingsStore = new StreamerPreferences(this);
                }
            }
        }
        return settingsStore;
    }

    public DeployPreferences getDeployPreferences() {
        if (preferences == null) {
            synchronized (StreamerApp.class) {
                if (preferences == null) {
                    preferences = new DeployPreferences(this);
                }
            }
        }
        return preferences;
    }

    /**
     * The first call builds the store through trustStoreProvider. onCreate calls this early so the
     * key store can be handed to FulongSecurity and HttpSecurity before any connection is made.
     */
    @Override
    public TrustStoreManager getTrustStore() {
        if (trustStore == null) {
            trustStore = trustStoreProvider.create();
        }
        return trustStore;
    }

    /**
     * Returns the first trust manager of the store, or null when no store could be created.
     */
    public TrustManager getTrustManager() {
        TrustStoreManager trustStore = getTrustStore();
        return trustStore != null ? trustStore.getTrustManagers()[0] : null;
    }

    /**
     * Returns the deploy.json file inside the last searched directory. A leading /sdcard or
     * /mnt/sdcard is replaced by the external storage root. Existence is not checked. For example,
     * an entry "/sdcard/x" gives <external root>/x/deploy.json.
     */
    @Override
    @Nullable
    public File getTempDir() {
        String[] SEARCH_DIR = {
                "/sdcard/galsario/streamer"
        };
        String configFile = "deploy.json";
        File file = null;
        for (String dir : SEARCH_DIR) {
            // An entry may hold several paths joined by File.pathSeparator. Each one overwrites
            // file, so only the last path's file is returned.
            for (String elem : dir.split(File.pathSeparator)) {
                if (elem.startsWith("/sdcard")) {
                    elem = elem.replace("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                if (elem.startsWith("/mnt/sdcard")) {
                    elem = elem.replace("/mnt/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                file = new File(elem, configFile);
                LOG.trace("config file {}", file.getAbsolutePath());
            }
        }
        return file;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate runs, so classes in secondary dex files can be loaded by
        // the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public SessionCallback getSessionManager() {
        return serviceController;
    }

    /**
     * A new wrapper is created on each call. The frame rate that setRegion caches is therefore
     * visible only through the instance that applied the policy.
     */
    @Override
    public StreamerSettingsStore getSettingsStore() {
        return new EmmPolicySettings(this, getSessionSettings(), getDeployPreferences());
    }

    /**
     * An address counts as cert-ignored when the trust store has any entry under its alias, which
     * is set up by addTrustedCertificate. A null address or a missing store returns false.
     * getGlobalLookup uses this to choose the HTTP config.
     */
    public boolean isCertIgnored(String address) {
        if (address == null) return false;

        TrustStoreManager store = getTrustStore();
        if (store != null) {
            return store.containsAlias(TrustStoreManager.getAliasFromUrl(address));
        }
        return false;
    }

    /**
     * Created once and cached. It reads auto-update and the update option from settingsStore, so
     * the first call must come after onCreate assigns that field. Deploy results and the
     * restrictions receiver both reach the updater through this method.
     */
    @Override
    public UpdateManager getUpdateManager() {
        if (addonUpdater != null) {
            return addonUpdater;
        }

        // Configure package version
        String pkgVersion = DeviceInfo.formatVersionLimited("3.7.4.16", 4, 3);

        // Update build module
        String channel = "STRA04";
        String module = "st";

        // Config build type
        String buildType = "univ";

        // Create update URL
        UpdateUrl updateUrl = new UpdateUrl.Builder(false)
                .setVersion(pkgVersion)
                .setCode(module)
                .setEndPoint(buildType)
                .setOemCode(channel)
                .setVersionCode("3.7.4.16")
                .build();

        // Create updater
        addonUpdater = new UpdateManager();
        // init runs before the options are set, so the updater starts with its defaults and is
        // then adjusted from the stored settings.
        addonUpdater.init(this, updateUrl);
        addonUpdater.setAutoUpdate(settingsStore.isAutoUpdate());
        addonUpdater.setUpdateOption(settingsStore.getUpdateOption());
        return addonUpdater;
    }

    @Override
    public void clearPendingPermissions() {
        LOG.trace("");
        permissionRequester.clear();
    }

    @Override
    public void close() {
        clearPendingPermissions();
    }

    /**
     * Registered through StreamerService.setStatusListener. Switching to SERIAL or IMEI refreshes
     * the deploy name setting from the persisted deploy JSON and recomputes the chain's name. The
     * name is rewritten only when it differs from the stored one. Other id types do nothing.
     */
    @Override
    public void onIdTypeChanged(StreamerService.DeviceIdCallback.IdType type) {
        LOG.debug("Update device info type:<{}>", type);
        switch (type) {
            case SERIAL:
            case IMEI: {
                String uuid = settingsStore.getDeviceNameOrDefault();
                // The provider registered under DeploySetting in onCreate is the anonymous
                // DeviceNameSetting, so this cast holds as long as that label keeps that type.
                DeviceNameSetting setting = (DeviceNameSetting) settingGroups.getProvider("DeploySetting");
                if (setting != null) {
                    FulongDeployJson.FulongDeploySettingsJson deploySettings = deployPersister.getDeploySettings();
                    setting.setSetting(deploySettings != null ? deploySettings.getDevName() : null);
                }
                String newName = settingGroups.get();
                if (!TextUtils.equals(uuid, newName)) {
                    LOG.debug("Update custom device name <{}>", newName);
                    forceDefaultDeviceName(newName);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public LoginControllerBuilder getLoginController() {
        return portalClient;
    }

    /**
     * Synchronized with the block in requestPermission that publishes a SessionAuth prompt. A
     * listener that attaches after the prompt was created gets it replayed here, so the prompt
     * reaches a listener whichever side runs first.
     */
    public synchronized void setCallbackListener(StreamerService.CallbackListener listener) {
        serviceCallback = listener;

        // Trigger SessionAuth if pending
        if (listener != null && sessionAuthRequest != null) {
            PermissionNotification notification = sessionAuthRequest.get();
            if (notification != null) {
                serviceCallback.onRegistered(notification.getDisplayName(), null, null);
            }
        }
    }

    @Override
    public TrustStoreManager getCertStore() {
        return getTrustStore();
    }

    /**
     * Builds the registry once. On Android 6 and later it adds the overlay permission with its
     * release observer. It then registers one Permission per name from the spec, skipping names
     * the factory cannot map. Later calls return the same registry.
     */
    @Override
    public synchronized PermissionRegistry getPermissions() {
        if (permissionManager == null) {
            permissionManager = new PermissionRegistry();
            permissionFactory = new PermissionManager.PermissionFactory(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Special system permission
                permissionManager.register(new SystemAlertWindowPermission(this))
                        .addObserver((request, granted) -> releaseOverlayRequest(request, granted));
            }

            // Compose permission specification
            ToolSpec spec;
            // Spec 1 is tried first. Spec 0 is used when creating spec 1 throws a
            // RuntimeException.
            try {
                spec = permissionCatalog.create(1);
            } catch (RuntimeException e) {
                spec = permissionCatalog.create(0);
            }
            String[] manifest = spec.get();
            if (manifest != null) {
                for (String perm : manifest) {
                    Permission permission = permissionFactory.create(perm);
                    if (permission != null) {
                        // On Android 11 and later, all-files access is granted outside the app.
                        // Its observer withdraws the storage notification once access is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (permission instanceof ManageExternalStoragePermission) {
                                // Special permission on Android 11+ (SDK 30)
                                permission.addObserver((request, granted) -> releaseStorageRequest(request, granted));
                            }
                        }
                        permissionManager.register(permission);
                    }
                }
            }
        }
        return permissionManager;
    }

    public synchronized void onServiceStarted() {

    }

    @Override
    public @NonNull File getDataFile() {
        return new File(getExternalFilesDir(null), "log" + File.separator + getString(R.string.log_dmp_file_name));
    }

    /**
     * Same device type value that onCreate passes to the client builder's setDeviceType.
     */
    @Override
    public int getDeviceType() {
        return 2;
    }

    @Override
    public int getLaunchMode() {
        return getDeviceType();
    }

    /**
     * A new PrefPolicySettings is created on each call. Its max-fps value lives only in the
     * instance that parsed the policy.
     */
    @Override
    public ConfigStore getConfigStore() {
        return new PrefPolicySettings(this, getSessionSettings(), getDeployPreferences());
    }

    /**
     * Each reason either acts at once or enqueues a prompt. The queue is kicked at the end so the
     * first pending prompt starts if nothing is showing yet.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestPermission(@NonNull ServiceContext.PermissionType reason, @Nullable Bundle extra) {
        switch (reason) {
            case PERM_AUTH:
                LOG.info("Request for SessionAuth");
                // Stored policy value. A managed-config override under ASP_PERM is merged in
                // through PermissionPolicy.merge. Without that key, managedConfig is null and the
                // stored value stands.
                int value = settingsStore.getRequestPermission();

                // App restrictions setting
                Integer managedConfig = extra != null && extra.containsKey("ASP_PERM") ? extra.getInt("ASP_PERM", 0) : null;
                if (managedConfig != null) {
                    value = PermissionPolicy.merge(value, managedConfig);
                }

                // 0 accepts at once by broadcasting the accept action to this package. Otherwise a
                // prompt is shown whose follow-up action depends on the value: 1 sends the timeout
                // action, 2 sends the accept action, and any other value passes a null action.
                if (value == 0) {
                    // Auto accept
                    sendBroadcast(new Intent().setPackage(getPackageName())
                            .setAction("com.galsario.streamer.action.PERMISSION_ACCEPT"));
                } else {
                    String action = null;
                    if (value == 1) {
                        action = "com.galsario.streamer.action.PERMISSION_TIMEOUT";
                    } else if (value == 2) {
                        action = "com.galsario.streamer.action.PERMISSION_ACCEPT";
                    }

                    // Prompt for permission
                    PermissionNotification authRequest = new PermissionNotification(this, CHANNEL_SESSION, action, extra != null ? extra.getString("DISPLAY_NAME") : null);
                    authRequest.setLabel("SessionAuth");

                    // Hands the prompt to the current listener and records it under the same lock
                    // that setCallbackListener uses, so a listener attaching at the same moment is
                    // not missed.
                    synchronized (this) {
                        if (serviceCallback != null) {
                            serviceCallback.onRegistered(authRequest.getDisplayName(), null, null);
                        }
                        sessionAuthRequest = new WeakReference<>(authRequest);
                    }

                    // Maps the service's check result onto the prompt: 0 becomes SUCCESS, 10
                    // becomes TIMEOUT, and every other value becomes CANCEL. The reference is
                    // cleared afterwards so the prompt is not replayed. The listener always
                    // returns true.
                    StreamerService.addResultListener(new StreamerService.CapabilityCheck() {
                        @Override
                        public boolean accept(int checkType) {
                            LOG.trace("this:{} resultCode:{}", this, checkType);
                            synchronized (StreamerApp.this) {
                                PermissionNotification request = sessionAuthRequest.get();
                                if (request != null) {
                                    ActivityRequest.ResultCode status = ActivityRequest.ResultCode.CANCEL;
                                    switch (checkType) {
                                        case 0:
                                            status = ActivityRequest.ResultCode.SUCCESS;
                                            break;
                                        case 10:
                                            status = ActivityRequest.ResultCode.TIMEOUT;
                                            break;
                                    }
                                    request.onResult(status);
                                }
                                sessionAuthRequest.clear();
                            }
                            return true;
                        }
                    });
                    permissionRequester.enqueue(authRequest);
                }
                break;
            case PERM_MEDIA_PROJECTION:
                // A new prompt is skipped only when the queue is active and the previous
                // MediaProjection request is still alive. Otherwise a fresh request replaces it.
                if (permissionRequester.isActive() && mediaProjectionRequest != null && mediaProjectionRequest.get() != null) {
                    LOG.debug("Ignore duplicated MediaProjection request");
                } else {
                    LOG.info("Request for MediaProjection");
                    MediaProjectionManager projectionManager = (MediaProjectionManager)
                            getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // Use android's official API to request permission
                    Intent intent = projectionManager.createScreenCaptureIntent();
                    // On Android 14 and later, the intent is rebuilt with a config for the default
                    // display, replacing the one created above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Explicitly use new API that accepts MediaProjectionConfig
                        intent = projectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
                    }
                    // Forwards the capture result to the service and drops the weak reference, so
                    // the next PERM_MEDIA_PROJECTION is not treated as a duplicate.
                    IntentRequest request = new IntentRequest(this, intent) {
                        @Override
                        public void onResult(int resultCode, @Nullable Intent data) {
                            super.onResult(resultCode, data);
                            StreamerService.sendMediaProjectionResult(StreamerApp.this.getApplicationContext(), resultCode, data);
                            mediaProjectionRequest.clear();
                        }

                        @Override
                        public void onResult(ActivityRequest.ResultCode reason) {
                            super.onResult(reason);
                            LOG.trace("reason:{}", reason);

                            // Handle TIMEOUT reason
                            if (ActivityRequest.ResultCode.TIMEOUT.equals(reason)) {
                                // A timeout is reported to the service as result code 0
                                // (Activity.RESULT_CANCELED) with no data, so the service sees a
                                // refusal rather than waiting.
                                onResult(0, null);
                            }
                        }

                        @Override
                        public boolean isGranted() {
                            return super.isGranted();
                        }
                    };
                    request.setLabel("MediaProjection");
                    request.setUseRequestActivity(true);
                    mediaProjectionRequest = new WeakReference<>(request);
                    permissionRequester.enqueue(request);
                }
                break;
            // On Android 11 and later, the first all-files-access entry in the spec's intent list
            // decides whether the storage notification is shown. After that, each runtime
            // permission named by the spec that is not yet granted is enqueued.
            case PERM_EXTERNAL_STORAGE:
                LOG.info("Request for ExternalStorage");
                ToolSpec spec;
                try {
                    spec = permissionCatalog.create(1);
                    String[] service = spec.getIntent();
                    if (service != null) {
                        for (String perm : service) {
                            Permission permission = getPermissions().find(perm);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // The loop stops at the first ManageExternalStoragePermission
                                // whether or not it is granted. When it is already granted, no
                                // notification is shown.
                                if (permission instanceof ManageExternalStoragePermission) {
                                    if (!permission.isGranted()) {
                                        externalStorageRequest = new StorageNotification(this, CHANNEL_SESSION)
                                                .show();
                                    }
                                    // One entry is enough for handling all file access
                                    break;
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // Reached when spec 1 or its intent loop throws. The names below then come
                    // from spec 0 instead.
                    spec = permissionCatalog.create(0);
                }
                String[] manifest = spec.getNames();
                if (manifest != null) {
                    for (String perm : manifest) {
                        PermissionRequest req = new StreamerPermission(getApplicationContext(), perm);
                        LOG.debug("Permission <{}> {}", perm, req.isGranted() ? "GRANTED" : "DENIED");
                        // Already-granted permissions are skipped. For example, if two of three
                        // names are granted, only the third is enqueued.
                        if (req.isGranted()) continue;
                        req.setFinishOnResult(true);
                        permissionRequester.enqueue(req);
                    }
                }
                break;
            case PERM_SYSTEM_OVERLAY:
                LOG.info("Request for Overlay");
                // Kept so that releaseOverlayRequest or onDesktopSessionClosed can cancel it
                // later. A second request replaces the reference without cancelling the earlier
                // notification.
                overlayRequest = new OverlayNotification(this, CHANNEL_SESSION)
                        .show();
                break;
            default:
                break;
        }

        // Runs for every reason, including auto-accept and duplicates, so an idle queue always
        // gets a chance to start anything already pending.
        if (!permissionRequester.isActive()) {
            permissionRequester.startNext();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public DeployClient getDeployClient() {
        return portalManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.debug("StreamerApp onCreate");
        LOG.trace("Proguard optimization is not enabled");

        // Replace default exception handler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the previous default handler so crashes go through DumpingExceptionHandler, which
        // receives the original handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler(new DumpingExceptionHandler(defaultHandler));

        // An id part from debugUrl takes precedence when non-empty. Otherwise the fixed id part
        // below is used. This must happen before any getUniqueId call in onCreate.
        String debugUrl = TextUtils.isEmpty("") ? null : "";
        if (!TextUtils.isEmpty(debugUrl)) {
            DeviceInfo.setDefaultIdPart(debugUrl);
        } else {
            DeviceInfo.setDefaultIdPart("com.galsario.streamer.csrs");
        }

        /*
         * Create Notification channels if necessary
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are created only on Android 8 and later, and only with these three ids.
            // Every notification helper built below refers to one of them.
            NotificationChannelCompat cs = new NotificationChannelCompat.Builder(CHANNEL_SERVER, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(getString(R.string.title_server_channel))
                    .setDescription(getString(R.string.description_server_channel))
                    .build();
            NotificationChannelCompat cm = new NotificationChannelCompat.Builder(CHANNEL_MSG, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(getString(R.string.title_msg_channel))
                    .setDescription(getString(R.string.description_msg_channel))
                    .build();
            NotificationChannelCompat cc = new NotificationChannelCompat.Builder(CHANNEL_SESSION, NotificationManagerCompat.IMPORTANCE_MAX)
                    .setName(getString(R.string.title_session_channel))
                    .setDescription(getString(R.string.description_session_channel))
                    .build();
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.createNotificationChannel(cs);
            manager.createNotificationChannel(cm);
            manager.createNotificationChannel(cc);
        }

        // Settings store
        settingsStore = new StreamerPreferences(this);
        // settingsStore is assigned directly just above. The deploy preferences must exist before
        // migrateDeployPreferences copies data between the two stores.
        preferences = getDeployPreferences();
        settingsStore.migrateDeployPreferences(preferences);
        notifier = new LiteNotification(this, CHANNEL_SERVER);
        // Initialize Audio codec setting
        AudioCapturer.agcEnabled = settingsStore.getAudioGain();
        // Audio and device flags are static and read once at start. A setting changed later is not
        // seen here until those flags are written again elsewhere.
        AudioCapturer.nsEnabled = settingsStore.getNoiseSuppression();
        AudioCapturer.aecEnabled = settingsStore.getEchoCancellation();
        DeviceConfig.deviceOption = settingsStore.getDeviceOption();

        // Initialize UI configuration
        AppCompatDelegate.setApplicationLocales(settingsStore.getAppLocales());

        // Reconfigure cloud instance
        String instanceName = settingsStore.getCustomId();
        // On first run, the generated unique id is stored as the custom id. On later runs, the
        // stored id is installed as an override, so the UUID stays fixed across restarts even if
        // its source changes.
        if (TextUtils.isEmpty(instanceName)) {
            settingsStore.setCustomId(DeviceInfo.getUniqueId(this));
        } else {
            DeviceInfo.setUniqueIdOverride(instanceName);
        }

        // A stored serial number, set by a deploy, is re-applied on every start.
        String instanceSn = settingsStore.getCustomSerialNumber();
        if (!TextUtils.isEmpty(instanceSn)) {
            DeviceInfo.setOverrideSerial(instanceSn);
        }

        permissionRequester = new PermissionRequestQueue(this);

        /*
         * Setup log files
         */
        LogConfigurator.attachFileLogger(getDataFile());
        // Detail logging follows the setting returned by isDisplayDimEnabled.
        LogConfigurator.setDetailLogging(settingsStore.isDisplayDimEnabled());

        // Streamer config
        initFulongConfig();
        // Fulong sdk config
        FulongEnv.getInstance().setDeviceInfo(createDeviceInfo());

        LOG.info("StreamerApp {} {} r{}", getPackageName(), "3.7.416", 307041600);
        LOG.info("StreamerApp UUID:{}", DeviceInfo.getUniqueId(this));

        // Configure fulong security
        TrustStoreManager store = getTrustStore();
        // The same key store is shared with FulongSecurity here and with HttpSecurity below.
        // Certificates added later through addTrustedCertificate affect both.
        if (store != null) {
            FulongSecurity.setKeyStore(store.getKeyStore());
        }

        FulongExecutor.setMode(1);

        // FCM setup
        FcmReceiver.setMessageListener(new FcmReceiver.MessageListener() {
            // Only a data message whose action is "wake", compared case-insensitively, starts the
            // wakeup service. All other messages are ignored.
            @Override
            public void onMessage(Map<String, String> data) {
                if ("wake".equalsIgnoreCase(data.get("action"))) {
                    LOG.debug("FCM request wakeup");
                    StreamerService.startWakeupService(StreamerApp.this);
                }
            }
        });

        // Providers are added in this order, and the DeploySetting and Manual providers are
        // appended further below. The policy classes enable and disable Template, DeploySetting
        // and Manual together from the OS-sync flag.
        settingGroups = new ProviderChain();
        settingGroups.addLast("Default", new DeviceModelProvider());
        settingGroups.addLast("Bluetooth", new BluetoothNameProvider());
        settingGroups.addLast("System", new DeviceNameProvider(this));
        settingGroups.addLast("Template", new DeviceInfoTemplate(this)
                .setPersister(new PreferenceStringStore(this))
                .setEnabled(!settingsStore.isOsSync()));

        // Create persister for deploy status
        deployPersister = new DeployPersister(getApplicationContext(), new DeployPersister.DeployListener() {
            // Runs from DeployPersister.clear after the deploy preferences are wiped. Resetting
            // the chain recomputes the name from the remaining providers, and that name is written
            // back.
            @Override
            public void onClear() {
                LOG.trace("");
                // Update device name
                settingGroups.reset();
                forceDefaultDeviceName(settingGroups.get());
            }

            @Override
            public void onCleared() {
                LOG.trace("");
                // Runs after clear() has nulled the stored custom id. Dropping the override and
                // restoring the default id part makes getUniqueId return the unforced id, which is
                // then pushed to the builder, the lookup client and the tracker.
                DeviceInfo.setUniqueIdOverride(null);

                String debugUrl = TextUtils.isEmpty("") ? null : "";
                if (!TextUtils.isEmpty(debugUrl)) {
                    DeviceInfo.setDefaultIdPart(debugUrl);
                } else {
                    DeviceInfo.setDefaultIdPart("com.galsario.streamer.csrs");
                }
                String customUuid = DeviceInfo.getUniqueId(StreamerApp.this);
                fulongBuilder.setUuid(customUuid);
                lookupClient.setDevUuid(customUuid);
                FulongTracking fulongTracking = FulongTracking.getInstance();
                fulongTracking.getEntry().setUuid(customUuid);
            }

            @Override
            public void onGenerateUuid() {
                LOG.trace("");
                // The override is dropped and a random id part is set, so getUniqueId yields a new
                // id. That id is pinned as the override and stored as the custom id, so onCreate
                // restores the same id after a restart.
                DeviceInfo.setUniqueIdOverride(null);
                DeviceInfo.setDefaultIdPart(UUID.randomUUID().toString());
                String customUuid = DeviceInfo.getUniqueId(StreamerApp.this);
                LOG.debug("SoftwareGenerateUuid uuid:{}", customUuid);

                DeviceInfo.setUniqueIdOverride(customUuid);
                // Save instance serial number string
                settingsStore.setCustomId(customUuid);

                fulongBuilder.setUuid(customUuid);
                lookupClient.setDevUuid(customUuid);
                FulongTracking fulongTracking = FulongTracking.getInstance();
                RemoteTracking remoteTracking = RemoteTracking.getInstance();
                // Failures while updating the tracking entries are swallowed, so a tracker without
                // an entry, or with an entry of another type, does not stop UUID generation.
                try {
                    fulongTracking.getEntry().setUuid(customUuid);
                } catch (Exception e) {
                }
                try {
                    ((RemoteTrackingEntry) remoteTracking.getTracker().getEntry()).setUuid(customUuid);
                } catch (Exception e) {
                }

            }

            // Receives the device-name node from a newly saved deploy JSON, which may be null. A
            // null node leaves the DeploySetting provider unchanged, but the name is still
            // recomputed.
            @Override
            public void onDeviceName(FulongDeployJson.FulongDeploySettingNode setting) {
                LOG.trace("");
                if (setting != null) {
                    DeviceNameSetting setting1 = (DeviceNameSetting) settingGroups.getProvider("DeploySetting");
                    if (setting1 != null) {
                        setting1.setSetting(setting);
                    }
                }

                // Update device name
                String uuid = settingsStore.getDeviceNameOrDefault();
                String newName = settingGroups.get();
                if (!TextUtils.equals(uuid, newName)) {
                    LOG.debug("Update custom device name <{}>", newName);
                    forceDefaultDeviceName(newName);
                }
            }
        }, getSessionSettings(), getDeployPreferences());

        // A deploy-supplied name may contain placeholders. setValue expands them through
        // DeviceInfoTemplate before storing, so the provider always holds the expanded name.
        DeviceNameSetting devName = new DeviceNameSetting() {
            private final PlaceholderTemplate template = new DeviceInfoTemplate(StreamerApp.this);

            @Override
            public void setValue(String v) {
                template.setTemplate(v);
                super.setValue(template.get());
            }
        };
        // Load persisted deploy setting
        FulongDeployJson.FulongDeploySettingsJson deviceSetting = deployPersister.getDeploySettings();
        // Seeded from the persisted deploy JSON so a deployed name survives restarts. It is capped
        // at the device_name_max resource and disabled while OS sync is on.
        devName.setSetting(deviceSetting != null ? deviceSetting.getDevName() : null)
                .setMaxLength(getResources().getInteger(R.integer.device_name_max))
                .setEnabled(!settingsStore.isOsSync());
        settingGroups.addLast("DeploySetting", devName);

        // The user-entered name is added last. Its store migrates older preference keys the first
        // time it is constructed.
        settingGroups.addLast("Manual", new ManualNameSetting()
                .setPersister(new ManualNameStore(this, getDeployPreferences()))
                .setEnabled(!settingsStore.isOsSync())
        );

        // Initialize device custom name
        String customName = settingGroups.get();
        // The name chosen by the full chain is stored and passed to the builder below. This
        // happens before any deploy callback can change it.
        settingsStore.setDeviceName(customName);

        // Create Fulong builder
        fulongBuilder = new FulongClient.Builder()
                .setUuid(DeviceInfo.getUniqueId(getApplicationContext()))
                .setDeviceName(customName)
                .setConfig(fulongConfig)
                .setDeviceType(2)
                .setVerbose(true)
                .setExecutor(Executors.newSingleThreadExecutor());

        // Runs after the client builder exists and before the HTTP service is set up.
        onServiceStarted();

        // Setup HTTP client
        initHttpService();
        // The HTTP layer is given the same key store as FulongSecurity, so both trust the same
        // saved server certificates.
        TrustStoreManager httpTrustStore = getTrustStore();
        if (httpTrustStore != null) {
            HttpSecurity.setKeyStore(httpTrustStore.getKeyStore());
        }

        // Needs fulongConfig for the user agent, so it must stay after initFulongConfig.
        lookupClient = AppInfo.getInstance()
                .setUserAgent(fulongConfig.getUserAgent())
                .setVersion(DeviceInfo.formatVersionLimited("3.7.4.16", 4, 3))
                .setDevUuid(DeviceInfo.getUniqueId(this));

        // Configure fulong tracking
        FulongTracking tracking = FulongTracking.getInstance();
        // Both trackers share the client user agent and the device UUID. UUID-changing callbacks
        // later rewrite the UUID in their entries.
        tracking.setEnabled(true);
        tracking.setUserAgent(fulongConfig.getUserAgent());


        FulongTrackingEntry trackingEntry = tracking.getEntry();
        trackingEntry.setUuid(DeviceInfo.getUniqueId(this));
        trackingEntry.setPlatform(Integer.toString(1));
        trackingEntry.setProduct(String.valueOf(2));
        String osVersion = Build.VERSION.RELEASE;
        trackingEntry.setOsVersion(osVersion);
        trackingEntry.setVersion("3.7.4.16");

        // Configure remote tracking
        RemoteTracking remoteTracking = RemoteTracking.getInstance()
                .setHttpService(httpService);

        // A new entry is built and installed, which is why later UUID updates cast the tracker's
        // entry back to RemoteTrackingEntry.
        RemoteTrackingEntry remoteEntry = new RemoteTrackingEntry()
                .setPlatform(6)
                .setVersion(DeviceInfo.formatVersionLimited("3.7.4.16", 4, 3))
                .setProduct(2)
                .setOsVersion(osVersion)
                .setUuid(DeviceInfo.getUniqueId(getApplicationContext()));
        remoteTracking.getTracker()
                .setEnabled(true)
                .setUserAgent(fulongConfig.getUserAgent())
                .setEntry(remoteEntry);

        Tracker.init(this);

        // Service status notifier
        sessionHub = new PrefSettingsProvider(this, getSessionSettings(), getDeployPreferences());
        // When the settings report an accepted state, the server notification switches lite mode
        // to match the ready flag.
        sessionHub.addListener(new OptionHolder.OptionListenerAdapter() {
            @Override
            public void onAccepted(boolean ready) {
                super.onAccepted(ready);
                notifier.setLiteMode(ready);
            }
        });

        // Portal client
        FulongCapabilities capability = new FulongCapabilities();
        // Two extra capabilities are advertised only when Play services are present on the device.
        if (FcmRegistrar.isPlayServicesAvailable(getApplicationContext())) {
            capability.add(61)
                    .add(6);
        }
        // The provider is a method reference, so every login attempt gets a fresh GlobalLookup
        // built from the current region and trust state.
        portalClient = new LoginControllerBuilder()
                .setProvider(this::getGlobalLookup)
                .setStore(getTrustStore())
                .setCapsBuilder(fulongBuilder)
                .setCaps(capability);
        portalClient.setListener(new RetryingLoginController.RetryListener() {
            // When a certificate error is accepted, the chain is saved under the server's alias.
            // From then on, isCertIgnored is true for that address and lookup configs are rebuilt
            // to match.
            @Override
            public boolean onIgnoredCertError(String address, final X509Certificate[] chain) {
                X509Certificate leaf = chain[0];
                LOG.debug("Add cert:{} serial:<{}> subject:<{}> issuer:<{}> validation:<{} - {}>", address, leaf.getSerialNumber(), leaf.getSubjectX500Principal().getName(), leaf.getIssuerX500Principal().getName(), leaf.getNotBefore(), leaf.getNotAfter());
                return addTrustedCertificate(address, chain);
            }

            @Override
            public void onCertError(String address, X509Certificate[] chain) {
                // Only logs the chain. Nothing is stored for an untrusted certificate, and a null
                // chain is skipped.
                if (chain == null) return;
                X509Certificate leaf = chain[0];
                LOG.warn("New untrusted cert:{} serial:<{}> subject:<{}> issuer:<{}> validation:<{} - {}>", address, leaf.getSerialNumber(), leaf.getSubjectX500Principal().getName(), leaf.getIssuerX500Principal().getName(), leaf.getNotBefore(), leaf.getNotAfter());
            }
        });

        portalManager = new DeployClient(getApplicationContext(), getMainLooper(), getTrustStore(), settingGroups);
        portalManager.setDeployerFactory(new DeployClient.Deployer.DeployerFactory() {
            @Override
            public DeployClient.Deployer create(AccountInfo account, DeployClient.CodeInfo code, DeployClient.Deployer.DeployerCallback callback, boolean online) {
                return new DeployController(account, code)
                        .setCallback(callback)
                        .setContext(fulongBuilder.build())
                        .setGlobalLookup(getGlobalLookup())
                        .setTrustStore(getTrustStore())
                        .setLoginRmm(online);
            }
        });
        portalManager.setStorage(deployPersister);
        portalManager.addListener(new DeployClient.DeployListener() {
            @Override
            public void onResult(@NonNull DeployClient deployer, @NonNull DeployResult result) {
                LOG.info("Deploy result {} {} - {}({})", result.isSuccess(), result.result, result.getErrorStr(), result.getErrorCode());
                if (result.isSuccess()) {
                    DeployClient.CodeInfo code = deployer.getDeployInfo();
                    if (code == null) return;

                    // Default language for UI
                    if (!TextUtils.isEmpty(code.defaultLanguage)) {
                        LOG.debug("Use default language <{}>", code.defaultLanguage);
                        settingsStore.setLanguage(code.defaultLanguage);
                        AppCompatDelegate.setApplicationLocales(settingsStore.parseLocales(code.defaultLanguage));
                    }

                    // These are nullable Booleans. Null means the deploy left the setting
                    // unchanged.
                    if (code.enableSystemSetting != null) {
                        LOG.debug("Enable config system setting <{}>", code.enableSystemSetting);
                        // Allow config system settings
                        settingsStore.setSystemSettingsEnabled(code.enableSystemSetting);
                    }

                    if (code.enableCheckAddon != null) {
                        LOG.debug("Enable check addon <{}>", code.enableCheckAddon);
                        // Allow checking addon
                        getUpdateManager().setEnabled(code.enableCheckAddon);
                    }

                    if (!TextUtils.isEmpty(code.customName)) {
                        Tracker.track(new EventEntry.EventEntryBuilder()
                                .setKeyAndValue(2, "CustomName")
                                .setStatus(102)
                                .setDbName(Build.BRAND)
                                .setDmName(Build.MODEL)
                                .build());
                    }
                }
            }

            @Override
            public void onState(@NonNull DeployClient deployer, @NonNull DeployClient.DeployState state) {
                LOG.info("Deploy state:{}", state);
                switch (state) {
                    // While a deploy is in progress, its options take effect: a random UUID, a
                    // custom serial and the push-notification flag.
                    case PROGRESSING: {
                        DeployClient.CodeInfo code = deployer.getDeployInfo();
                        if (code == null) return;
                        // Reset device uuid
                        if (Boolean.TRUE.equals(code.enableRandomUUID) && !settingsStore.isRandomUuidMode()) {
                            // Guarded by isRandomUuidMode, so a random UUID is generated once per
                            // install and not on every deploy. The steps match onGenerateUuid:
                            // drop the override, set a random id part, then pin and store the new
                            // id.
                            settingsStore.setRandomUuidMode(true);
                            DeviceInfo.setUniqueIdOverride(null);
                            DeviceInfo.setDefaultIdPart(UUID.randomUUID().toString());
                            String uuid = DeviceInfo.getUniqueId(StreamerApp.this);
                            settingsStore.setCustomId(uuid);
                            DeviceInfo.setUniqueIdOverride(uuid);
                            LOG.debug("Generate random UUID:{}", uuid);

                            fulongBuilder.setUuid(uuid);
                            lookupClient.setDevUuid(uuid);
                                // tracking and remoteTracking are the locals from onCreate
                                // captured by this listener. Failures on either entry are
                                // swallowed as in onGenerateUuid.
                                try {
                                    tracking.getEntry().setUuid(uuid);
                                } catch (Exception e) {
                                }
                                try {
                                    ((RemoteTrackingEntry) remoteTracking.getTracker().getEntry()).setUuid(uuid);
                                } catch (Exception e) {
                                }
                        }

                        // Update serial number
                        if (!TextUtils.isEmpty(code.customSerial)) {
                            String sn = code.customSerial;
                            // The serial is written only when it changed, so repeated deploys with
                            // the same serial do nothing.
                            if (!TextUtils.equals(sn, settingsStore.getCustomSerialNumber())) {
                                LOG.debug("Use custom serial number <{}>", sn);
                                // Save instance serial number string
                                settingsStore.setCustomSerialNumber(sn);

                                DeviceInfo.setOverrideSerial(sn);
                            }
                        }

                        // Push notification for Portal sync
                        settingsStore.setPushNotification(code.pushNotification);
                    }
                    break;
                }
            }
        });

        // A bundled default config is applied to the deploy client and settings at every start. A
        // missing or unreadable asset is logged and skipped.
        try (InputStream stream = getAssets().open("config.deploy.json")) {
            new AssetConfigLoader()
                    .setInput(stream)
                    .setDeployClient(portalManager)
                    .setSettings(sessionHub)
                    .load();
        } catch (IOException e) {
            LOG.warn("Failed to load asset config - {}", e.getMessage());
        }

        statusTracker = new ServiceNotifier2(this, notifier);

        // Allocate session controller
        serviceController = new ChatSessionSinkImpl(this, new ChatNotifier(this, CHANNEL_MSG));
        // The remote callback wraps the session controller, so both come from the same chat
        // session instance.
        serviceAdapter = new ChatTranscriptSender(this, serviceController);

        // Register notifiers
        StreamerService.setForegroundNotificationFactory(new RebootNotification(this, CHANNEL_SESSION));
        // Static factories that the service uses for its notifications. They must be set before
        // the service posts anything.
        StreamerService.setServiceNotificationFactory(new PortalNotification(this, CHANNEL_SERVER));

        voiceChat = new VoiceCallNotifier(this, CHANNEL_SESSION, CHANNEL_SERVER);

        // Register App restrictions change receiver
        RestrictionsReceiver restrictionsReceiver = new RestrictionsReceiver(this,
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE),
                portalManager, sessionHub);
        restrictionsReceiver.setUpdaterProvider(this::getUpdateManager);
        // The receiver is applied and registered only when restrictions exist at startup.
        // Restrictions that first appear later are not picked up by this registration.
        if (restrictionsReceiver.hasRestrictions()) {
            restrictionsReceiver.applyRestrictions(true);
            registerReceiver(restrictionsReceiver, new IntentFilter(restrictionsReceiver.getAction()));
        }

        // Makes onIdTypeChanged receive the service's device-id type changes.
        StreamerService.setStatusListener(this);
        // Crashlytics failures are logged and ignored, so a missing Firebase setup does not stop
        // startup.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("unique_id", DeviceInfo.getUniqueId(StreamerApp.this));
        } catch (Exception e) {
            LOG.warn("Failed to set custom key for crashlytics - {}", e.getMessage());
        }

        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galsario.streamer.broadcast.ALL_FILE_SESSION_STOP");
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOG.warn("Application killed by memory low");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on devices the local receiver
        // stays registered for the life of the process.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(stopReceiver);
    }

    /**
     * Returns the same builder as getClientBuilder. Changes made through either method are shared.
     */
    @Override
    public FulongClient.Builder getDeviceInfo() {
        return fulongBuilder;
    }

    @Override
    public IdleMonitor getIdleMonitor() {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return null;
    }

    /**
     * A new adapter is created on each call.
     */
    @Override
    public KeyViewAdapter getKeyViewAdapter() {
        return new KeyHintViewFactory(this);
    }

    @Override
    public StreamerService.RemoteCallback getRemoteCallback() {
        return serviceAdapter;
    }

    @Override
    public FulongClient.Builder getClientBuilder() {
        return fulongBuilder;
    }

    @Override
    public Boolean isFeatureEnabled() {
        return null;
    }

    @Override
    public List<ActionReceiver> getActionReceivers() {
        return null;
    }

    @Override
    public PointerViewAdapter getPointerViewAdapter() {
        return new PulseViewAdapter(this);
    }

    @Override
    public SetupCallback getSetupCallback() {
        return voiceChat;
    }

    /**
     * Returns a single-element list with the username of the DEFAULT management-mode account, as
     * loaded from the settings provider.
     */
    @Override
    public List<String> getAccounts() {
        return Collections.singletonList(sessionHub.loadAccount(StreamerSettings.ManagementMode.DEFAULT).username);
    }

    /**
     * On Android 11 and later, overlay windows need a window context bound to the default display
     * with the application-overlay type. A new context is created on each call. Older versions use
     * the application itself.
     */
    @Override
    public Context getOverlayHost() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Overlay windows need a window context; the application context is not a UI context.
            Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            return createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        return this;
    }

    @Override
    public void unassociate() {
        LOG.debug("Service desk unassociated");
    }

    /**
     * Cancels the overlay notification if it is still showing, since it belongs to the closed
     * session.
     */
    @Override
    public void onDesktopSessionClosed() {
        // The overlay prompt belongs to the desktop session that asked for it
        if (overlayRequest != null) {
            overlayRequest.cancel();
            overlayRequest = null;
        }
    }

    /**
     * Builds a new lookup on each call. The server factory config comes from the product, platform
     * and formatted version, the client takes the region stored in settings, and results are
     * persisted in shared preferences.
     */
    @Override
    public GlobalLookup getGlobalLookup() {
        String pkgVersion = DeviceInfo.formatVersionLimited("3.7.4.16", 4, 3);
        List<String> staticRelays = new ArrayList<>();
        staticRelays.add("https://lookup.example/");
        ServerAddressFactory.Config factoryConfig = new ServerAddressFactory.Config.ConfigBuilder()
                .setInfraGenValue(50462720)
                .setEndpoint("univ")
                .setProductLine(fulongConfig.getProduct())
                .setVersion(pkgVersion)
                .setPlatform(fulongConfig.getPlatform())
                .setServers(staticRelays)
                .build();

        PortalLookupClient stdClient = new PortalLookupClient()
                .withClientVersion(pkgVersion)
                .withProductVersion("3.7.4.16")
                .withAppCode("st");
        stdClient.setRegion(settingsStore.getRegion());
        stdClient.withConfig(factoryConfig)
                .withConfigProvider(new LookupService.LookupProvider() {
                    @Override
                    public HttpConfig forAddress(String address) {
                        if (TextUtils.isEmpty(address)) return null;

                        // Rebuild the config for lookup service
                        boolean ignored = isCertIgnored(address);
                        HttpConfig config = httpService.getConfig();
                        if (config.isIgnoreCert() != ignored) {
                            LOG.info("reconfig httpService with ignoreCert:{}", ignored);
                            return config.newBuilder()
                                    .setIgnoreCert(ignored)
                                    .setTrustManager(HttpSecurity.getTrustManager())
                                    .build();
                        }
                        return null;
                    }

                    @Override
                    public HttpConfig forAddresses(List<String> addresses) {
                        if (addresses == null || addresses.isEmpty()) return null;

                        // Rebuild the config for lookup service
                        boolean ignored = false;
                        for (String addr : addresses) {
                            // The assignment keeps the result of the first ignored address and
                            // stops the loop there, so ignored is false only when none match.
                            if (ignored = isCertIgnored(addr)) {
                                break;
                            }
                        }
                        HttpConfig config = httpService.getConfig();
                        if (config.isIgnoreCert() != ignored) {
                            LOG.info("reconfig httpService with ignoreCert:{}", ignored);
                            return config.newBuilder()
                                    .setIgnoreCert(ignored)
                                    .setTrustManager(HttpSecurity.getTrustManager())
                                    .build();
                        }
                        return null;
                    }
                })
                .withHttpService(httpService)
                .withPersist(new SharedPrefsLookupStore(this));
        GlobalLookup globalLookup = new GlobalLookup();
        return globalLookup.setAgent(stdClient);
    }

    @Override
    public synchronized StreamerSettings getServiceSettings() {
        return sessionHub;
    }

    /**
     * Persists the device-info template string under a single key in the default shared
     * preferences. Writes go through apply(), so they are asynchronous.
     */
    public static class PreferenceStringStore implements PlaceholderTemplate.Persister {
        private final SharedPreferences prefs;
        private final Resources resources;

        public PreferenceStringStore(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            resources = context.getResources();
        }

        @Override
        public String load() {
            return prefs.getString(resources.getString(R.string.pref_deploy_persist_key), null);
        }

        @Override
        public void save(String code) {
            prefs.edit().putString(resources.getString(R.string.pref_deploy_persist_key), code).apply();
        }

        @Override
        public void clear() {
            prefs.edit().remove(resources.getString(R.string.pref_deploy_persist_key)).apply();
        }
    }

    /**
     * Persist deployed status (e.g. teaminfo, code) and configure (e.g. json document)
     *
     * preferences - store TeamInfo and user provided code
     * settings - store remote config
     */
    public static class DeployPersister implements DeployClient.DeployStorage {
        @NonNull
        private final DeployPreferences preferences;
        @NonNull
        private final StreamerPreferences settings;
        /**
         * May be null. Every callback site checks for null before invoking it.
         */
        private final DeployListener listener;

        public DeployPersister(Context context, DeployListener listener, StreamerPreferences settings, DeployPreferences preferences) {
            this.preferences = preferences;
            this.settings = settings;
            this.listener = listener;
        }

        @Override
        public void saveTeamInfo(DeployClient deployer, DeployClient.TeamInfo info) {
            LOG.info("Persist Team id:{} name:<{}> owner:<{}> code:<{}>", info.id, info.name, info.owner, info.code);
            preferences.setTeamOwner(info.owner);
            preferences.setTeamName(info.name);
            preferences.setTeamId(info.id);
            preferences.setTeamCode(info.code);
        }

        /**
         * The D-code and verify code are always overwritten. On-premise addresses are written only
         * when addrApi is present, so a cloud deploy leaves earlier on-premise values in place.
         */
        @Override
        public void saveDeployInfo(DeployClient deployer, DeployClient.CodeInfo code) {
            LOG.info("Persist D-Code <{}>", code.code);
            // Save DCode and verification code
            preferences.setCode(code.code);
            preferences.setVerifyCode(code.verifyCode);

            // Overwrite OnPremise pref settings
            if (code.addrApi != null) {
                LOG.info("Persist OnPremise api:<{}> relay:<{}> ignoreCert:<{}>", code.addrApi, code.addrRelay, code.certIgnore);
                settings.setOnPremiseAddress(code.addrApi);
                settings.setOnPremiseRelay(code.addrRelay);
                settings.setVerifyHostnameDisabled(code.certIgnore);
            }

            // Push notification for Portal sync
            settings.setPushNotification(code.pushNotification);
        }

        /**
         * Always returns an object, with fields as stored. After clear(), those fields are
         * whatever the cleared preferences return.
         */
        @Override
        public DeployClient.TeamInfo loadTeamInfo() {
            DeployClient.TeamInfo info = new DeployClient.TeamInfo();
            info.id = preferences.getTeamId();
            info.code = preferences.getTeamCode();
            info.name = preferences.getTeamName();
            info.owner = preferences.getTeamOwner();
            return info;
        }

        /**
         * The order matters. onClear runs after the deploy preferences are wiped, so the name is
         * recomputed without deploy data. onCleared runs last, after the custom id is nulled, so
         * the UUID it rebuilds is not pinned to the old one.
         */
        @Override
        public void clear() {
            preferences.clear();
            if (listener != null) listener.onClear();
            // Reset remote configured settings
            settings.applyDeployJson(null);

            // Reset persisted UUID
            settings.setCustomId(null);

            // Clear deploy notification status
            settings.setPushNotification(0);
            if (listener != null) listener.onCleared();
        }

        /**
         * Returns null when the builder rejects the stored values with IllegalArgumentException,
         * for example after a partial write. On-premise fields are added only when an API address
         * is stored.
         */
        @Override
        public DeployClient.CodeInfo loadDeployInfo() {
            DeployClient.CodeInfo.CodeInfoBuilder builder = new DeployClient.CodeInfo.CodeInfoBuilder()
                    .setCode(preferences.getCode())
                    .setVerifyCode(preferences.getVerifyCode())
                    .setPushNotification(settings.getPushNotification());

            // OnPremise setting
            String api = settings.getOnPremiseAddress();
            if (api != null) {
                builder.setAddrApi(api)
                        .setCertIgnore(settings.isVerifyHostnameDisabled())
                        .setAddrRelay(settings.getOnPremiseRelay());
            }
            try {
                return builder.build();
            } catch (IllegalArgumentException e) {
                LOG.warn("Failed to parse deploy config from persister, exception:{}", e.getMessage());
            }
            return null;
        }

        /**
         * The raw JSON is stored first, even when empty. Each setting is then parsed separately. A
         * non-numeric value for auto launch, tray icon, direct connection, permission or idle
         * timeout is logged, and only that setting is skipped.
         */
        @Override
        public void saveCode(DeployClient deployer, String json) {
            preferences.setDeployJson(json);
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                FulongDeployJson deploy = gson.fromJson(json, FulongDeployJson.class);

                FulongDeployJson.FulongDeploySettingNode n = deploy.getDeploymentSettings().getDevName();
                // Check OS sync state
                if (n != null) {
                    String flag = n.getOsSync();
                    if (!TextUtils.isEmpty(flag)) {
                        // Enabled means the flag equals the ordinal of SETTING_ENUM.ENABLED. Any
                        // other number turns OS sync off. An empty flag leaves OS sync as it was.
                        // This parse and the software-UUID parse below are outside a try, so a
                        // non-numeric value there propagates out of saveCode.
                        boolean enabled = Integer.parseInt(flag) == FulongDeployJson.FulongDeploySettingNode.SETTING_ENUM.ENABLED.ordinal();
                        settings.setOsSync(enabled);
                    }
                }
                // Called even when the node is null, so the device name is re-evaluated on every
                // saved deploy JSON.
                if (listener != null) listener.onDeviceName(n);

                FulongDeployJson.FulongDeploySettingNode node = deploy.getDeploymentSettings().getAutoLaunch();
                if (node != null) {
                    try {
                        boolean enabled = Integer.parseInt(node.getSetting()) == FulongDeployJson.FulongDeploySettingNode.SETTING_ENUM.ENABLED.ordinal();
                        settings.setAutoLaunch(enabled);
                    } catch (NumberFormatException e) {
                        LOG.warn("Failed to parse default auto launch - {}", e.getMessage());
                    }
                }

                node = deploy.getDeploymentSettings().getHideTrayIcon();
                if (node != null) {
                    try {
                        int flags = Integer.parseInt(node.getSetting());
                        settings.setHideTrayIcon(flags);
                    } catch (NumberFormatException e) {
                        LOG.warn("Failed to parse default hide tray icon - {}", e.getMessage());
                    }
                }

                node = deploy.getDeploymentSettings().getDirectConnection();
                if (node != null) {
                    try {
                        // Compared against PolicyToggle rather than SETTING_ENUM, unlike auto
                        // launch above.
                        boolean enabled = Integer.parseInt(node.getSetting()) == PolicyEntry.PolicyToggle.ENABLED.ordinal();
                        settings.setLocalDeployEnabled(enabled);
                    } catch (NumberFormatException e) {
                        LOG.warn("Failed to parse default direct connection - {}", e.getMessage());
                    }
                }

                node = deploy.getDeploymentSettings().getConnPerm();
                if (node != null) {
                    try {
                        int perm = Integer.parseInt(node.getSetting());
                        settings.setRequestPermission(perm);
                    } catch (NumberFormatException e) {
                        LOG.warn("Failed to parse default auth permission - {}", e.getMessage());
                    }
                }

                node = deploy.getDeploymentSettings().getIdleSessionTimeout();
                if (node != null) {
                    try {
                        long timeout = Long.parseLong(node.getSetting());
                        settings.setIdleSessionTimeout(timeout);
                    } catch (NumberFormatException e) {
                        LOG.warn("Failed to parse default session idle timeout - {}", e.getMessage());
                    }
                }

                // When enabled, a new random UUID is generated on each saveCode call that carries
                // this setting.
                node = deploy.getDeploymentSettings().getSwGenUuid();
                if ((node != null) && (Integer.parseInt(node.getSetting()) == FulongDeployJson.FulongDeploySettingNode.SETTING_ENUM.ENABLED.ordinal())) {
                    if (listener != null) listener.onGenerateUuid();
                }

                // The whole document is applied last, after the individual fields above have been
                // written.
                settings.applyDeployJson(deploy);
            }
        }

        @Override
        public String loadCode() {
            return preferences.getDeployJson();
        }

        /**
         * Parses the stored JSON on each call. Returns null when nothing is stored.
         */
        @VisibleForTesting
        public FulongDeployJson getDeployJson() {
            String json = loadCode();
            if (TextUtils.isEmpty(json)) { return null; }
            Gson gson = new Gson();
            return gson.fromJson(json, FulongDeployJson.class);
        }

        @VisibleForTesting
        public FulongDeployJson.FulongDeploySettingsJson getDeploySettings() {
            FulongDeployJson json = getDeployJson();
            return (json != null) ? json.getDeploymentSettings() : null;
        }

        /**
         * Callbacks from the persister to the application: onClear and onCleared bracket clear(),
         * onGenerateUuid comes from the software-UUID setting, and onDeviceName receives the name
         * node from saveCode.
         */
        public interface DeployListener {
            void onClear();

            void onCleared();

            void onGenerateUuid();

            void onDeviceName(FulongDeployJson.FulongDeploySettingNode setting);
        }
    }

    /**
     * Custom device name persister implementation
     */
    public static class ManualNameStore implements ManualNameSetting.NamePersister {
        /**
         * Reads and writes the user's manual device name in the default shared preferences. The
         * constructor also migrates an older deploy-name key once.
         */
        private final SharedPreferences prefs;
        private final Resources resources;
        @NonNull
        private final DeployPreferences settings;

        public ManualNameStore(Context context, DeployPreferences settings) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            resources = context.getResources();
            this.settings = settings;

            // One time migration
            if (prefs.contains(resources.getString(R.string.pref_deploy_dev_name))) {
                // The copy happens when the old deploy name exists and the migrate marker is
                // absent or not negative. The marker is set to -1 at the end of the constructor,
                // so later constructions skip the copy.
                if (!prefs.contains(resources.getString(R.string.pref_deploy_migrate))
                        || prefs.getInt(resources.getString(R.string.pref_deploy_migrate), -1) > -1) {
                    String name = prefs.getString(resources.getString(R.string.pref_deploy_dev_name), null);
                    if (!TextUtils.isEmpty(name)) {
                        prefs.edit().putString(resources.getString(R.string.pref_local_dev_name), name).apply();
                    }
                }
            } else if (!TextUtils.isEmpty(settings.getCode())) {
                // One time initialization
                DeviceModelProvider model = new DeviceModelProvider();
                // With no old name but a D-code present, both keys are seeded with the device
                // model name, so the Manual provider starts with a value.
                prefs.edit().putString(resources.getString(R.string.pref_deploy_dev_name), model.get()).apply();
                prefs.edit().putString(resources.getString(R.string.pref_local_dev_name), model.get()).apply();
            }
            prefs.edit().putInt(resources.getString(R.string.pref_deploy_migrate), -1).apply();
        }

        @Override
        public void save(String value) {
            prefs.edit().putString(resources.getString(R.string.pref_local_dev_name), value).apply();
        }

        @Override
        public String load() {
            return prefs.getString(resources.getString(R.string.pref_local_dev_name), null);
        }

        @Override
        public void clear() {
            prefs.edit().remove(resources.getString(R.string.pref_local_dev_name)).apply();
        }
    }

    /**
     * After a runtime prompt returns, refreshes the matching registered Permission so its
     * observers see the new grant state.
     */
    private class StreamerPermission extends PermissionRequest {
        public StreamerPermission(@NonNull Context context, @NonNull String permission) {
            super(context, permission);
        }

        @Override
        protected void notifyListener(boolean success) {
            super.notifyListener(success);
            LOG.trace("permission:<{}> success:{}", getPermission(), success);
            Permission perm = StreamerApp.this.getPermissions()
                    .find(getPermission());
            if (perm != null) {
                perm.refreshGranted();
            }
        }
    }

    /**
     * Adapts ConfigStore calls onto the preference stores, using the names as they stand.
     * setServerUrl applies preference-policy JSON, and getRetryCount returns the max-fps value
     * cached by that call, or null before it.
     */
    class PrefPolicySettings implements ConfigStore {

        private Integer maxFps;
        private final DeployPreferences preferences;
        private final StreamerPreferences settings;

        public PrefPolicySettings(Context context, StreamerPreferences settings, DeployPreferences preferences) {
            this.preferences = preferences;
            this.settings = settings;
        }

        @Override
        public Integer getRetryCount() {
            return maxFps;
        }

        @Override
        public void setToken(String code) {
            settings.setDeployTeamCode(code);
        }

        @Override
        public String getToken() {
            return settings.getTeamCode();
        }

        @Override
        public void clear() {
            settings.clearTeamSettings();
        }

        @Override
        public String getDeviceId() {
            return settings.getSecurityCodeValue();
        }

        @Override
        public String getServerUrl() {
            return settings.getDeployAuthCode();
        }

        public String getAppliedPolicy() {
            return settings.getAppliedPrefPolicy();
        }

        @Override
        public void setServerUrl(String json) {

            // Re-applies the stored deploy JSON first, so each policy is laid over the deploy
            // baseline rather than over the previous policy.
            settings.applyDeployJson(new Gson().fromJson(preferences.getDeployJson(), FulongDeployJson.class));

            if (!TextUtils.isEmpty(json)) {
                Gson g = new Gson();
                FulongPrefPolicyJson prefPolicyJson = g.fromJson(json, FulongPrefPolicyJson.class);
                // A JSON literal null parses to null, and the method returns before storing
                // anything.
                if (prefPolicyJson == null) {
                    return;
                }
                // The policy fields are skipped only while access is enabled and an EMM policy is
                // applied. In that state the EMM settings take precedence. Parse errors in these
                // fields, except the OS-sync flag, propagate to the caller.
                FulongPrefPolicyJson.FulongPrefPolicySettingsJson prefPolicySettingsJson = prefPolicyJson.getPrefPolicySettings();
                // Skip settings if they are already configured by EMM policy
                if ((!settings.isAccessEnabled() || !settings.isEmmPolicyApplied()) && prefPolicySettingsJson != null) {

                    FulongPrefPolicyJson.FulongPrefPolicySettingNode node = prefPolicySettingsJson.getDirectConnection();
                    if (node != null) {
                        boolean enabled = Integer.parseInt(node.getSetting()) == PolicyEntry.PolicyToggle.ENABLED.ordinal();
                        settings.setLocalDeployEnabled(enabled);
                    }

                    node = prefPolicySettingsJson.getIdleSessionTimeout();
                    if (node != null) {
                        long timeout = Long.parseLong(node.getSetting());
                        settings.setIdleSessionTimeout(timeout);
                    }

                    node = prefPolicySettingsJson.getConnPerm();
                    if (node != null) {
                        int perm = Integer.parseInt(node.getSetting());
                        settings.setRequestPermission(perm);
                    }

                    node = prefPolicySettingsJson.getMaxFps();
                    // Reset to null when the policy has no max-fps node, so an old value does not
                    // carry over within this instance.
                    maxFps = node != null ? Integer.parseInt(node.getSetting()) : null;

                    node = prefPolicySettingsJson.getDevName();
                    if (node != null) {
                        String flag = node.getOsSync();
                        if (!TextUtils.isEmpty(flag)) {
                            try {
                                // OS sync is turned on when the flag equals ENABLED. Otherwise it
                                // is turned off only in read-only mode. Any other mode leaves OS
                                // sync unchanged.
                                if (Integer.parseInt(flag) == PolicyEntry.PolicyToggle.ENABLED.ordinal()) {
                                    settings.setOsSync(true);
                                } else {
                                    Integer mode = node.getModeValue();
                                    if (mode != null) {
                                        if (mode == PolicyEntry.PolicyAccess.RO.ordinal()) {
                                            // Before OS sync is turned off, the current synced
                                            // name is copied into the Manual provider, so the
                                            // visible name does not change.
                                            if (settings.isOsSync()) {
                                                ((ManualNameSetting) settingGroups.getProvider("Manual"))
                                                        .setName(settings.getDeviceNameOrDefault());
                                            }
                                            settings.setOsSync(false);
                                        }
                                    }
                                }
                            } catch (NumberFormatException e) {
                                LOG.warn("Failed to parse OS sync - {}", e.getMessage());
                            }
                        }
                    }

                    // The three editable name providers follow the OS-sync flag. All of them are
                    // disabled while the name comes from the OS.
                    ValueProvider provider = settingGroups.getProvider("Template");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    provider = settingGroups.getProvider("DeploySetting");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    provider = settingGroups.getProvider("Manual");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    // While OS sync is on, the recomputed chain name replaces the stored name
                    // whenever the two differ.
                    if (settings.isOsSync()) {
                        String uuid = settings.getDeviceNameOrDefault();
                        String newName = settingGroups.get();
                        if (!TextUtils.equals(uuid, newName)) {
                            LOG.debug("Update device name <{}>", newName);
                            forceDefaultDeviceName(newName);
                        }
                    }

                    // store prefPolicyJson to remember to what DCode it belongs.
                    settings.setAppliedPrefPolicy(json);
                }
                // Stored for every non-empty JSON that parses to an object, even when the EMM
                // check skipped the policy fields.
                settings.setSecurityCode(json);
            }
        }

        @Override
        public void setDeviceId(String code) {
            settings.setTeamName(code);
        }

    }

    /**
     * Same flow as PrefPolicySettings, but for EMM policy JSON. Here the policy's own enabled flag
     * decides whether any field is applied, and the accessors map the interface onto the stored
     * EMM preferences.
     */
    class EmmPolicySettings implements StreamerSettingsStore {
        private Integer maxFps;
        @NonNull
        private final DeployPreferences preferences;
        @NonNull
        private final StreamerPreferences settings;

        public EmmPolicySettings(Context context, StreamerPreferences settings, DeployPreferences preferences) {
            this.preferences = preferences;
            this.settings = settings;
        }

        @Override
        public Integer getFrameRate() {
            return maxFps;
        }

        @Override
        public void setAccessCode(String code) {
            settings.setDeviceAlias(code);
        }

        @Override
        public String getAccessCode() {
            return settings.getDeviceAlias();
        }

        @Override
        public void clear() {
            settings.clearDeviceSettings();
        }

        /**
         * isScreenDimDisabled reads the EMM-applied flag and setTouchEmulation writes it.
         * PrefPolicySettings checks the same flag before applying preference policy.
         */
        @Override
        public boolean isScreenDimDisabled() {
            return settings.isEmmPolicyApplied();
        }

        @Override
        public void setAudioSource(String value) {
            settings.setSecondaryName(value);
        }

        @Override
        public void setTouchEmulation(boolean enabled) {
            settings.setEmmPolicyApplied(enabled);
        }

        /**
         * isWatchPhoneState and setHideTrayIcon read and write the access-enabled flag, which
         * setRegion also sets from the policy.
         */
        @Override
        public boolean isWatchPhoneState() {
            return settings.isAccessEnabled();
        }

        @Override
        public void setHideTrayIcon(boolean enabled) {
            settings.setAccessEnabled(enabled);
        }

        @Override
        public String getResolution() {
            return settings.getSecondaryName();
        }

        @Override
        public String getRegion() {
            return settings.getIdentityToken();
        }

        @Override
        public void setRegion(String json) {
            // Re-applies the stored deploy JSON first, matching setServerUrl, so each EMM policy
            // starts from the deploy baseline.
            settings.applyDeployJson(new Gson().fromJson(preferences.getDeployJson(), FulongDeployJson.class));

            if (!TextUtils.isEmpty(json)) {
                Gson g = new Gson();
                FulongEMMStreamerPolicyJson emmPolicyJson = g.fromJson(json, FulongEMMStreamerPolicyJson.class);
                if (emmPolicyJson == null) {
                    return;
                }
                FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingsJson emmPolicySettingsJson = emmPolicyJson.getEMMStreamerPrefPolicySettings();
                // A policy without a settings object counts as disabled, which turns the
                // access-enabled flag off.
                boolean isEnable = false;
                if (emmPolicySettingsJson != null) {
                    isEnable = emmPolicySettingsJson.isEnabled();
                }
                settings.setAccessEnabled(isEnable);
                // The flag is stored from the policy just above and then read back. Fields are
                // applied only when both the stored flag and the policy say enabled.
                if (settings.isAccessEnabled() && isEnable) {
                    FulongEMMStreamerPolicyJson.FulongEMMStreamerPolicySettingNode node = emmPolicySettingsJson.getDirectConnection();
                    if (node != null) {
                        boolean enabled = Integer.parseInt(node.getSetting()) == PolicyEntry.PolicyToggle.ENABLED.ordinal();
                        settings.setLocalDeployEnabled(enabled);
                    }

                    node = emmPolicySettingsJson.getIdleSessionTimeout();
                    if (node != null) {
                        long timeout = Long.parseLong(node.getSetting());
                        settings.setIdleSessionTimeout(timeout);
                    }

                    node = emmPolicySettingsJson.getConnPerm();
                    if (node != null) {
                        int perm = Integer.parseInt(node.getSetting());
                        settings.setRequestPermission(perm);
                    }

                    node = emmPolicySettingsJson.getMaxFps();
                    // Reset to null when the policy has no max-fps node.
                    maxFps = node != null ? Integer.parseInt(node.getSetting()) : null;

                    node = emmPolicySettingsJson.getDevName();
                    if (node != null) {
                        String flag = node.getOsSync();
                        if (!TextUtils.isEmpty(flag)) {
                            try {
                                if (Integer.parseInt(flag) == PolicyEntry.PolicyToggle.ENABLED.ordinal()) {
                                    settings.setOsSync(true);
                                } else {
                                    Integer mode = node.getModeValue();
                                    if (mode != null) {
                                        // Same OS-sync rules as PrefPolicySettings: ENABLED turns
                                        // it on, read-only mode copies the current name into
                                        // Manual and turns it off, and other modes leave it
                                        // unchanged.
                                        if (mode == PolicyEntry.PolicyAccess.RO.ordinal()) {
                                            if (settings.isOsSync()) {
                                                ((ManualNameSetting) settingGroups.getProvider("Manual"))
                                                        .setName(settings.getDeviceNameOrDefault());
                                            }
                                            settings.setOsSync(false);
                                        }
                                    }
                                }
                            } catch (NumberFormatException e) {
                                LOG.warn("Failed to parse OS sync - {}", e.getMessage());
                            }
                        }
                    }

                    // The editable name providers are disabled while OS sync is on, as in
                    // PrefPolicySettings.
                    ValueProvider provider = settingGroups.getProvider("Template");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    provider = settingGroups.getProvider("DeploySetting");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    provider = settingGroups.getProvider("Manual");
                    if (provider != null) {
                        provider.setEnabled(!settings.isOsSync());
                    }
                    if (settings.isOsSync()) {
                        String uuid = settings.getDeviceNameOrDefault();
                        String newName = settingGroups.get();
                        if (!TextUtils.equals(uuid, newName)) {
                            LOG.debug("Update device name <{}>", newName);
                            forceDefaultDeviceName(newName);
                        }
                    }
                    // Recorded only when the policy was enabled and its fields were applied.
                    settings.setAppliedEmmPolicy(json);

                }
                // Stored for every non-empty JSON that parses to an object, whether or not the
                // policy was enabled.
                settings.setIdentityToken(json);
            }
        }

    }
}
