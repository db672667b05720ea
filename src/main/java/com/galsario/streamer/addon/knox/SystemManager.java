package com.galsario.streamer.addon.knox;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.readParcelable;
import static com.galsario.streamer.addon.AidlParcels.request;
import static com.galsario.streamer.addon.AidlParcels.writeParcelable;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the Knox add-on's package service (IKnoxAddon.getScreenCapturer): installs an
 * APK the streamer shares by content URI and removes packages. Both return 0 on success.
 */
public interface SystemManager extends IInterface {
    int installPackage(Uri apk, boolean replace) throws RemoteException;

    int uninstallPackage(String packageName) throws RemoteException;

    abstract class SystemManagerStub extends Binder implements SystemManager {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.ISystemManager";
        static final int TRANSACTION_INSTALL_PACKAGE = 1;
        static final int TRANSACTION_UNINSTALL_PACKAGE = 2;

        public SystemManagerStub() {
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
                case TRANSACTION_INSTALL_PACKAGE:
                    data.enforceInterface(DESCRIPTOR);
                    result = installPackage(readParcelable(data, Uri.CREATOR), data.readInt() != 0);
                    break;
                case TRANSACTION_UNINSTALL_PACKAGE:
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
            public int installPackage(Uri apk, boolean replace) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, apk);
                data.writeInt(replace ? 1 : 0);
                return readInt(call(remote, TRANSACTION_INSTALL_PACKAGE, data));
            }

            @Override
            public int uninstallPackage(String packageName) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeString(packageName);
                return readInt(call(remote, TRANSACTION_UNINSTALL_PACKAGE, data));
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
