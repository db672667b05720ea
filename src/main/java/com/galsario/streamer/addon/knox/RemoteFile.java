package com.galsario.streamer.addon.knox;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.readParcelable;
import static com.galsario.streamer.addon.AidlParcels.request;
import static com.galsario.streamer.addon.AidlParcels.writeParcelable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder contract of the Knox add-on's file service (IKnoxAddon.getInputInjector): writes what
 * the streamer hands over as an open descriptor to a path only the add-on may write. Returns 1
 * when written, -1 on an I/O failure.
 */
public interface RemoteFile extends IInterface {
    int writeFile(ParcelFileDescriptor source, String path) throws RemoteException;

    abstract class RemoteFileStub extends Binder implements RemoteFile {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.IRemoteFile";
        static final int TRANSACTION_WRITE_FILE = 1;

        public RemoteFileStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteFile asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteFile ? (RemoteFile) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_WRITE_FILE:
                    data.enforceInterface(DESCRIPTOR);
                    final int result = writeFile(readParcelable(data, ParcelFileDescriptor.CREATOR), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteFile {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int writeFile(ParcelFileDescriptor source, String path) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, source);
                data.writeString(path);
                final Parcel reply = call(remote, TRANSACTION_WRITE_FILE, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
