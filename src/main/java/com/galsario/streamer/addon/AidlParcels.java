package com.galsario.streamer.addon;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Parcel steps shared by the add-on binder proxies and stubs written for the Knox and Zebra
 * contracts: a request starts with the interface token, a reply is checked for a remote
 * exception, and a nullable Parcelable travels as a presence int followed by the object.
 */
public final class AidlParcels {
    private AidlParcels() {
    }

    public static Parcel request(String descriptor) {
        final Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends the request synchronously and recycles it; returns the reply, past its exception
     * header, for the caller to read and recycle.
     */
    public static Parcel call(IBinder remote, int code, Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }
}
