package com.galsario.streamer.addon.knox;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.request;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the Knox add-on's device identity (IKnoxAddon.getFilePusher). As the
 * streamer names them, getOsVersion returns the IMEI and getDeviceModel the serial number.
 */
public interface SystemInfo extends IInterface {
    String getOsVersion() throws RemoteException;

    String getDeviceModel() throws RemoteException;

    abstract class SystemInfoStub extends Binder implements SystemInfo {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.ISystemInfo";
        static final int TRANSACTION_GET_OS_VERSION = 1;
        static final int TRANSACTION_GET_DEVICE_MODEL = 2;

        public SystemInfoStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SystemInfo asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof SystemInfo ? (SystemInfo) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final String result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_GET_OS_VERSION:
                    data.enforceInterface(DESCRIPTOR);
                    result = getOsVersion();
                    break;
                case TRANSACTION_GET_DEVICE_MODEL:
                    data.enforceInterface(DESCRIPTOR);
                    result = getDeviceModel();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }

        private static class Proxy implements SystemInfo {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOsVersion() throws RemoteException {
                return readString(call(remote, TRANSACTION_GET_OS_VERSION, request(DESCRIPTOR)));
            }

            @Override
            public String getDeviceModel() throws RemoteException {
                return readString(call(remote, TRANSACTION_GET_DEVICE_MODEL, request(DESCRIPTOR)));
            }

            private static String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
