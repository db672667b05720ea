/*
 * Defines a Binder callback with two calls and the code that sends and receives them across
 * processes: onMessage carries an int and a string, and onEvent carries an int, a long and a
 * string. SOSCallbackStub.asInterface turns an IBinder into either the local object or a proxy. A
 * proxy call writes the interface token and its arguments into a Parcel and sends them one-way.
 * The receiving stub's onTransact reads the fields back in the same order and calls the abstract
 * methods. SOSCallbackDefault does nothing.
 */
package com.galsario.sos.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SOSCallback extends IInterface {
    /**
     * Every proxy call writes this token first and the stub checks it, so both sides must use the
     * same string.
     */
    public static final java.lang.String DESCRIPTOR = "com.galsario.sos.api.ISOSCallback";

    void onMessage(int i, java.lang.String str) throws RemoteException;

    void onEvent(int i, long interval, java.lang.String str) throws RemoteException;

    /**
     * asBinder returns null, so passing this object through Parcel.writeStrongInterface sends a
     * null binder.
     */
    public static class SOSCallbackDefault implements SOSCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessage(int i, String str) throws RemoteException {
        }

        @Override
        public void onEvent(int i, long j, String str) throws RemoteException {
        }
    }

    public static abstract class SOSCallbackStub extends Binder implements SOSCallback {
        /**
         * Each code must match both the literal in onTransact and the proxy's transact call; for
         * example, onEvent is 2 in all three places.
         */
        static final int TRANSACTION_onEvent = 2;
        static final int TRANSACTION_onMessage = 1;

        public SOSCallbackStub() {
            attachInterface(this, SOSCallback.DESCRIPTOR);
        }

        /**
         * When the binder is a stub in this process, queryLocalInterface returns it and calls run
         * directly without parceling. Otherwise the binder is wrapped in a new proxy. A null
         * binder gives null.
         */
        public static SOSCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(SOSCallback.DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof SOSCallback)) ? new SOSCallbackProxy(obj) : (SOSCallback)queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 are the user call range (IBinder.FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION), so their token is checked and a mismatch throws
            // SecurityException.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(SOSCallback.DESCRIPTOR);
            }
            // IBinder.INTERFACE_TRANSACTION is the descriptor query.
            if (code == 1598968902) {
                reply.writeString(SOSCallback.DESCRIPTOR);
                return true;
            } else if (code == 1) {
                onMessage(data.readInt(), data.readString());
                return true;
            } else if (code == 2) {
                // The fields are read as int, long, string, which is the order the proxy wrote
                // them.
                onEvent(data.readInt(), data.readLong(), data.readString());
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class SOSCallbackProxy implements SOSCallback {
            private IBinder mRemote;

            SOSCallbackProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return SOSCallback.DESCRIPTOR;
            }

            @Override
            public void onMessage(int what, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSCallback.DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeString(msg);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting and no
                    // reply is read. Exceptions in the receiver are not reported back to the
                    // caller.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onEvent(int what, long interval, String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(SOSCallback.DESCRIPTOR);
                    _data.writeInt(what);
                    _data.writeLong(interval);
                    _data.writeString(id);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
