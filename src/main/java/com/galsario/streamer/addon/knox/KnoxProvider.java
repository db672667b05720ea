package com.galsario.streamer.addon.knox;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import com.galsario.streamer.addon.knox.bean.CaptureSession;

import static com.galsario.streamer.addon.AidlParcels.call;
import static com.galsario.streamer.addon.AidlParcels.readParcelable;
import static com.galsario.streamer.addon.AidlParcels.request;
import static com.galsario.streamer.addon.AidlParcels.writeParcelable;

/**
 * Binder contract of the Knox add-on's screen, input and power service (IKnoxAddon.getAppInstaller).
 * Names as the streamer calls them: attachSurface starts drawing into a surface and detachSurface
 * stops it (MirrorCapture), start() ends the capture session, stopCapture(reason) reboots the
 * device (KnoxSystemControl) and isReady() tells whether injected pointers must come from the
 * touch screen.
 */
public interface KnoxProvider extends IInterface {
    String getVersion() throws RemoteException;

    Intent getLaunchIntent() throws RemoteException;

    boolean isReady() throws RemoteException;

    void stopCapture(String reason) throws RemoteException;

    void attachSurface(Surface surface) throws RemoteException;

    void detachSurface(Surface surface) throws RemoteException;

    CaptureSession createCaptureSession(int width, int height) throws RemoteException;

    void start() throws RemoteException;

    /** Injects the event (mode as InputManager's inject modes); 0 means injected. */
    int injectInputEvent(InputEvent event, int mode) throws RemoteException;

    abstract class KnoxProviderStub extends Binder implements KnoxProvider {
        private static final String DESCRIPTOR = "com.galsario.streamer.addon.knox.IKnoxProvider";
        static final int TRANSACTION_GET_VERSION = 1;
        static final int TRANSACTION_GET_LAUNCH_INTENT = 2;
        static final int TRANSACTION_IS_READY = 3;
        static final int TRANSACTION_STOP_CAPTURE = 4;
        static final int TRANSACTION_ATTACH_SURFACE = 5;
        static final int TRANSACTION_DETACH_SURFACE = 6;
        static final int TRANSACTION_CREATE_CAPTURE_SESSION = 7;
        static final int TRANSACTION_START = 8;
        static final int TRANSACTION_INJECT_INPUT_EVENT = 9;

        public KnoxProviderStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object for a binder of this process, else a proxy; null for null. */
        public static KnoxProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof KnoxProvider ? (KnoxProvider) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_GET_VERSION || code > TRANSACTION_INJECT_INPUT_EVENT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_GET_VERSION: {
                    final String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    break;
                }
                case TRANSACTION_GET_LAUNCH_INTENT:
                    final Intent intent = getLaunchIntent();
                    reply.writeNoException();
                    writeParcelable(reply, intent);
                    break;
                case TRANSACTION_IS_READY: {
                    final boolean ready = isReady();
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    break;
                }
                case TRANSACTION_STOP_CAPTURE:
                    stopCapture(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_ATTACH_SURFACE:
                    attachSurface(readParcelable(data, Surface.CREATOR));
                    reply.writeNoException();
                    break;
                case TRANSACTION_DETACH_SURFACE:
                    detachSurface(readParcelable(data, Surface.CREATOR));
                    reply.writeNoException();
                    break;
                case TRANSACTION_CREATE_CAPTURE_SESSION: {
                    final CaptureSession session = createCaptureSession(data.readInt(), data.readInt());
                    reply.writeNoException();
                    writeParcelable(reply, session);
                    break;
                }
                case TRANSACTION_START:
                    start();
                    reply.writeNoException();
                    break;
                default: {
                    final int result = injectInputEvent(readParcelable(data, InputEvent.CREATOR), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            return true;
        }

        private static class Proxy implements KnoxProvider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getVersion() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_GET_VERSION, request(DESCRIPTOR));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Intent getLaunchIntent() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_GET_LAUNCH_INTENT, request(DESCRIPTOR));
                try {
                    return readParcelable(reply, Intent.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                final Parcel reply = call(remote, TRANSACTION_IS_READY, request(DESCRIPTOR));
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void stopCapture(String reason) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeString(reason);
                call(remote, TRANSACTION_STOP_CAPTURE, data).recycle();
            }

            @Override
            public void attachSurface(Surface surface) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, surface);
                call(remote, TRANSACTION_ATTACH_SURFACE, data).recycle();
            }

            @Override
            public void detachSurface(Surface surface) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, surface);
                call(remote, TRANSACTION_DETACH_SURFACE, data).recycle();
            }

            @Override
            public CaptureSession createCaptureSession(int width, int height) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                data.writeInt(width);
                data.writeInt(height);
                final Parcel reply = call(remote, TRANSACTION_CREATE_CAPTURE_SESSION, data);
                try {
                    return readParcelable(reply, CaptureSession.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                call(remote, TRANSACTION_START, request(DESCRIPTOR)).recycle();
            }

            @Override
            public int injectInputEvent(InputEvent event, int mode) throws RemoteException {
                final Parcel data = request(DESCRIPTOR);
                writeParcelable(data, event);
                data.writeInt(mode);
                final Parcel reply = call(remote, TRANSACTION_INJECT_INPUT_EVENT, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
