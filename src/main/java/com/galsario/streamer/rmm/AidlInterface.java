package com.galsario.streamer.rmm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface an RMM agent binds with action com.galsario.streamer.rmm.BIND2. The caller
 * first proves itself with verifyCaller; the other calls are refused until then.
 */
public interface AidlInterface extends IInterface {
    String DESCRIPTOR = "com.galsario.streamer.rmm.AidlInterface";

    boolean setRmmCode(String rmmCode) throws RemoteException;

    boolean deployGateway(String gatewayAddr, String gatewayOption) throws RemoteException;

    boolean verifyCaller(String password) throws RemoteException;

    String getRmmCode() throws RemoteException;

    boolean setRmmPassword(String password, int timeout) throws RemoteException;

    boolean deployWithCode(String deployCode) throws RemoteException;

    abstract class Stub extends Binder implements AidlInterface {
        static final int TRANSACTION_setRmmCode = 1;
        static final int TRANSACTION_deployGateway = 2;
        static final int TRANSACTION_verifyCaller = 3;
        static final int TRANSACTION_getRmmCode = 4;
        static final int TRANSACTION_setRmmPassword = 5;
        static final int TRANSACTION_deployWithCode = 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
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
            if (code < TRANSACTION_setRmmCode || code > TRANSACTION_deployWithCode) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setRmmCode: {
                    boolean result = setRmmCode(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deployGateway: {
                    String addr = data.readString();
                    boolean result = deployGateway(addr, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_verifyCaller: {
                    boolean result = verifyCaller(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getRmmCode: {
                    String result = getRmmCode();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setRmmPassword: {
                    String password = data.readString();
                    boolean result = setRmmPassword(password, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    boolean result = deployWithCode(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
        }
    }
}
