package com.galsario.streamer.addon.zebra;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.readParcelable;
import static com.galsario.streamer.addon.AidlParcels.request;
import static com.galsario.streamer.addon.AidlParcels.writeParcelable;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of the Zebra add-on's bound service (action com.galsario.streamer.zebra.BIND):
 * its version and state callbacks, the services it hands out (screen as getInputManager,
 * system, files, device identity as getInstallManager), its set-up screen and its
 * "com.galsario.cap.*" capabilities.
 */
public interface ZebraAddon extends IInterface {
    String getVersion() throws RemoteException;

    void registerCallback(AddonCallback callback) throws RemoteException;

    void unregisterCallback(AddonCallback callback) throws RemoteException;

    ZebraVideoSource getInputManager() throws RemoteException;

    SystemManager getSystemManager() throws RemoteException;

    RemoteFile getFileManager() throws RemoteException;

    Intent getLaunchIntent() throws RemoteException;

    List<String> listCapabilities() throws RemoteException;

    SystemInfo getInstallManager() throws RemoteException;

    abstract class Stub extends Binder implements ZebraAddon {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.IZebraAddon";
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_getInputManager = 4;
        static final int TRANSACTION_getSystemManager = 5;
        static final int TRANSACTION_getFileManager = 6;
        static final int TRANSACTION_getLaunchIntent = 7;
        static final int TRANSACTION_listCapabilities = 8;
        static final int TRANSACTION_getInstallManager = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ZebraAddon asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ZebraAddon ? (ZebraAddon) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static IBinder binderOf(IInterface service) {
            return service != null ? service.asBinder() : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getVersion || code > TRANSACTION_getInstallManager) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getVersion: {
                    final String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    break;
                }
                case TRANSACTION_registerCallback:
                    registerCallback(AddonCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(AddonCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getInputManager: {
                    final IBinder service = binderOf(getInputManager());
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    break;
                }
                case TRANSACTION_getSystemManager: {
                    final IBinder service = binderOf(getSystemManager());
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    break;
                }
                case TRANSACTION_getFileManager: {
                    final IBinder service = binderOf(getFileManager());
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    break;
                }
                case TRANSACTION_getLaunchIntent: {
                    final Intent intent = getLaunchIntent();
                    reply.writeNoException();
                    writeParcelable(reply, intent);
                    break;
                }
                case TRANSACTION_listCapabilities: {
                    final List<String> capabilities = listCapabilities();
                    reply.writeNoException();
                    reply.writeStringList(capabilities);
                    break;
                }
                default: {
                    final IBinder service = binderOf(getInstallManager());
                    reply.writeNoException();
                    reply.writeStrongBinder(service);
                    break;
                }
            }
            return true;
        }

        private static class Proxy implements ZebraAddon {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the call with no arguments and reads a binder from the reply. */
            private IBinder getBinder(int code) throws RemoteException {
                final Parcel reply = call(remote, code, request(DESCRIPTOR));
                try {
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            private void sendCallback(int code, AddonCallback callback) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(remote, code, data).recycle();
            }

            @Override
            public String getVersion() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_getVersion, request(DESCRIPTOR));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerCallback(AddonCallback callback) throws RemoteException {
                sendCallback(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(AddonCallback callback) throws RemoteException {
                sendCallback(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public ZebraVideoSource getInputManager() throws RemoteException {
                return ZebraVideoSource.ZebraVideoSourceStub.asInterface(getBinder(TRANSACTION_getInputManager));
            }

            @Override
            public SystemManager getSystemManager() throws RemoteException {
                return SystemManager.Stub.asInterface(getBinder(TRANSACTION_getSystemManager));
            }

            @Override
            public RemoteFile getFileManager() throws RemoteException {
                return RemoteFile.Stub.asInterface(getBinder(TRANSACTION_getFileManager));
            }

            @Override
            public Intent getLaunchIntent() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_getLaunchIntent, request(DESCRIPTOR));
                try {
                    return readParcelable(reply, Intent.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<String> listCapabilities() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_listCapabilities, request(DESCRIPTOR));
                try {
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public SystemInfo getInstallManager() throws RemoteException {
                return SystemInfo.Stub.asInterface(getBinder(TRANSACTION_getInstallManager));
            }
        }
    }
}
