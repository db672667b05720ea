/*
 * Carries four file calls across processes through Binder: reading text, writing or appending
 * text, moving, and an open call that takes a Uri. Each Proxy2 method writes the interface token
 * and its arguments into a Parcel and sends it under that method's transaction code. It then reads
 * any exception and the String or int result. Stub.onTransact reads the arguments in the same
 * order, calls the concrete method and writes the result after the success marker. A static
 * default implementation, set once through setDefaultImpl, answers calls the remote side reports
 * as unhandled.
 */
package com.galsario.streamer.addon.zebra;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteFile extends IInterface {
    abstract class Stub extends Binder implements RemoteFile {
        /**
         * Each number picks one case in onTransact and has to match the code the calling Proxy2
         * sends for that method.
         */
        static final int TRANSACTION_readText = 1;
        static final int TRANSACTION_writeText = 2;
        static final int TRANSACTION_move = 3;
        static final int TRANSACTION_openFd = 4;

        /**
         * Written first into every request and checked by enforceInterface, so a Parcel meant for
         * another interface is refused. It is also the key used by attachInterface.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.IRemoteFile";

        public Stub() {
            // Registering itself lets asInterface hand back this very object to callers in the
            // same process, with no Parcel involved.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local RemoteFile is returned directly, and any other binder is
         * wrapped in a new Proxy2 that forwards each call.
         */
        public static RemoteFile asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface intf = obj.queryLocalInterface(DESCRIPTOR);
            if ((intf != null) && (intf instanceof RemoteFile))
                return (RemoteFile) intf;

            return new Proxy2(obj);
        }

        public static RemoteFile getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * A second call throws as soon as a default is stored, whatever it passes. Null returns
         * false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(RemoteFile impl) {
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

                case TRANSACTION_readText: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();

                    String _arg1;
                    _arg1 = data.readString();

                    String _result = this.readText(_arg0, _arg1);
                    reply.writeNoException();
                    // A null String returned by readText is carried as null and read back as null.
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_writeText: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();

                    String _arg1;
                    _arg1 = data.readString();

                    boolean _arg2;
                    // A boolean travels as an int: Proxy2 writes 1 or 0, and here any nonzero
                    // value counts as true.
                    _arg2 = 0 != data.readInt();

                    int _result = this.writeText(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_move: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();

                    String _arg1;
                    _arg1 = data.readString();

                    int _result = this.move(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_openFd: {
                    data.enforceInterface(DESCRIPTOR);
                    android.net.Uri _arg0;
                    // A flag int precedes the Uri. For example, 1 means a Uri follows and
                    // Uri.CREATOR rebuilds it, while 0 means openFd receives null.
                    if ((0 != data.readInt())) {
                        _arg0 = android.net.Uri.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    String _arg1;
                    _arg1 = data.readString();

                    int _result = this.openFd(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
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

        private static class Proxy2 implements RemoteFile {
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String readText(String path, String charset) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(charset);
                    // Flags 0 blocks until the reply arrives. If transact returns false and a
                    // default is set, that default does the work locally.
                    boolean _status = mRemote.transact(TRANSACTION_readText, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The default's result is returned as is, and nothing is read from the
                        // reply.
                        return getDefaultImpl().readText(path, charset);
                    }
                    // Rethrows an exception the remote side wrote into the reply; only after that
                    // is the result read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Static, so one default serves every Proxy2 of this interface.
             */
            public static RemoteFile sDefaultImpl;

            public int writeText(String path, String text, boolean append) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(text);
                    // Encoded as 1 or 0 to match the nonzero test in onTransact.
                    data.writeInt(((append) ? (1) : (0)));
                    boolean _status = mRemote.transact(TRANSACTION_writeText, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().writeText(path, text, append);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public int move(String path, String moveTo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeString(moveTo);
                    boolean _status = mRemote.transact(TRANSACTION_move, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().move(path, moveTo);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public int openFd(android.net.Uri uri, String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets a null Uri cross the call; the receiving side gets
                    // null for flag 0.
                    if ((uri != null)) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(mode);
                    boolean _status = mRemote.transact(TRANSACTION_openFd, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().openFd(uri, mode);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    // Both parcels return to the pool here, including after the
                    // default-implementation return or an exception.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    String readText(String path, String charset) throws RemoteException;

    int writeText(String path, String text, boolean onAppend) throws RemoteException;

    int move(String oldFile, String newFile) throws RemoteException;

    int openFd(android.net.Uri uri, String mode) throws RemoteException;

    /**
     * Returns null or 0 from every method and has no binder. It can be installed with
     * setDefaultImpl as the fallback.
     */
    static class DefaultRemoteFile implements RemoteFile {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String readText(String path, String charset) throws RemoteException {
            return null;
        }

        @Override
        public int writeText(String path, String text, boolean onAppend) throws RemoteException {
            return 0;
        }

        @Override
        public int move(String oldFile, String newFile) throws RemoteException {
            return 0;
        }

        @Override
        public int openFd(Uri uri, String mode) throws RemoteException {
            return 0;
        }

    }
}
