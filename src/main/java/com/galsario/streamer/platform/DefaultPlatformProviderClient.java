package com.galsario.streamer.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback contract with a single call, notifyLayout. The descriptor and code 1 must match on both
 * ends.
 */
public interface DefaultPlatformProviderClient extends IInterface {
    public abstract static class DefaultPlatformProviderClientStub extends Binder implements DefaultPlatformProviderClient {
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformProviderClient";
        static final int TRANSACTION_notifyLayout = 1;

        public static DefaultPlatformProviderClient asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the stub directly. Remote binders are wrapped in a proxy,
            // and null stays null.
            return ((localInterface == null) || !(localInterface instanceof DefaultPlatformProviderClient)) ? new DefaultPlatformProviderClientProxy(iBinder) : (DefaultPlatformProviderClient) localInterface;
        }

        public static DefaultPlatformProviderClient getDefaultImpl() {
            return DefaultPlatformProviderClientProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is notifyLayout. The descriptor query is answered next, and anything else
            // goes to Binder's default handling.
            if (code != 1) {
                // 1598968902 is IBinder.INTERFACE_TRANSACTION
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments left to right, so the four ints are read in the order the
            // proxy wrote them: x, y, width, height.
            notifyLayout(data.readInt(), data.readInt(), data.readInt(), data.readInt());
            // Although nothing is returned, an empty no-exception header is still written for the
            // caller's readException.
            reply.writeNoException();
            return true;
        }

        public DefaultPlatformProviderClientStub() {
            attachInterface(this, DESCRIPTOR);
        }

        private static class DefaultPlatformProviderClientProxy implements DefaultPlatformProviderClient {
            public static DefaultPlatformProviderClient sDefaultImpl;
            private IBinder mRemote;

            DefaultPlatformProviderClientProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notifyLayout(int x, int y, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(width);
                    data.writeInt(height);
                    // A synchronous call, so the caller blocks until the client returns. If the
                    // remote does not handle code 1 and a default implementation is set, the call
                    // goes there instead.
                    if (this.mRemote.transact(1, data, reply, 0) || DefaultPlatformProviderClientStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        DefaultPlatformProviderClientStub.getDefaultImpl().notifyLayout(x, y, width, height);
                    }
                    reply.recycle();
                    data.recycle();
                } catch (Throwable th) {
                    reply.recycle();
                    data.recycle();
                    throw th;
                }
            }
        }

        /**
         * Can be set once. A null argument returns false, and a second call throws.
         */
        public static boolean setDefaultImpl(DefaultPlatformProviderClient defaultPlatformProviderClient) {
            if (DefaultPlatformProviderClientProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (defaultPlatformProviderClient == null) {
                return false;
            } else {
                DefaultPlatformProviderClientProxy.sDefaultImpl = defaultPlatformProviderClient;
                return true;
            }
        }
    }

    class Default implements DefaultPlatformProviderClient {
        /**
         * Ignores layout notifications.
         */
        @Override
        public void notifyLayout(int x, int y, int width, int height) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    void notifyLayout(int x, int y, int width, int height) throws RemoteException;
}
