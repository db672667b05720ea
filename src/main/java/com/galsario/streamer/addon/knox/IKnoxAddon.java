package com.galsario.streamer.addon.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract between the streamer and the Knox add-on. Both sides must agree on the
 * descriptor string and on every transaction code. The stub switches on literal codes while the
 * proxy sends the named constants, so renumbering has to change both.
 */
public interface IKnoxAddon extends IInterface {
    int DEFAULT_FLAGS = 0;
    int CODE_COUNT = 3;
    int FLAG_ONE = 1;
    int FLAG_TWO = 2;
    String CAP_APP_INSTALL = "com.galsario.cap.appinstall";
    String CAP_FILE_PUSH = "com.galsario.cap.filepush";
    String CAP_SCREEN_CAPTURE = "com.galsario.cap.screencapture";
    String CAP_INJECT_EVENT = "com.galsario.cap.injectevent";
    String CAP_INVENTORY = "com.galsario.cap.inventory";
    String CAP_REBOOT = "com.galsario.cap.reboot";
    int MAX_FLAGS = 1;
    int BUFFER_SIZE = 128;
    int PRIORITY_LOW = 4;
    int DEFAULT_TIMEOUT = 42;
    int RETRY_LIMIT = 16;
    int MASK_BITS = 64;
    int NO_FLAGS = 0;
    int DEFAULT_CODE = 42;

    KnoxProvider getAppInstaller() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    void runAction(int action) throws RemoteException;

    void unregisterCallback(IKnoxAddonCallback callback) throws RemoteException;

    void registerCallback(IKnoxAddonCallback callback) throws RemoteException;

    SystemManager getScreenCapturer() throws RemoteException;

    SystemInfo getFilePusher() throws RemoteException;

    List<String> getInventory() throws RemoteException;

    RemoteFile getInputInjector() throws RemoteException;

    abstract class IKnoxAddonStub extends Binder implements IKnoxAddon {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.IKnoxAddon";
        /**
         * Codes are declared out of numeric order. The mapping is 1 isEnabled, 2 runAction, 3
         * registerCallback, 4 unregisterCallback, 5 getAppInstaller, 6 getFilePusher, 7
         * getScreenCapturer, 8 getInventory and 9 getInputInjector, matching the cases in
         * onTransact.
         */
        static final int TRANSACTION_UNREGISTER_CALLBACK = 4;
        static final int TRANSACTION_GET_SCREEN_CAPTURER = 7;
        static final int TRANSACTION_GET_INVENTORY = 8;
        static final int TRANSACTION_GET_INPUT_INJECTOR = 9;
        static final int TRANSACTION_IS_ENABLED = 1;
        static final int TRANSACTION_RUN_ACTION = 2;
        static final int TRANSACTION_GET_APP_INSTALLER = 5;
        static final int TRANSACTION_GET_FILE_PUSHER = 6;
        static final int TRANSACTION_REGISTER_CALLBACK = 3;

        /**
         * Returns null for a null binder. If the binder lives in this process and was attached
         * under this descriptor, the local object is returned and calls skip parceling. Otherwise
         * a Proxy marshals each call.
         */
        static public IKnoxAddon asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
            IKnoxAddon iKnoxAddon = (localInterface != null && localInterface instanceof IKnoxAddon) ? (IKnoxAddon) localInterface : null;
            return iKnoxAddon != null ? iKnoxAddon : new IKnoxAddon.IKnoxAddonStub.Proxy(binder);
        }

        static public IKnoxAddon getDefaultImpl() {
            return IKnoxAddon.IKnoxAddonStub.Proxy.sDefaultImpl;
        }

