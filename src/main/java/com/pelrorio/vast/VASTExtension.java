/*
 * Holds one Extension of an ad, its type attribute and text value, and carries it across a Parcel.
 */
package com.pelrorio.vast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extension@type of an ad with its text value.
 */
public class VASTExtension implements Parcelable {

    public final String type;
    public final String value;

    public VASTExtension(String type, String value) {
        this.type = type;
        this.value = value;
    }

    protected VASTExtension(Parcel in) {
        // The Parcel must hold type and then value, the order writeToParcel writes them.
        this(in.readString(), in.readString());
    }

    public static final Creator<VASTExtension> CREATOR = new Creator<VASTExtension>() {
        @Override
        public VASTExtension createFromParcel(Parcel source) {
            return new VASTExtension(source);
        }

        @Override
        public VASTExtension[] newArray(int size) {
            return new VASTExtension[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(value);
    }
}
