package com.galsario.streamer.addon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.galsario.utils.permission.PackageSignatureVerifier;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider backed by a service of another app (an add-on). start() binds the first of
 * {@link #getServiceIntents()} that the system accepts; connection changes are handled on the
 * provider's handler and reported as a change of the provider.
 */
public abstract class BoundServiceProvider extends AddonProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final Handler handler;
    private ServiceConnection connection;

    protected BoundServiceProvider(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    protected Context getContext() {
        return context;
    }

    /** Explicit intents of the add-on services to bind, best first. */
    @NonNull
    protected abstract Intent[] getServiceIntents();

    /** Takes the add-on's binder; false rejects it and the service is unbound. */
    protected abstract boolean isBinderUsable(@NonNull IBinder binder);

    /** Drops whatever was taken from the binder. */
    protected abstract void clearConnection();

    @Override
    public void start() {
        if (connection != null) {
            return;
        }
        for (Intent intent : getServiceIntents()) {
            final ServiceConnection candidate = new AddonConnection();
            try {
                if (context.bindService(intent, candidate, Context.BIND_AUTO_CREATE)) {
                    logger.debug("{} bound to {}", getName(), intent.getComponent());
                    connection = candidate;
                    return;
                }
                context.unbindService(candidate);
            } catch (SecurityException | IllegalArgumentException e) {
                logger.warn("{} unable to bind {} - {}", getName(), intent.getComponent(), e.getMessage());
            }
        }
        logger.debug("{} has no add-on service to bind", getName());
    }

    @Override
    public void stop() {
        if (connection == null) {
            return;
        }
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            logger.warn("{} unbind failed - {}", getName(), e.getMessage());
        }
        connection = null;
        clearConnection();
        notifyListener(this);
    }

    /**
     * Resolves the services that answer the intent and keeps those whose app is signed by a
     * signer of this app. Each result names its component explicitly.
     */
    @NonNull
    protected Intent[] resolveTrustedIntents(Intent intent) {
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        final List<Intent> trusted = new ArrayList<>();
        if (services == null || services.isEmpty()) {
            return new Intent[0];
        }

        final PackageSignatureVerifier verifier;
        try {
            verifier = new PackageSignatureVerifier.TrustBuilder(context)
                    .addPackageSigners(context.getPackageName())
                    .build();
        } catch (CertificateException e) {
            logger.error("Unable to load trusted signers - {}", e.getMessage());
            return new Intent[0];
        }

        for (ResolveInfo resolveInfo : services) {
            final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null) {
                continue;
            }
            try {
                verifier.trustPackage(serviceInfo.packageName);
            } catch (SecurityException e) {
                logger.warn("Skip untrusted add-on {} - {}", serviceInfo.packageName, e.getMessage());
                continue;
            }
            trusted.add(new Intent(intent)
                    .setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name)));
        }
        return trusted.toArray(new Intent[0]);
    }

    private class AddonConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            handler.post(() -> {
                if (connection != AddonConnection.this) {
                    return;
                }
                if (isBinderUsable(service)) {
                    logger.info("{} connected to {}", getName(), name);
                } else {
                    logger.warn("{} rejected {}", getName(), name);
                    context.unbindService(AddonConnection.this);
                    connection = null;
                    clearConnection();
                }
                notifyListener(BoundServiceProvider.this);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.post(() -> {
                if (connection != AddonConnection.this) {
                    return;
                }
                logger.info("{} disconnected from {}", getName(), name);
                clearConnection();
                notifyListener(BoundServiceProvider.this);
            });
        }
    }
}
