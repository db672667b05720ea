/*
 * Carries queries and settings between processes over Binder: plain string values, typed lists of
 * AddonParcel, CommandRequest and ComponentInfo, keyed string, long and int lookups with
 * caller-supplied defaults, and keyed boolean and string settings. The stub subclass runs on the
 * serving side and dispatches each incoming code to its own method. SystemInfoProxy runs on the
 * calling side and turns each call into a transaction. asInterface returns the local object when
 * caller and server share a process and a proxy otherwise. Both sides must agree on codes and
 * argument order, and a fallback installed once through setDefaultImpl answers codes the server
 * does not handle.
 */
package com.galsario.streamer.addon.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface SystemInfo extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class SystemInfoStub extends Binder implements SystemInfo {
        /**
         * Written as the interface token by every proxy call and checked by enforceInterface in
         * each handler, so caller and server must share this exact string; asInterface also looks
         * up local objects by it.
         */
        private static final java.lang.String DESCRIPTOR = "com.galsario.streamer.addon.platform.ISystemInfo";

        /**
         * Codes run from offset 0 to 9 in the same order as the interface declarations; both ends
         * must number them identically or a call reaches the wrong handler.
         */
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getManufacturer = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getAdapters = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getDeviceList = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_getDisplays = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_getProperty = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_setEnabled = (IBinder.FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_getLongValue = (IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_getCounter = (IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * setOption is the only call with no result, so its reply carries nothing but the
         * exception status.
         */
        static final int TRANSACTION_setOption = (IBinder.FIRST_CALL_TRANSACTION + 9);


        /**
         * Construct the stub at attach it to the interface.
         */
        public SystemInfoStub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface, and therefore
            // asInterface, find this object without a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.galsario.streamer.addon.platform.ISystemInfo
         * interface, generating a proxy if needed.
         */
        public static SystemInfo asInterface(IBinder obj) {
            // A null binder gives null, not a proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor is used directly only if it implements
            // SystemInfo; otherwise the binder is wrapped in a SystemInfoProxy.
            if (((iIn != null) && (iIn instanceof SystemInfo))) {
                return (SystemInfo) iIn;
            }
            return new SystemInfoProxy(obj);
        }

        /**
         * Retrieve the default implementation.
         */
        public static SystemInfo getDefaultImpl() {
            // Stays null until setDefaultImpl stores a non-null value.
            return SystemInfoProxy.sDefaultImpl;
        }


        /**
         * Overwrite the default implementation.
         */
        public static boolean setDefaultImpl(SystemInfo impl) {
            // At most one fallback may be stored: any call after a successful one throws, whatever
            // its argument, while a null argument returns false and stores nothing.
            if ((SystemInfoProxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called " +
                        "twice");
            }
            if ((impl != null)) {
                SystemInfoProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case first checks the token, then reads arguments in the exact order the proxy
            // wrote them, calls the subclass, writes the no-exception marker and then the result;
            // true marks the code handled, and unmatched codes go to Binder's default handling.
            switch (code) {
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getManufacturer: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getManufacturer();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getAdapters: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<com.galsario.streamer.addon.platform.AddonParcel> _result = this.getAdapters();
                    reply.writeNoException();
                    // writeTypedList writes a length and then each element; a null list is sent as
                    // length -1, which createTypedArrayList on the proxy side turns back into
                    // null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getDeviceList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<CommandRequest> _result = this.getDeviceList();
                    reply.writeNoException();
                    // The proxy rebuilds these elements with CommandRequest.CREATOR, so what each
                    // element writes must match what that CREATOR reads.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getDisplays: {
                    data.enforceInterface(DESCRIPTOR);
                    List<ComponentInfo> _result = this.getDisplays();
                    reply.writeNoException();
                    // The proxy rebuilds these elements with ComponentInfo.CREATOR, so element
                    // writing and reading must stay symmetric.
                    reply.writeTypedList(_result);
                    return true;
                }

                case TRANSACTION_getProperty: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String _result = getProperty(key);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // The flag arrives as an int; any non-zero value counts as true, matching the
                    // 1 or 0 the proxy writes.
                    boolean enable = data.readInt() != 0;
                    boolean _result = this.setEnabled(key, enable);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getLongValue: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // The caller's default is passed through unchanged; what comes back for a
                    // missing key is left entirely to the subclass.
                    long defaultValue = data.readLong();
                    long _result = this.getLongValue(key, defaultValue);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }

                case TRANSACTION_getCounter: {
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // As with getLongValue, the default is only forwarded, and the subclass
                    // decides when to return it.
                    int defaultValue = data.readInt();
                    int _result = this.getCounter(key, defaultValue);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unlike the other cases this one has no braces, so key and value are declared in
                // the switch block's own scope; a case added below that declares the same names
                // needs its own block.
                case TRANSACTION_setOption:
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String value = data.readString();
                    this.setOption(key, value);
                    // The reply holds only the status marker, which is all Proxy.setOption reads.
                    reply.writeNoException();
                    return true;

                // Answers descriptor queries without checking a token, telling a peer which
                // interface this binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Binder's default handling covers codes outside this interface.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Each method obtains a data and a reply Parcel and recycles both in finally, so they are
         * released on normal returns, fallback returns and thrown exceptions alike.
         */
        private static class SystemInfoProxy implements SystemInfo {
            /**
             * Shared by every proxy of this interface and written only by setDefaultImpl.
             */
            public static SystemInfo sDefaultImpl;
            private IBinder mRemote;

            SystemInfoProxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Not part of SystemInfo, so it carries no override; it reports the same descriptor
             * the calls write as their token.
             */
            public java.lang.String getInterfaceDescriptor() {
                return SystemInfoStub.DESCRIPTOR;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so passing it on reaches the
                // server object.
                return mRemote;
            }

            @Override
            public java.lang.String getVersion() throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.lang.String _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getVersion, data, reply, 0);
                    // A false result from transact means the server did not handle the code; with
                    // a fallback installed, its answer is returned instead of reading the reply.
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getVersion();
                    }
                    // Rethrows an exception recorded by the server, so it must precede reading the
                    // result, mirroring writeNoException in onTransact.
                    reply.readException();
                    _result = reply.readString();
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public java.lang.String getManufacturer() throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.lang.String _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getManufacturer, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getManufacturer();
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
            public java.util.List<com.galsario.streamer.addon.platform.AddonParcel> getAdapters() throws android.os.RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.util.List<com.galsario.streamer.addon.platform.AddonParcel> _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getAdapters, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getAdapters();
                    }
                    reply.readException();
                    // Builds a new ArrayList from the reply with AddonParcel.CREATOR, or null when
                    // the server sent a null list.
                    _result = reply.createTypedArrayList(com.galsario.streamer.addon.platform.AddonParcel.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<CommandRequest> getDeviceList() throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.util.List<CommandRequest> _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getDeviceList, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getDeviceList();
                    }
                    reply.readException();
                    // Same list decoding as getAdapters, using CommandRequest.CREATOR.
                    _result = reply.createTypedArrayList(CommandRequest.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<ComponentInfo> getDisplays() throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.util.List<ComponentInfo> _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getDisplays, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getDisplays();
                    }
                    reply.readException();
                    // Same list decoding, using ComponentInfo.CREATOR.
                    _result = reply.createTypedArrayList(ComponentInfo.CREATOR);
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getProperty(String key) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                java.lang.String _result = null;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    // The key is the only argument; a null key is written as a null string and
                    // read back as null by the stub.
                    data.writeString(key);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getProperty, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getProperty(key);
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
            public boolean setEnabled(String type, boolean enable) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                boolean _result = false;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    data.writeString(type);
                    // The boolean is sent as 1 or 0 because the stub reads it as an int and tests
                    // for non-zero.
                    data.writeInt((enable ? 1 : 0));
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_setEnabled, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().setEnabled(type, enable);
                    }
                    reply.readException();
                    _result = (0 != reply.readInt());
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getLongValue(String key, long defaultValue) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                long _result = 0L;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    data.writeString(key);
                    // The default is written after the key, the order in which the stub reads
                    // them.
                    data.writeLong(defaultValue);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getLongValue, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getLongValue(key, defaultValue);
                    }
                    reply.readException();
                    // Unlike most calls here, the result is returned after finally; it still comes
                    // from this read, since readException throws before it on failure.
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getCounter(String key, int defaultValue) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                int _result = 0;
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    data.writeString(key);
                    // The int default follows the key, matching the stub's readString then
                    // readInt.
                    data.writeInt(defaultValue);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_getCounter, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().getCounter(key, defaultValue);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setOption(String key, String value) throws RemoteException {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(SystemInfoStub.DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    boolean _status = mRemote.transact(SystemInfoStub.TRANSACTION_setOption, data, reply, 0);
                    if ((!_status) && (getDefaultImpl() != null)) {
                        // The call has no result, so after the fallback runs the method simply
                        // returns.
                        getDefaultImpl().setOption(key, value);
                        return;
                    }
                    // Only the status is read; a server-side exception surfaces here, and there is
                    // no result to decode.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * Answers every call with an empty value (null, false or 0) and ignores its arguments; it can
     * be passed to setDefaultImpl so that unhandled proxy calls get these answers.
     */
    class SystemInfoDefaultImpl implements SystemInfo {
        @Override
        public String getVersion() throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.lang.String getManufacturer() throws android.os.RemoteException {
            return null;
        }

        @Override
        public java.util.List<com.galsario.streamer.addon.platform.AddonParcel> getAdapters() throws android.os.RemoteException {
            return null;
        }

        @Override
        public List<CommandRequest> getDeviceList() throws RemoteException {
            return null;
        }

        @Override
        public List<ComponentInfo> getDisplays() throws RemoteException {
            return null;
        }

        @Override
        public String getProperty(String key) throws RemoteException {
            return null;
        }

        @Override
        public boolean setEnabled(String type, boolean enable) throws RemoteException {
            return false;
        }

        @Override
        public long getLongValue(String key, long defaultValue) throws RemoteException {
            // Returns 0 whatever defaultValue is passed, and getCounter below behaves the same
            // way.
            return 0;
        }

        @Override
        public int getCounter(String key, int defaultValue) throws RemoteException {
            return 0;
        }

        /**
         * Deliberately empty, so setOption calls routed here change nothing.
         */
        @Override
        public void setOption(String key, String value) throws RemoteException {

        }


        @Override
        public android.os.IBinder asBinder() {
            // Has no binder of its own, so asBinder gives null.
            return null;
        }
    }

    /**
     * Each declaration corresponds, in order, to the transaction code with the same offset in the
     * stub.
     */
    String getVersion() throws RemoteException;

    String getManufacturer() throws RemoteException;

    /**
     * Null is possible here, because a null list crosses the wire as length -1 and comes back as
     * null.
     */
    List<AddonParcel> getAdapters() throws RemoteException;

    List<CommandRequest> getDeviceList() throws RemoteException;

    List<ComponentInfo> getDisplays() throws RemoteException;

    String getProperty(String key) throws RemoteException;

    boolean setEnabled(String key, boolean enable) throws RemoteException;

    /**
     * Callers supply the fallback value, but only the implementation decides whether it is
     * returned.
     */
    long getLongValue(String key, long defaultValue) throws RemoteException;

    int getCounter(String key, int defaultValue) throws RemoteException;

    /**
     * Returns nothing; the caller learns only whether the server threw.
     */
    void setOption(String key, String value) throws RemoteException;
}
