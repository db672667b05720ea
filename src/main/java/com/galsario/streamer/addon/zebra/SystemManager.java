package com.galsario.streamer.addon.zebra;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.readParcelable;
import static com.galsario.streamer.addon.AidlParcels.request;
import static com.galsario.streamer.addon.AidlParcels.writeParcelable;

import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * Binder contract of the Zebra add-on's system service (ZebraAddon.getSystemManager). As the
 * streamer names them, verifySignatures asks the add-on to apply a permission action (1 grant) to
 * a package it checks by signatures, and getPackageUid(null) reboots the device. Inject, install
 * and uninstall return 0 on success.
 */
public interface SystemManager extends IInterface {
    void verifySignatures(String packageName, Signature[] signatures, String permission, int action)
            throws RemoteException;

    int getPackageUid(String packageName) throws RemoteException;

    int injectInputEvent(InputEvent event, int mode) throws RemoteException;

    int installPackage(Uri apk, boolean replace) throws RemoteException;

    int uninstallPackage(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements SystemManager {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.ISystemManager";
        static final int TRANSACTION_verifySignatures = 1;
        static final int TRANSACTION_getPackageUid = 2;
        static final int TRANSACTION_injectInputEvent = 3;
        static final int TRANSACTION_installPackage = 4;
        static final int TRANSACTION_uninstallPackage = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SystemManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof SystemManager ? (SystemManager) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final int result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_verifySignatures:
                    data.enforceInterface(DESCRIPTOR);
                    verifySignatures(data.readString(), data.createTypedArray(Signature.CREATOR),
                            data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPackageUid:
                    data.enforceInterface(DESCRIPTOR);
                    result = getPackageUid(data.readString());
                    break;
                case TRANSACTION_injectInputEvent:
                    data.enforceInterface(DESCRIPTOR);
                    result = injectInputEvent(readParcelable(data, InputEvent.CREATOR), data.readInt());
                    break;
                case TRANSACTION_installPackage:
                    data.enforceInterface(DESCRIPTOR);
                    result = installPackage(readParcelable(data, Uri.CREATOR), data.readInt() != 0);
                    break;
                case TRANSACTION_uninstallPackage:
                    data.enforceInterface(DESCRIPTOR);
                    result = uninstallPackage(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements SystemManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void verifySignatures(String packageName, Signature[] signatures, String permission, int action)
                    throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeString(packageName);
                data.writeTypedArray(signatures, 0);
                data.writeString(permission);
                data.writeInt(action);
                call(remote, TRANSACTION_verifySignatures, data).recycle();
            }

            @Override
            public int getPackageUid(String packageName) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeString(packageName);
                return readInt(call(remote, TRANSACTION_getPackageUid, data));
            }

            @Override
            public int injectInputEvent(InputEvent event, int mode) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, event);
                data.writeInt(mode);
                return readInt(call(remote, TRANSACTION_injectInputEvent, data));
            }

            @Override
            public int installPackage(Uri apk, boolean replace) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, apk);
                data.writeInt(replace ? 1 : 0);
                return readInt(call(remote, TRANSACTION_installPackage, data));
            }

            @Override
            public int uninstallPackage(String packageName) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeString(packageName);
                return readInt(call(remote, TRANSACTION_uninstallPackage, data));
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
