/*
 * Exposes a video source across a Binder boundary with four calls that each return an int: start,
 * stop, configure with a width and height, and setSurface. A caller turns an IBinder into this
 * interface through ZebraVideoSourceStub.asInterface. That yields the local object when it lives
 * in the same process, and otherwise a ZebraVideoSourceProxy that writes each call into a Parcel
 * and sends it with a transaction code. On the serving side, a subclass of ZebraVideoSourceStub
 * receives those codes in onTransact, reads the arguments in the same order, runs its own
 * implementation and writes the int back. The proxy and stub share DESCRIPTOR and the four codes,
 * so changing either on one side alone breaks every call.
 */
package com.galsario.streamer.addon.zebra;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

public interface ZebraVideoSource extends IInterface {
    public int start() throws RemoteException;

    public int stop() throws RemoteException;

    public int configure(int width, int height) throws RemoteException;

    public int setSurface(Surface surface) throws RemoteException;

    /**
     * Every call here returns 0 and asBinder returns null, so this object cannot be sent over
     * Binder or turned back into a proxy.
     */
    public static class NoopZebraVideoSource implements ZebraVideoSource {

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public int start() throws RemoteException {
            return 0;
        }

        @Override
        public int stop() throws RemoteException {
            return 0;
        }

        @Override
        public int configure(int width, int height) throws RemoteException {
            return 0;
        }

        @Override
        public int setSurface(Surface surface) throws RemoteException {
            return 0;
        }
    }

    /**
     * Base for the serving side: a subclass implements the four calls and is handed out as an
     * IBinder, because asBinder returns the object itself.
     */
    public static abstract class ZebraVideoSourceStub extends Binder implements ZebraVideoSource {
        /**
         * Interface token that the proxy writes before each call and that enforceInterface checks
         * in onTransact; both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.IZebraVideoSource";
        /**
         * Codes sent by the proxy and switched on in onTransact. They are each method's identity
         * on the wire, so renumbering one breaks callers that use the old value.
         */
        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_stop = 2;
        static final int TRANSACTION_configure = 3;
        static final int TRANSACTION_setSurface = 4;

        /**
         * Registering the descriptor lets queryLocalInterface on this Binder return the object
         * itself, which is how asInterface avoids a proxy within one process.
         */
        public ZebraVideoSourceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when queryLocalInterface finds
         * one under DESCRIPTOR, and otherwise a new proxy around the remote binder.
         */
        public static ZebraVideoSource asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            final android.os.IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof ZebraVideoSource)) {
                return (ZebraVideoSource) iface;
            }
            return new ZebraVideoSourceProxy(obj);
        }

        public static ZebraVideoSource getDefaultImpl() {
            return ZebraVideoSourceProxy.sDefaultImpl;
        }

        /**
         * Sets the process-wide fallback that every proxy uses when a transaction is not handled.
         * A second call after a successful one throws IllegalStateException; passing null returns
         * false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(ZebraVideoSource impl) {
            if (ZebraVideoSourceProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ZebraVideoSourceProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.start();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.stop();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_configure: {
                    // Width is read before height because the proxy writes them in that order;
                    // swapping either side would swap the values.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.configure(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    android.view.Surface _arg0;
                    // The proxy writes 1 followed by the Surface, or just 0, so a 0 here delivers
                    // a null surface to setSurface.
                    if ((0 != data.readInt())) {
                        _arg0 = android.view.Surface.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result = this.setSurface(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Client side, used when the binder lives in another process; it holds only the remote
         * binder and keeps no other state between calls.
         */
        private static class ZebraVideoSourceProxy implements ZebraVideoSource {
            private android.os.IBinder mRemote;

            ZebraVideoSourceProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int start() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally on every path,
                // including the early return through the default implementation and exceptions
                // from readException.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote did not handle the code. Only in that
                    // case, and only if a default implementation was set, is the call redirected
                    // to that implementation locally.
                    boolean _status = mRemote.transact(ZebraVideoSourceStub.TRANSACTION_start, _data, _reply, 0);
                    if (!_status && (ZebraVideoSourceStub.getDefaultImpl() != null)) {
                        return ZebraVideoSourceStub.getDefaultImpl().start();
                    }
                    // Rethrows any exception the remote side recorded in the reply, before the int
                    // is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int stop() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(ZebraVideoSourceStub.TRANSACTION_stop, _data, _reply, 0);
                    if (!_status && (ZebraVideoSourceStub.getDefaultImpl() != null)) {
                        return ZebraVideoSourceStub.getDefaultImpl().stop();
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int configure(int width, int height) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written width first, then height, to match the read order in onTransact.
                    _data.writeInt(width);
                    _data.writeInt(height);
                    boolean _status = mRemote.transact(ZebraVideoSourceStub.TRANSACTION_configure, _data, _reply, 0);
                    if (!_status && (ZebraVideoSourceStub.getDefaultImpl() != null)) {
                        return ZebraVideoSourceStub.getDefaultImpl().configure(width, height);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setSurface(android.view.Surface surface) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag: 1 followed by the Surface's parcel data, or 0 alone for null,
                    // as onTransact expects.
                    if ((surface != null)) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(ZebraVideoSourceStub.TRANSACTION_setSurface, _data, _reply, 0);
                    if (!_status && (ZebraVideoSourceStub.getDefaultImpl() != null)) {
                        return ZebraVideoSourceStub.getDefaultImpl().setSurface(surface);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so one default implementation is shared by every proxy in the process; it is
             * set through setDefaultImpl.
             */
            public static ZebraVideoSource sDefaultImpl;
        }
    }
}
