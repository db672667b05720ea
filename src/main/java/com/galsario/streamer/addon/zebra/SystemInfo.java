/*
 * Lets a client ask a service, across processes through Binder, for two strings and a list of
 * ZebraBean items. For a binder with no local SystemInfo, Stub.asInterface returns a Proxy2.
 * Proxy2 sends each call as a request holding only the interface token, since no method takes
 * arguments. Stub.onTransact calls the concrete getter and writes its result after the success
 * marker. The list is sent element by element with writeTypedList and rebuilt with
 * ZebraBean.CREATOR, so ZebraBean has to be Parcelable. A static default implementation answers
 * calls the remote side reports as unhandled.
 */
package com.galsario.streamer.addon.zebra;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galsario.streamer.addon.zebra.bean.ZebraBean;

import java.util.List;

public interface SystemInfo extends IInterface {
    abstract class Stub extends Binder implements SystemInfo {
        /**
         * Checked by enforceInterface on every request and used by attachInterface as the lookup
         * key.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.ISystemInfo";

        /**
         * Each number must match between Proxy2 and the case in onTransact that serves it.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_getDeviceName = 2;
        static final int TRANSACTION_getItems = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local SystemInfo is returned directly, and any other binder gets a
         * new Proxy2.
         */
        public static SystemInfo asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface intf = obj.queryLocalInterface(DESCRIPTOR);
            if ((intf != null) && (intf instanceof SystemInfo)) {
                return (SystemInfo) intf;
            }

            return new Proxy2(obj);
        }

        public static SystemInfo getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * After a default is stored, every further call throws. Null returns false and stores
         * nothing.
         */
        public static boolean setDefaultImpl(SystemInfo impl) {
            if (Proxy2.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy2.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Returning the token lets a caller ask the binder which interface it serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getItems: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ZebraBean> _result = getItems();
                    reply.writeNoException();
                    // writeTypedList writes the list size, then each element with a presence
                    // marker. A null list or element comes back as null on the calling side.
                    reply.writeTypedList(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements SystemInfo {
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public static SystemInfo sDefaultImpl;

            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 waits for the reply. A false result with a default set sends the
                    // call to that default instead.
                    boolean _status = mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getVersion();
                    }
                    // Any exception from the remote side is rethrown here, before the result is
                    // read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public String getDeviceName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getDeviceName, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDeviceName();
                    }
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<ZebraBean> getItems() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ZebraBean> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getItems, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getItems();
                    }
                    reply.readException();
                    // Creates a new ArrayList from the reply, with each element rebuilt by
                    // ZebraBean.CREATOR.
                    _result = reply.createTypedArrayList(ZebraBean.CREATOR);
                } finally {
                    // Returns both parcels to the pool on every exit path.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    String getVersion() throws RemoteException;

    String getDeviceName() throws RemoteException;

    List<ZebraBean> getItems() throws RemoteException;

    /**
     * Returns null from each getter and has no binder; it can be the fallback given to
     * setDefaultImpl.
     */
    static class DefaultSystemInfo implements SystemInfo {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getVersion() throws RemoteException {
            return null;
        }

        @Override
        public String getDeviceName() throws RemoteException {
            return null;
        }

        @Override
        public List<ZebraBean> getItems() throws RemoteException {
            return null;
        }

    }
}
