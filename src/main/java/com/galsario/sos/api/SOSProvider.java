/*
 * Defines the Binder contract for a remote provider. The provider is started with a Bundle and
 * stopped, registers and unregisters SOSCallback listeners, reports a version string and takes a
 * server address. SOSProviderStub.asInterface yields either the local implementation or a
 * SOSProviderProxy. Each proxy method writes the interface token and its arguments, makes a
 * blocking transaction and then checks the reply status. The stub's onTransact unpacks the same
 * fields in the same order and calls the abstract methods. ParcelHelper encodes the nullable
 * Bundle, and callbacks travel as binders that the receiver wraps back into SOSCallback objects.
 */
package com.galsario.sos.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface SOSProvider extends IInterface {
    public static final java.lang.String DESCRIPTOR = "com.galsario.sos.api.ISOSProvider";

    void addCallback(SOSCallback sOSCallback) throws RemoteException;

    void removeCallback(SOSCallback sOSCallback) throws RemoteException;

    void start(Bundle bundle) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * 取得版號
     * @return 版號
     * @throws RemoteException
     */
    String version() throws RemoteException;

    /**
     * Sets the Server Address
     * @param url 伺服器網址
     * @throws RemoteException
     */
    void setServerAddress(String url) throws RemoteException;

    /**
     * Encodes an optional Parcelable as an int marker followed by its contents. For example,
     * start(null) writes the single int 0, and the stub's read turns that back into null. A
     * non-null Bundle is written as 1 followed by its fields.
     */
    class ParcelHelper {
        private static <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            // Any nonzero marker counts as present, not only the 1 the writer emits.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        private static <T extends Parcelable> void writeNullableParcelable(Parcel out, T t, int flags) {
            if (t != null) {
                out.writeInt(1);
                t.writeToParcel(out, flags);
                return;
            }
            out.writeInt(0);
        }
    }

    /**
     * Every method is a no-op; asBinder and version return null.
     */
    public static class SOSProviderDefault implements SOSProvider {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void start(Bundle bundle) throws RemoteException {
        }

        @Override
        public void addCallback(SOSCallback callback) throws RemoteException {
        }

        @Override
        public void removeCallback(SOSCallback callback) throws RemoteException {
        }

        @Override
        public void stop() throws RemoteException {
        }

        @Override
        public String version() throws RemoteException {
            return null;
        }

        @Override
        public void setServerAddress(String address) throws RemoteException {
        }
    }

    public static abstract class SOSProviderStub extends Binder implements SOSProvider {
        /**
         * Each constant must equal the literal tested in onTransact and the code the matching
         * proxy method sends; for example, start uses 5 in all three places.
         */
        static final int TRANSACTION_addCallback = 4;
        static final int TRANSACTION_removeCallback = 3;
        static final int TRANSACTION_setServerAddress = 2;
        static final int TRANSACTION_start = 5;
        static final int TRANSACTION_stop = 6;
        static final int TRANSACTION_version = 1;

        public SOSProviderStub() {
            attachInterface(this, SOSProvider.DESCRIPTOR);
        }

        /**
         * A null binder gives null. When the binder is a stub in this process, queryLocalInterface
         * returns it and calls skip parceling. Otherwise the calls go through a new
         * SOSProviderProxy.
         */
        public static SOSProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(SOSProvider.DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof SOSProvider)) ? new SOSProviderProxy(obj) : (SOSProvider)queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Calls in the user range must carry this interface's token. System codes, such as the
            // descriptor query below, skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(SOSProvider.DESCRIPTOR);
            }
            if (code == 1598968902) {
                reply.writeString(SOSProvider.DESCRIPTOR);
                return true;
            } else if (code == 5) {
                // The Bundle is read through the nullable marker, so a proxy call of start(null)
                // arrives here as start(null).
                start(ParcelHelper.readNullableParcelable(data, Bundle.CREATOR));
                // This is written only after start returns, so the blocked proxy's readException
                // then sees success.
                reply.writeNoException();
                return true;
            } else if (code == 4) {
                // The callback arrives as a binder and is wrapped again. A callback from another
                // process becomes a SOSCallbackProxy, whose calls back to it are one-way. A null
                // binder yields a null callback.
                addCallback(SOSCallback.SOSCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else if (code == 3) {
                // For a remote callback, asInterface builds a new proxy on every call, so
                // removeCallback receives a different object than addCallback did. Only their
                // asBinder() results relate the two.
                removeCallback(SOSCallback.SOSCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else if (code == 6) {
                stop();
                reply.writeNoException();
                return true;
            } else if (code == 1) {
                String _result = version();
                reply.writeNoException();
                // The status goes before the result because the proxy calls readException before
                // readString.
                reply.writeString(_result);
                return true;
            } else if (code == 2) {
                setServerAddress(data.readString());
                reply.writeNoException();
                return true;
            } else {
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class SOSProviderProxy implements SOSProvider {
            private IBinder mRemote;

            SOSProviderProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return SOSProvider.DESCRIPTOR;
            }

            @Override
            public void start(Bundle bundle) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    ParcelHelper.writeNullableParcelable(_data, bundle, 0);
                    // Flag 0 makes this a two-way call that blocks until the stub has written its
                    // reply.
                    this.mRemote.transact(5, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 註冊回呼物件
             *
             * @param cb 回呼物件
             * @throws RemoteException
             */
            @Override
            public void addCallback(SOSCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    // This writes cb.asBinder(), or a null binder when cb is null. A
                    // SOSCallbackDefault therefore reaches the stub as null.
                    _data.writeStrongInterface(cb);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 取消註冊回呼物件
             *
             * @param cb 回呼物件
             * @throws RemoteException
             */
            @Override
            public void removeCallback(SOSCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 取得版號
             *
             * @return 版號
             * @throws RemoteException
             */
            @Override
            public String version() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The string is read only after readException succeeds. It can be null, for
                    // example when the implementation is SOSProviderDefault.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sets the Server Address
             *
             * @param server 伺服器網址
             * @throws RemoteException
             */
            @Override
            public void setServerAddress(String server) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSProvider.DESCRIPTOR);
                    // A null address is written as a null string and read back as null by the
                    // stub.
                    _data.writeString(server);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
