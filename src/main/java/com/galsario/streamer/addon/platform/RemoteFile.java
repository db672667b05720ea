/*
 * Lets one process open, resolve and check files through another over Binder. A receiving-side
 * stub unpacks Parcel requests and calls its subclass, and a sending-side proxy packs calls into
 * Parcels. Callers get an implementation from asInterface: the in-process object when one is
 * registered under the same descriptor, otherwise a proxy around the IBinder. Each proxy method
 * writes the interface token and its arguments in a fixed order, sends a per-method code, and
 * reads the reply in the order onTransact writes it, so both sides must keep codes and orders in
 * step. A shared fallback, set once through setDefaultImpl, answers calls the remote side does not
 * handle.
 */
package com.galsario.streamer.addon.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RemoteFile extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class RemoteFileStub extends Binder implements RemoteFile {
        /**
         * Every proxy call writes this string as the interface token, and enforceInterface checks
         * it before each handler runs, so both ends must use the identical value; asInterface also
         * uses it as the key for finding a local object.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.platform.IRemoteFile";

        /**
         * Codes are offsets 0 to 2 from FIRST_CALL_TRANSACTION; proxy and stub pick the same
         * handler only while these numbers match on both ends, so renumbering changes the wire
         * protocol.
         */
        static final int TRANSACTION_openFile = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_resolvePath = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_isAccessible = (IBinder.FIRST_CALL_TRANSACTION + 2);


        /**
         * Construct the stub at attach it to the interface.
         */
        public RemoteFileStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy when caller and stub share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.galsario.streamer.addon.platform.IRemoteFile
         * interface, generating a proxy if needed.
         */
        public static RemoteFile asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under this descriptor is returned directly only if it
            // really implements RemoteFile; otherwise the binder gets wrapped in a proxy.
            if (((iIn != null) && (iIn instanceof RemoteFile))) {
                return ((RemoteFile) iIn);
            }
            return new Proxy(obj);
        }

        /**
         * Retrieve the default implementation.
         */
        public static RemoteFile getDefaultImpl() {
            // Null until setDefaultImpl succeeds with a non-null argument.
            return Proxy.sDefaultImpl;
        }


        /**
         * Overwrite the default implementation.
         */
        public static boolean setDefaultImpl(RemoteFile impl) {
            // Once a fallback is stored, any further call throws, even with null; a null argument
            // stores nothing and returns false, so a later call may still install one.
            if ((Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token, reads arguments in the order the proxy wrote them, calls
            // the subclass and writes the no-exception marker before the result; returning true
            // marks the code handled, and unknown codes go to Binder's own handling.
            switch (code) {
                case TRANSACTION_openFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileName = data.readString();
                    int flag = data.readInt();
                    ParcelFileDescriptor _result = this.openFile(fileName, flag);
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the descriptor, or 0 for null,
                    // which Proxy.openFile reads to choose between rebuilding a
                    // ParcelFileDescriptor and returning null. PARCELABLE_WRITE_RETURN_VALUE lets
                    // the descriptor close its local copy once written.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_resolvePath: {
                    data.enforceInterface(DESCRIPTOR);
                    String base = data.readString();
                    String path = data.readString();

                    String _result = this.resolvePath(base, path);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_isAccessible: {
                    data.enforceInterface(DESCRIPTOR);
                    String filename = data.readString();
                    String flag = data.readString();

                    boolean _result = isAccessible(filename, flag);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0; the proxy treats any non-zero int as true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }

                // Answers descriptor queries without checking a token, so a peer can learn which
                // interface this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Each call obtains two Parcels, and the finally block recycles both on every exit,
         * including the early fallback return and exceptions from transact or readException.
         */
        private static class Proxy implements RemoteFile {
            /**
             * One value shared by every proxy of this interface, written only through
             * setDefaultImpl.
             */
            public static RemoteFile sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.ParcelFileDescriptor openFile(String fileName, int flag) throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                android.os.ParcelFileDescriptor _result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(fileName);
                    data.writeInt(flag);
                    boolean _status = mRemote.transact(RemoteFileStub.TRANSACTION_openFile, data, reply, 0);
                    // A false result from transact means the remote side did not handle the code;
                    // if a fallback is installed, the call is repeated on it with the same
                    // arguments and its answer replaces reading the reply.
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().openFile(fileName, flag);
                    }

                    // Rethrows any exception the remote side recorded, matching writeNoException
                    // in onTransact, so it must come before reading the presence int.
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return RemoteFileStub.DESCRIPTOR;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not the proxy, so handing it on reaches the original
                // object.
                return mRemote;
            }

            @Override
            public String resolvePath(String base, String path) throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                String _result = null;
                try {
                    data.writeInterfaceToken(RemoteFileStub.DESCRIPTOR);
                    data.writeString(base);
                    data.writeString(path);
                    boolean _status = mRemote.transact(RemoteFileStub.TRANSACTION_resolvePath, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().resolvePath(base, path);
                    }
                    reply.readException();
                    _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAccessible(String filename, String flag) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                boolean _result = false;
                try {
                    data.writeInterfaceToken(RemoteFileStub.DESCRIPTOR);
                    data.writeString(filename);
                    data.writeString(flag);
                    boolean _status = mRemote.transact(RemoteFileStub.TRANSACTION_isAccessible, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().isAccessible(filename, flag);
                    }

                    reply.readException();
                    _result = (0 != reply.readInt());
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Answers every call with an empty result: no descriptor, no path, not accessible and no
     * binder of its own. It can be passed to setDefaultImpl so that unhandled proxy calls get
     * these answers.
     */
    class RemoteFileDefaultImpl implements RemoteFile {

        @Override
        public ParcelFileDescriptor openFile(String fileName, int flags)
                throws RemoteException {
            return null;
        }

        @Override
        public String resolvePath(String base, String path) throws RemoteException {
            return null;
        }

        @Override
        public boolean isAccessible(String filepath, String mode) throws RemoteException {
            return false;
        }


        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * A null return reaches the caller as null, because the stub sends it as a 0 marker.
     */
    ParcelFileDescriptor openFile(String fileName, int flags) throws RemoteException;
    String resolvePath(String basePath, String path) throws android.os.RemoteException;


    boolean isAccessible(String filepath, String mode) throws RemoteException;
}
