package com.galsario.streamer.platform;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

/**
 * Binder contract for a platform provider. The descriptor string and the transaction codes below
 * must match on both ends, or calls are rejected or sent to the wrong method.
 */
public interface DefaultPlatformProvider extends IInterface {
    /**
     * Server side. A concrete subclass implements the methods, and incoming transactions are
     * unpacked and sent to them here.
     */
    public abstract static class DefaultPlatformProviderStub extends Binder implements DefaultPlatformProvider {
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformProvider";
        /**
         * These codes are wire values, not ordinal positions. The proxy sends the same numbers as
         * literals, so changing one here without changing the proxy breaks the call.
         */
        static final int TRANSACTION_attachBinder = 1;
        static final int TRANSACTION_attachSurface = 2;
        static final int TRANSACTION_injectInputEvent = 5;
        static final int TRANSACTION_getStatus = 6;
        static final int TRANSACTION_releaseSurface = 4;
        static final int TRANSACTION_updateBounds = 3;
        static final int TRANSACTION_getVersion = 7;
        static final int TRANSACTION_acquireHandle = 8;
        static final int TRANSACTION_queryFeature = 9;

        /**
         * In the same process, queryLocalInterface returns the stub itself and calls skip
         * parceling entirely. Otherwise the binder is wrapped in a proxy. A null binder gives null
         * rather than a proxy.
         */
        public static DefaultPlatformProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return ((localInterface == null) || !(localInterface instanceof DefaultPlatformProvider)) ? new DefaultPlatformProviderProxy(iBinder) : (DefaultPlatformProvider) localInterface;
        }

