/*
 * Creates the retrying login controller and tells it how to open each login session. Setters store
 * configuration on the builder. create wires a RetryingLoginController to the stored looper and
 * retry listener, and installs a session factory that picks a session class by account auth type.
 * The session factory reads the builder's fields each time a session is created, not when create
 * runs, so later setter calls affect later sessions.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.os.Looper;

import com.galsario.fulong.Capability;
import com.galsario.fulong.FulongContext;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.security.TrustStoreManager;

import provider.Provider;

public class LoginControllerBuilder implements PortalClient.PortalClientFactory {
    private boolean enabled = true;
    private boolean debugEnabled = false;

    private FulongContext.FulongClientBuilder capsBuilder;
    private Capability caps;
    private Looper looper;
    private String settings;
    /**
     * Default 2; passed only to SOS sessions.
     */
    private int type = 2;
    private Provider<GlobalLookup> provider;
    private TrustStoreManager store;
    private String deployCode;
    private RetryingLoginController.RetryListener listener;

    @Override
    public PortalClient create(Context context, PortalListener client) {
        final RetryingLoginController controller = new RetryingLoginController(context, looper, client);
        controller.setListener(listener);
        controller.setSessionFactory(new RetryingLoginController.SessionFactory() {
            @Override
            public PortalLoginBase create(AccountInfo.AuthType type) {
                final PortalLoginBase session;
                switch (type) {
                    case CSRS -> session = new CsrsPortalLogin(context, controller).setTeamSettings(settings);
                    // LoginControllerBuilder.this.type is needed because the parameter named type,
                    // the auth type, shadows the int field.
                    case SOS -> session = new SosPortalLogin(context, controller, LoginControllerBuilder.this.type).setTeamCode(deployCode);
                    default -> session = new PortalLoginBase(context, controller);
                }

                // capsBuilder must be set before the first login, or this throws
                // NullPointerException; enabled feeds auto device registration and debugEnabled
                // feeds auto token registration.
                session.setFulongSession(capsBuilder.build());
                session.setAutoRegDevice(enabled);
                session.setAutoRegToken(debugEnabled);
                session.setCapability(caps);
                // The region lookup is optional, and provider.get() is called once per session.
                if (provider != null) {
                    session.setRegionLookup(provider.get());
                }
                session.setSecurityStore(store);
                return session;
            }
        });
        return controller;
    }

    public TrustStoreManager getStore() {
        return store;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    public LoginControllerBuilder setCapsBuilder(FulongContext.FulongClientBuilder builder) {
        this.capsBuilder = builder;
        return this;
    }

    public LoginControllerBuilder setCaps(Capability caps) {
        this.caps = caps;
        return this;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public LoginControllerBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public LoginControllerBuilder setProvider(Provider<GlobalLookup> provider) {
        this.provider = provider;
        return this;
    }

    public LoginControllerBuilder setStore(TrustStoreManager store) {
        this.store = store;
        return this;
    }

    public LoginControllerBuilder setLooper(Looper looper) {
        this.looper = looper;
        return this;
    }

    public void setDeployCode(String deployCode) {
        this.deployCode = deployCode;
    }

    public void setListener(RetryingLoginController.RetryListener listener) {
        this.listener = listener;
    }
}
