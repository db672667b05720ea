package com.galsario.streamer.addon.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback from the add-on back to the streamer. It follows the same descriptor and code rules as
 * IKnoxAddon.
 */
public interface IKnoxAddonCallback extends IInterface {
    int NO_CALLBACK_FLAGS = 0;

    void onStateChanged(int state, int reason) throws RemoteException;

    void onError(String error) throws RemoteException;

    abstract class IKnoxAddonCallbackStub extends Binder implements IKnoxAddonCallback {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.IKnoxAddonCallback";
        static final int TRANSACTION_ON_STATE_CHANGED = 1;
        static final int TRANSACTION_ON_ERROR = 2;

        static public IKnoxAddonCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IKnoxAddonCallbackStub.DESCRIPTOR);
            IKnoxAddonCallback cb = (localInterface != null && localInterface instanceof IKnoxAddonCallback) ?
                    (IKnoxAddonCallback) localInterface : null;
            return cb != null? cb : new Proxy(binder);
        }

        static public IKnoxAddonCallback getDefaultImpl() {
            return IKnoxAddonCallbackStub.Proxy.sDefaultImpl;
        }

        /**
         * Same rules as IKnoxAddon.setDefaultImpl: set once, null is refused, and a second
         * non-null set throws.
         */
        public static boolean setDefaultImpl(IKnoxAddonCallback impl) {
            if (IKnoxAddonCallbackStub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (null != impl) {
                IKnoxAddonCallbackStub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public IKnoxAddonCallbackStub() {
            attachInterface(this, IKnoxAddonCallbackStub.DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answered before any enforceInterface check, so descriptor queries need no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(IKnoxAddonCallbackStub.DESCRIPTOR);
                    return true;
                case TRANSACTION_ON_STATE_CHANGED:
                    data.enforceInterface(IKnoxAddonCallbackStub.DESCRIPTOR);
                    // Java evaluates arguments left to right, so this reads state and then reason,
                    // the order the proxy writes them. Changing the order on one side only would
                    // silently swap the two values.
                    onStateChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ON_ERROR:
                    data.enforceInterface(IKnoxAddonCallbackStub.DESCRIPTOR);
                    // The error string may be null, and writeString and readString carry null
                    // through.
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calls use flags 0 and are synchronous, so a slow onStateChanged or onError in the
         * receiver blocks the sending thread until it returns.
         */
        private static class Proxy implements IKnoxAddonCallback {
            public static IKnoxAddonCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return IKnoxAddonCallbackStub.DESCRIPTOR;
            }

            @Override
            public void onStateChanged(int state, int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonCallbackStub.DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(reason);
                    // If the receiver does not handle the code and no default impl is set, the
                    // reply is still read as if the call succeeded.
                    if (mRemote.transact(IKnoxAddonCallbackStub.TRANSACTION_ON_STATE_CHANGED, data, reply, 0) || null == IKnoxAddonCallbackStub.getDefaultImpl()) {
                        reply.readException();
                    } else {
                        IKnoxAddonCallbackStub.getDefaultImpl().onStateChanged(state, reason);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onError(String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonCallbackStub.DESCRIPTOR);
                    data.writeString(error);
                    if (mRemote.transact(IKnoxAddonCallbackStub.TRANSACTION_ON_ERROR, data, reply, 0) || null == IKnoxAddonCallbackStub.getDefaultImpl()) {
                        reply.readException();
                    } else {
                        IKnoxAddonCallbackStub.getDefaultImpl().onError(error);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op fallback for setDefaultImpl. Its asBinder returns null, so it cannot be sent across
     * processes.
     */
    class IKnoxAddonCallbackDefaultImpl implements IKnoxAddonCallback {
        @Override
        public void onStateChanged(int state, int reason) throws RemoteException { }

        @Override
        public void onError(String error) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
