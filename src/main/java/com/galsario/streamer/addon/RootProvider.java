package com.galsario.streamer.addon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galsario.streamer.device.FileStore;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to the root add-on, the app of the given package (a setting), through the bind action
 * "com.galsario.streamer.addon.root.BIND". Its binder is a shell host (IRootShell): the provider
 * is ready while it is bound and serves it as the shell device.
 */
public class RootProvider extends BoundServiceProvider {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private static final String BIND_ACTION = "com.galsario.streamer.addon.root.BIND";
    private static final String CAP_SHELL = "com.galsario.cap.shell";

    private final AddonProvider.ProviderInfo settings;
    private volatile IBinder shellBinder;

    public RootProvider(Context context, Handler handler, String packageName) {
        super(context, handler);
        settings = new AddonProvider.ProviderInfo.Builder()
                .setKind(AddonType.ROOT)
                .setPossible(true)
                .setPublish(true)
                .setName(packageName)
                .build();
    }

    @NonNull
    @Override
    protected Intent[] getServiceIntents() {
        final Intent intent = new Intent(BIND_ACTION);
        if (!TextUtils.isEmpty(settings.packageName)) {
            intent.setPackage(settings.packageName);
        }
        return resolveTrustedIntents(intent);
    }

    @Override
    protected boolean isBinderUsable(@NonNull IBinder binder) {
        try {
            if (RootShell.DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                shellBinder = binder;
                return true;
            }
        } catch (RemoteException e) {
            logger.warn("Failed to get root addon interface - {}", e.getMessage());
        }
        return false;
    }

    @Override
    protected void clearConnection() {
        shellBinder = null;
    }

    @Override
    public AddonProvider.ProviderInfo getInfo() {
        return settings;
    }

    @Override
    public String getName() {
        return "Root";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(settings);
        final Intent[] intents = getServiceIntents();
        status.targetPackage = intents.length == 0 ? null : intents[0].getComponent().getPackageName();
        if (shellBinder == null) {
            status.setUnavailable();
        } else {
            status.setReady(true);
            status.capabilities.add(CAP_SHELL);
        }
        return status;
    }

    @Override
    protected FileStore createShell() {
        final IBinder binder = shellBinder;
        return binder != null ? new RootShell(binder) : null;
    }

    /**
     * Client side of the add-on's shell: open starts a shell and names it, the output is read
     * from a descriptor, input is written as bytes and close ends the shell.
     */
    static class RootShell implements FileStore {
        static final String DESCRIPTOR = "com.galsario.streamer.addon.root.IRootShell";
        private static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_getOutput = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_write = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 3;

        private final IBinder remote;

        RootShell(IBinder remote) {
            this.remote = remote;
        }

        /** Makes the call; the reply is positioned after its exception header, or null on failure. */
        private Parcel transact(int code, String shellId, byte[] bytes) {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (code != TRANSACTION_open) {
                    data.writeString(shellId);
                }
                if (code == TRANSACTION_write) {
                    data.writeByteArray(bytes);
                }
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                logger.warn("Root shell call {} failed - {}", code, e.getMessage());
                reply.recycle();
                return null;
            } finally {
                data.recycle();
            }
        }

        /** The shell has no file store; nothing is saved. */
        @Override
        public String saveFile(File from, Bundle fileInfo) {
            return null;
        }

        @Override
        public void deleteFile(String shellId) {
            final Parcel reply = transact(TRANSACTION_close, shellId, null);
            if (reply != null) {
                reply.recycle();
            }
        }

        @Override
        public void writeBytes(String shellId, byte[] data) {
            final Parcel reply = transact(TRANSACTION_write, shellId, data);
            if (reply != null) {
                reply.recycle();
            }
        }

        @Override
        public String getRootDir() {
            final Parcel reply = transact(TRANSACTION_open, null, null);
            if (reply == null) {
                return null;
            }
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ParcelFileDescriptor openDescriptor(String shellId) {
            final Parcel reply = transact(TRANSACTION_getOutput, shellId, null);
            if (reply == null) {
                return null;
            }
            try {
                return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }
    }
}