        /**
         * This can be set only once: a second call after a non-null impl was stored throws.
         * Passing null returns false and leaves the slot empty, so a later call can still set it.
         * Proxies use the impl only when the remote side does not handle a code.
         */
        public static boolean setDefaultImpl(IKnoxAddon impl) {
            if (IKnoxAddon.IKnoxAddonStub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (null != impl) {
                IKnoxAddon.IKnoxAddonStub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Attaching under the descriptor lets asInterface find this object through
         * queryLocalInterface instead of wrapping it in a Proxy.
         */
        public IKnoxAddonStub() {
            this.attachInterface(this, IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            boolean isEnabledResult;
            IInterface appInstaller;
            IInterface filePusher;
            List<String> inventory;
            IInterface screenCapturer;
            IInterface inputInjector;

            // Each case first checks the interface token the proxy wrote, and a mismatch throws
            // before the method runs. writeNoException must come before the payload, because the
            // proxy calls readException before reading any result.
            switch (code) {
                case 1:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    isEnabledResult = isEnabled();
                    reply.writeNoException();
                    // Booleans travel as an int, and the proxy treats any nonzero value as true.
                    reply.writeInt(isEnabledResult == true ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    runAction(data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    registerCallback(IKnoxAddonCallback.IKnoxAddonCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    unregisterCallback(IKnoxAddonCallback.IKnoxAddonCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    appInstaller = getAppInstaller();
                    reply.writeNoException();
                    // A null result is sent as a null binder, which asInterface on the caller's
                    // side turns back into null.
                    reply.writeStrongBinder(appInstaller != null ? appInstaller.asBinder() : null);
                    return true;
                case 6:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    filePusher = getFilePusher();
                    reply.writeNoException();
                    reply.writeStrongBinder(filePusher != null ? filePusher.asBinder() : null);
                    return true;
                case 7:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    screenCapturer = getScreenCapturer();
                    reply.writeNoException();
                    reply.writeStrongBinder(screenCapturer != null ? screenCapturer.asBinder() : null);
                    return true;
                case 8:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    inventory = getInventory();
                    reply.writeNoException();
                    // A null list stays null, because createStringArrayList on the proxy returns
                    // null for it. An empty list arrives empty.
                    reply.writeStringList(inventory);
                    return true;
                case 9:
                    data.enforceInterface(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    inputInjector = getInputInjector();
                    reply.writeNoException();
                    reply.writeStrongBinder(inputInjector != null ? inputInjector.asBinder() : null);
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION. It is answered without a token check, so
                // any caller can ask which descriptor this binder implements.
                case 1598968902:
                    reply.writeString(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder, which handles the remaining framework codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side marshaller. Each call obtains two parcels and recycles them in finally, so
         * they are released even when transact or readException throws. Flags 0 makes every call
         * synchronous, so the caller blocks until the remote method returns.
         */
        private static class Proxy implements IKnoxAddon {
            /**
             * Shared by all proxies of this interface and set only through setDefaultImpl.
             */
            public static IKnoxAddon sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            // IKnoxAddon
            @Override
            public KnoxProvider getAppInstaller() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonStub.DESCRIPTOR);
                    // transact returns false when the remote does not handle the code. In that
                    // case, and only if a default impl was installed, the call is served locally.
                    // Otherwise the reply is read as usual.
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_GET_APP_INSTALLER, data,
                            reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        // Rethrows any exception the remote wrote in place of writeNoException.
                        reply.readException();
                        return KnoxProvider.KnoxProviderStub.asInterface(reply.readStrongBinder());
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().getAppInstaller();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonStub.DESCRIPTOR);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_IS_ENABLED, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                        return 0 != reply.readInt();
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().isEnabled();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return IKnoxAddonStub.DESCRIPTOR;
            }

            // IKnoxAddon
            @Override
            public void runAction(int action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonStub.DESCRIPTOR);
                    // The argument follows the token, and onTransact reads it from the same
                    // position.
                    data.writeInt(action);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_RUN_ACTION, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                    } else {
                        IKnoxAddonStub.getDefaultImpl().runAction(action);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public void unregisterCallback(IKnoxAddonCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    // A null callback is sent as a null binder, and the service side receives
                    // null.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_UNREGISTER_CALLBACK, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                    } else {
                        IKnoxAddonStub.getDefaultImpl().unregisterCallback(cb);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public void registerCallback(IKnoxAddonCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_REGISTER_CALLBACK, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                    } else {
                        IKnoxAddonStub.getDefaultImpl().registerCallback(cb);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the remote binder rather than this proxy, so passing the proxy on forwards
             * the original binder.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            // IKnoxAddon
            @Override
            public SystemManager getScreenCapturer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_GET_SCREEN_CAPTURER, data,
                            reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                        return SystemManager.SystemManagerStub.asInterface(reply.readStrongBinder());
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().getScreenCapturer();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public SystemInfo getFilePusher() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_GET_FILE_PUSHER, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                        return SystemInfo.SystemInfoStub.asInterface(reply.readStrongBinder());
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().getFilePusher();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public List<String> getInventory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddonStub.DESCRIPTOR);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_GET_INVENTORY, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                        return reply.createStringArrayList();
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().getInventory();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // IKnoxAddon
            @Override
            public RemoteFile getInputInjector() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(IKnoxAddon.IKnoxAddonStub.DESCRIPTOR);
                    if (mRemote.transact(IKnoxAddonStub.TRANSACTION_GET_INPUT_INJECTOR, data, reply, 0) || null == IKnoxAddonStub.getDefaultImpl()) {
                        reply.readException();
                        return RemoteFile.RemoteFileStub.asInterface(reply.readStrongBinder());
                    } else {
                        return IKnoxAddonStub.getDefaultImpl().getInputInjector();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

    /**
     * No-op fallback suitable for setDefaultImpl. Every getter returns null or false, and the
     * actions do nothing.
     */
    class IKnoxAddonDefaultImpl implements IKnoxAddon {
        // IKnoxAddon
        @Override
        public KnoxProvider getAppInstaller() throws RemoteException {
            return null;
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            return false;
        }

        @Override
        public void runAction(int action) throws RemoteException {}

        @Override
        public void unregisterCallback(IKnoxAddonCallback cb) throws RemoteException {}

        @Override
        public void registerCallback(IKnoxAddonCallback cb) throws RemoteException {}

        // IKnoxAddon
        @Override
        public SystemManager getScreenCapturer() throws RemoteException {
            return null;
        }

        @Override
        public SystemInfo getFilePusher() throws RemoteException {
            return null;
        }

        @Override
        public List<String> getInventory() throws RemoteException {
            return null;
        }

        @Override
        public RemoteFile getInputInjector() throws RemoteException {
            return null;
        }

        /**
         * Has no binder, so writing this object into a parcel sends null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
