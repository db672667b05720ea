/*
 * Defines a four-call audio capture interface that can be used across Binder through a stub and a
 * proxy in the usual AIDL layout. AudioRecordStub is the serving side: onTransact checks the
 * interface token, decodes arguments, calls the subclass method and writes the reply. asInterface
 * gives in-process callers the local object and wraps remote binders in AudioRecordProxy, which
 * writes the same token and arguments, transacts and reads the result. When a transaction returns
 * false, a process-wide default implementation, set once through setDefaultImpl, is called
 * instead. NoOpAudioRecord has no binder and does nothing, and its read returns zero.
 */
package com.galsario.streamer.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AudioRecordInterface extends IInterface {

    void start() throws RemoteException;

    int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException;

    void release() throws RemoteException;

    void stop() throws RemoteException;

    abstract class AudioRecordStub extends Binder implements AudioRecordInterface {

        /**
         * Written by the proxy and checked by the stub, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IAudioRecord";
        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and proxy and stub must agree
         * on them: start 0, read 1, stop 2, release 3.
         */
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_read = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public AudioRecordStub() {
            // Registers this object under the descriptor so queryLocalInterface returns it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives the object itself, and any other binder
         * gets a new proxy.
         */
        public static AudioRecordInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AudioRecordInterface) {
                return ((AudioRecordInterface) iin);
            }
            return new AudioRecordProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static AudioRecordInterface getDefaultImpl() {
            return AudioRecordProxy.defaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            byte[] arg0;
            switch (code) {
                // Answers the standard descriptor query.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                // Only the buffer length travels in; the stub allocates a fresh array of that
                // size, or null for -1, lets read fill it, then replies with the count and the
                // whole array. A 4096-byte client array with offset 0 and size 2048 sends back all
                // 4096 bytes.
                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    int buffer_len = data.readInt();
                    arg0 = buffer_len < 0 ? null : new byte[buffer_len];
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _result = this.read(arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(arg0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    // No exception header is written, because the proxy sends release one-way with
                    // no reply parcel.
                    this.release();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class AudioRecordProxy implements AudioRecordInterface {

            private IBinder remote;

            AudioRecordProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String interfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_start, _data, _reply, 0);
                    // A false status means the remote did not handle the code, so the default
                    // implementation, if set, takes the call.
                    if (!_status && AudioRecordStub.getDefaultImpl() != null) {
                        AudioRecordStub.getDefaultImpl().start();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Length -1 stands for a null array, which the stub recreates as null.
                    if (audioData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(audioData.length);
                    }
                    _data.writeInt(offsetInBytes);
                    _data.writeInt(sizeInBytes);
                    boolean _status = this.remote.transact(TRANSACTION_read, _data, _reply, 0);
                    if (!_status && AudioRecordStub.getDefaultImpl() != null) {
                        return AudioRecordStub.getDefaultImpl().read(audioData, offsetInBytes, sizeInBytes);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    // The reply bytes are copied into the caller's array in place, so data read
                    // remotely appears in audioData.
                    _reply.readByteArray(audioData);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way: the call returns without waiting, and nothing thrown on the remote
                    // side reaches this caller.
                    boolean _status = this.remote.transact(TRANSACTION_release, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && AudioRecordStub.getDefaultImpl() != null) {
                        AudioRecordStub.getDefaultImpl().release();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_stop, _data, _reply, 0);
                    if (!_status && AudioRecordStub.getDefaultImpl() != null) {
                        AudioRecordStub.getDefaultImpl().stop();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every proxy in the process; set only through setDefaultImpl.
             */
            static public AudioRecordInterface defaultImpl = null;

        }

        /**
         * A second call throws once a default is set, even with null; passing null returns false
         * and leaves the default unset.
         */
        public static boolean setDefaultImpl(AudioRecordInterface impl) {
            if (AudioRecordProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                AudioRecordProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    class NoOpAudioRecord implements AudioRecordInterface {
        @Override
        public void start() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be sent to another process.
            return null;
        }

        @Override
        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException {
            // Reports zero bytes read and leaves the buffer untouched.
            return 0;
        }

        @Override
        public void release() throws RemoteException {
        }

        @Override
        public void stop() throws RemoteException {
        }
    }
}
