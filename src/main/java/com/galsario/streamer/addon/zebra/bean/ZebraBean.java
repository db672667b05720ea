/*
 * Carries a name, a count, a description and a status between processes as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the four fields in the same order: name,
 * count, description, status. Adding or moving a field therefore requires changing both together.
 */
package com.galsario.streamer.addon.zebra.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ZebraBean implements Parcelable {
    public String name;
    public int count;
    public String description;
    public int status;

    public ZebraBean() {
    }


    private ZebraBean(Parcel in) {
        this.name = in.readString();
        this.count = in.readInt();
        this.description = in.readString();
        this.status = in.readInt();
    }


    /**
     * Parcel readers use this to rebuild instances through the private constructor.
     */
    public static final Creator<ZebraBean> CREATOR = new Creator<ZebraBean>() {
        @Override
        public ZebraBean createFromParcel(Parcel source) {
            return new ZebraBean(source);
        }

        @Override
        public ZebraBean[] newArray(int size) {
            return new ZebraBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.count);
        dest.writeString(this.description);
        dest.writeInt(this.status);
    }


}
