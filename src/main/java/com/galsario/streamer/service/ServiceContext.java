/*
 * Service-wide dependency hub that gives session, setup, permission, settings, update and overlay
 * code the shared objects they need. It also exposes lifecycle calls such as shutdown, close and
 * unassociate. Getters marked Nullable may return null, so callers must check them before use.
 */
package com.galsario.streamer.service;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongContext;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.overlay.KeyViewAdapter;
import com.galsario.streamer.overlay.PointerViewAdapter;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.GlobalLookup;
import com.galsario.streamer.portal.LoginControllerBuilder;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.streamer.update.UpdateManager;
import com.galsario.utils.permission.PermissionRegistry;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public interface ServiceContext {

    /**
     * Kinds of permission that requestPermission can ask for, each passed together with a Bundle.
     */
    enum PermissionType {
        PERM_AUTH,
        PERM_MEDIA_PROJECTION,
        PERM_SYSTEM_OVERLAY,
        PERM_ACCESSIBILITY_SERVICE,
        PERM_EXTERNAL_STORAGE,
        PERM_SUPPORT_SESSION
    }

    @Nullable
    GlobalLookup getGlobalLookup();

    ServiceListener getServiceListener();

    void shutdown();

    @Nullable
    KeyViewAdapter getKeyViewAdapter();

    ProviderChain getSettings();

    /**
     * May return null rather than an empty list, so iterate only after a null check.
     */
    @Nullable
    List<ActionReceiver> getActionReceivers();

    /**
     * May be null, so code writing temporary files must check before use.
     */
    @Nullable
    File getTempDir();

    /**
     * Returns whether the given certificate chain is accepted for the token; the decision lies
     * with the implementation.
     */
    boolean verifyCertificate(String token, X509Certificate[] chain);


    /**
     * Null is possible here too, not only an empty list.
     */
    @Nullable
    List<AddonProvider> getAddons();

    void close();

    LoginControllerBuilder getLoginController();

    TrustStoreManager getTrustStore();

    /** The device identity the app's Fulong clients are built with (UUID, name). */
    FulongClient.Builder getDeviceInfo();

    /** The same store as {@link #getTrustStore}. */
    TrustStoreManager getCertStore();

    DeployClient getDeployClient();

    @Nullable
    PointerViewAdapter getPointerViewAdapter();

    UpdateManager getUpdateManager();


    PermissionRegistry getPermissions();

    File getDataFile();

    ConfigStore getConfigStore();

    void requestPermission(PermissionType permissionType, Bundle bundle);

    StreamerService.RemoteCallback getRemoteCallback();


    IdleMonitor getIdleMonitor();

    FulongContext.FulongClientBuilder getClientBuilder();

    StreamerSettings getServiceSettings();

    int getLaunchMode();

    Map<String, String> getEnvironment();

    SessionCallback getSessionManager();

    Context getContext();

    StreamerSettingsStore getSettingsStore();

    /**
     * A boxed Boolean rather than boolean, so unboxing it in a condition throws
     * NullPointerException if an implementation returns null.
     */
    Boolean isFeatureEnabled();

    SetupCallback getSetupCallback();

    /** This device's own accounts, the signed-in one first (chat transcripts and CMPT sessions name it). */
    List<String> getAccounts();

    /** One product/app type code (13 = the special product that runs without overlay or voice unmute). */
    int getDeviceType();

    /** Identity store whose device alias sessions show. */
    StreamerPreferences getSessionSettings();

    /** Context the overlay views are added to (the UI context). */
    Context getOverlayHost();

    void unassociate();

    void onDesktopSessionClosed();

    void clearPendingPermissions();
}
