package com.galsario.streamer.addon.knox.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen capture session opened by the Knox add-on: the size of the frames it draws and the
 * display rotation, in degrees, they were captured at.
 */
public class CaptureSession implements Parcelable {
    public int width;
    public int height;
    public int rotation;

    public CaptureSession(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    protected CaptureSession(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaptureSession> CREATOR = new Creator<CaptureSession>() {
        @Override
        public CaptureSession createFromParcel(Parcel in) {
            return new CaptureSession(in);
        }

        @Override
        public CaptureSession[] newArray(int size) {
            return new CaptureSession[size];
        }
    };
}