        /**
         * Fallback used by the proxy when the remote side reports that it does not handle a
         * transaction code.
         */
        public static DefaultPlatformProvider getDefaultImpl() {
            return DefaultPlatformProviderProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is IBinder.INTERFACE_TRANSACTION
            if (code != 1598968902) {
                // Nullable values start as null, so an absent parcelable or handle is passed on as
                // null.
                IBinder handleBinder = null;
                InputEvent inputEvent = null;
                Rect rect2 = null;
                Surface surface = null;
                switch (code) {
                    case 1:
                        // Checks the interface token written by writeInterfaceToken. A parcel sent
                        // for another descriptor is rejected before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        IBinder attachedBinder = attachBinder(data.readString(), data.readStrongBinder());
                        reply.writeNoException();
                        reply.writeStrongBinder(attachedBinder);
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        IBinder surfaceBinder = data.readStrongBinder();
                        // A nullable parcelable is sent as an int flag (0 means absent) followed
                        // by its body only when present. The trailing int is read after the body.
                        if (data.readInt() != 0) {
                            surface = Surface.CREATOR.createFromParcel(data);
                        }
                        int attachResult = attachSurface(surfaceBinder, surface, data.readInt());
                        reply.writeNoException();
                        reply.writeInt(attachResult);
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        IBinder boundsBinder = data.readStrongBinder();
                        int orientation = data.readInt();
                        // The flag and body for rect1 must be read before the flag for rect2,
                        // which the statement order here ensures.
                        Rect rect1 = data.readInt() != 0 ? Rect.CREATOR.createFromParcel(data) : null;
                        if (data.readInt() != 0) {
                            rect2 = Rect.CREATOR.createFromParcel(data);
                        }
                        int boundsResult = updateBounds(boundsBinder, orientation, rect1, rect2);
                        reply.writeNoException();
                        reply.writeInt(boundsResult);
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        int releaseResult = releaseSurface(data.readStrongBinder());
                        reply.writeNoException();
                        reply.writeInt(releaseResult);
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            inputEvent = InputEvent.CREATOR.createFromParcel(data);
                        }
                        int injectResult = injectInputEvent(inputEvent, data.readInt());
                        reply.writeNoException();
                        reply.writeInt(injectResult);
                        return true;
                    default:
                        // Codes 6 to 9 are handled in this inner switch. Any code not matched here
                        // falls through to Binder's default handling, which returns false.
                        switch (code) {
                            case 6:
                                data.enforceInterface(DESCRIPTOR);
                                int status = getStatus();
                                reply.writeNoException();
                                reply.writeInt(status);
                                return true;
                            case 7:
                                data.enforceInterface(DESCRIPTOR);
                                int version = getVersion();
                                reply.writeNoException();
                                reply.writeInt(version);
                                return true;
                            case 8:
                                data.enforceInterface(DESCRIPTOR);
                                AudioRecordInterface handle = acquireHandle(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                                reply.writeNoException();
                                // A null handle is written as a null binder. The proxy's
                                // asInterface turns that back into null.
                                if (handle != null) {
                                    handleBinder = handle.asBinder();
                                }
                                reply.writeStrongBinder(handleBinder);
                                return true;
                            case 9:
                                data.enforceInterface(DESCRIPTOR);
                                int featureResult = queryFeature(data.readString());
                                reply.writeNoException();
                                reply.writeInt(featureResult);
                                return true;
                            default:
                                return super.onTransact(code, data, reply, flags);
                        }
                }
            } else {
                // Answers the standard interface-descriptor query with this interface's
                // descriptor.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public DefaultPlatformProviderStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Client side. Each method writes its arguments into a parcel, makes a blocking transact
         * (flags 0, not one-way) and reads the reply.
         */
        private static class DefaultPlatformProviderProxy implements DefaultPlatformProvider {
            /**
             * Process-wide and set at most once, through setDefaultImpl.
             */
            public static DefaultPlatformProvider sDefaultImpl;
            private IBinder mRemote;

            DefaultPlatformProviderProxy(IBinder iBinder) {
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
            public IBinder attachBinder(String payload, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(payload);
                    data.writeStrongBinder(binder);
                    // transact returns false when the remote has no handler for the code. In that
                    // case the call goes to the default implementation, if one is set. Otherwise
                    // the reply parcel is read as it is.
                    if (!this.mRemote.transact(1, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().attachBinder(payload, binder);
                    }
                    // Rethrows any exception the server wrote with writeNoException's counterpart.
                    // It must run before the result is read, because the exception header comes
                    // first in the reply.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int attachSurface(IBinder binder, Surface surface, int width) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    // A null surface is sent as flag 0 with no body. Order: binder, flag, surface,
                    // width, matching case 2 of onTransact.
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(width);
                    if (!this.mRemote.transact(2, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().attachSurface(binder, surface, width);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int updateBounds(IBinder binder, int orientation, Rect rect1, Rect rect2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeInt(orientation);
                    // rect1 and rect2 each get their own presence flag, written after orientation.
                    // Order must match case 3.
                    if (rect1 != null) {
                        data.writeInt(1);
                        rect1.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (rect2 != null) {
                        data.writeInt(1);
                        rect2.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(3, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().updateBounds(binder, orientation, rect1, rect2);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int releaseSurface(IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    if (!this.mRemote.transact(4, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().releaseSurface(binder);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int injectInputEvent(InputEvent inputEvent, int injectMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The event is flagged and written before injectMode. onTransact reads
                    // injectMode only after the optional body.
                    if (inputEvent != null) {
                        data.writeInt(1);
                        inputEvent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(injectMode);
                    if (!this.mRemote.transact(5, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().injectInputEvent(inputEvent, injectMode);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(6, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().getStatus();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(7, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().getVersion();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AudioRecordInterface acquireHandle(int audioSource, int sampleRate, int channelMask, int encoding) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The four ints are sent in this order and read back in the same order by case
                    // 8. Swapping two of them passes values to the wrong parameters without any
                    // error.
                    data.writeInt(audioSource);
                    data.writeInt(sampleRate);
                    data.writeInt(channelMask);
                    data.writeInt(encoding);
                    if (!this.mRemote.transact(8, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().acquireHandle(audioSource, sampleRate, channelMask, encoding);
                    }
                    reply.readException();
                    // A null binder in the reply yields a null handle.
                    return AudioRecordInterface.AudioRecordStub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryFeature(String feature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(feature);
                    if (!this.mRemote.transact(9, data, reply, 0) && DefaultPlatformProviderStub.getDefaultImpl() != null) {
                        return DefaultPlatformProviderStub.getDefaultImpl().queryFeature(feature);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The first non-null call wins. A null argument returns false and leaves the slot empty.
         * Any call after a value is set throws, even one passing null.
         */
        public static boolean setDefaultImpl(DefaultPlatformProvider defaultPlatformProvider) {
            if (DefaultPlatformProviderProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (defaultPlatformProvider == null) {
                return false;
            } else {
                DefaultPlatformProviderProxy.sDefaultImpl = defaultPlatformProvider;
                return true;
            }
        }
    }

    /**
     * No-op implementation. Int methods return 0, which equals STATUS_SUCCESS, and
     * binder-returning methods return null.
     */
    class Default implements DefaultPlatformProvider {
        @Override
        public AudioRecordInterface acquireHandle(int audioSource, int sampleRate, int channelMask, int encoding) throws RemoteException {
            return null;
        }

        @Override
        public int queryFeature(String feature) throws RemoteException {
            return 0;
        }

        @Override
        public int injectInputEvent(InputEvent inputEvent, int injectMode) throws RemoteException {
            return 0;
        }

        @Override
        public int attachSurface(IBinder binder, Surface surface, int width) throws RemoteException {
            return 0;
        }

        @Override
        public IBinder attachBinder(String payload, IBinder binder) throws RemoteException {
            return null;
        }

        @Override
        public int updateBounds(IBinder binder, int orientation, Rect rect1, Rect rect2) throws RemoteException {
            return 0;
        }

        @Override
        public int getVersion() throws RemoteException {
            return 0;
        }

        @Override
        public int releaseSurface(IBinder binder) throws RemoteException {
            return 0;
        }

        @Override
        public int getStatus() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Result codes. Zero is success and negative values are failures.
     */
    int STATUS_SUCCESS = 0;
    int STATUS_FAILURE = -1;
    int STATUS_UNSUPPORTED = -2;
    IBinder attachBinder(String payload, IBinder binder) throws RemoteException;

    int attachSurface(IBinder binder, Surface surface, int width) throws RemoteException;

    int getStatus() throws RemoteException;

    int getVersion() throws RemoteException;

    int injectInputEvent(InputEvent inputEvent, int injectMode) throws RemoteException;

    int queryFeature(String feature) throws RemoteException;

    AudioRecordInterface acquireHandle(int audioSource, int sampleRate, int channelMask, int encoding) throws RemoteException;

    int releaseSurface(IBinder binder) throws RemoteException;

    int updateBounds(IBinder binder, int orientation, Rect rect1, Rect rect2) throws RemoteException;
}
