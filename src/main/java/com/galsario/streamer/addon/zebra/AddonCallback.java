/*
 * Lets a service report a state change (two ints) or a message (two strings and an int) to a
 * client across processes through Android Binder. Proxy2 is the sending side handed out by
 * Stub.asInterface: each call writes the interface token and arguments into a Parcel.
 * Stub.onTransact reads them back in the same order and calls the receiver's own onStateChanged or
 * onMessage. A static default implementation, shared by every Proxy2, answers calls the remote
 * side reports as unhandled.
 */
package com.galsario.streamer.addon.zebra;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AddonCallback extends IInterface {
    abstract class Stub extends Binder implements AddonCallback {
        /**
         * Every request starts with this token and enforceInterface checks it, so a Parcel built
         * for another interface is refused. attachInterface also registers the local object under
         * this key.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.IAddonCallback";

        /**
         * Stub and Proxy2 must agree on each code, or a call lands in the wrong case of
         * onTransact.
         */
        static final int TRANSACTION_onStateChanged = 1;

        static final int TRANSACTION_onMessage = 2;

        public Stub() {
            // Registering itself lets queryLocalInterface in asInterface find this object, so a
            // caller in the same process calls it directly without a Parcel.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an AddonCallback is returned
         * as is. Any other binder is wrapped in a new Proxy2.
         */
        public static AddonCallback asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface intf = obj.queryLocalInterface(DESCRIPTOR);
            if ((intf != null) && (intf instanceof AddonCallback))
                return (AddonCallback) intf;

            return new Proxy2(obj);
        }

        public static AddonCallback getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * Once a default is stored, any further call throws. Passing null returns false and stores
         * nothing.
         */
        public static boolean setDefaultImpl(AddonCallback impl) {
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();

                    int _arg1;
                    _arg1 = data.readInt();

                    this.onStateChanged(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();

                    String _arg1;
                    _arg1 = data.readString();

                    int _arg2;
                    _arg2 = data.readInt();

                    this.onMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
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

        private static class Proxy2 implements AddonCallback {
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onStateChanged(int state, int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(result);
                    // Flags 0 makes a blocking call that waits for the reply. A false result means
                    // the remote did not handle the code, and the call then goes to the default
                    // implementation if one is set.
                    boolean _status = mRemote.transact(TRANSACTION_onStateChanged, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStateChanged(state, result);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Both parcels are taken from a pool and handed back here, also on the early
                    // return and when readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public static AddonCallback sDefaultImpl;

            public void onMessage(String tag, String subTag, int what) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeString(subTag);
                    data.writeInt(what);
                    boolean _status = mRemote.transact(TRANSACTION_onMessage, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMessage(tag, subTag, what);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    int NONE = 0;

    /**
     * Ignores both calls and has no binder; it can be given to setDefaultImpl as the fallback.
     */
    static class DefaultAddonCallback implements AddonCallback {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onStateChanged(int state, int result) throws RemoteException {

        }

        @Override
        public void onMessage(String tag, String subTag, int what) throws RemoteException {

        }
    }

    void onStateChanged(int state, int result) throws RemoteException;

    void onMessage(String tag, String message, int level) throws RemoteException;
}
