/*
 * Holds a VAST click-through URL and its click-tracking URLs, and lets them pass between Android
 * components as a Parcelable.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTVideoClicks implements Parcelable {

    public final List<String> clickTracking;
    public final String clickThrough;

    protected int version = 0;

    public VASTVideoClicks(List<String> clickTracking, String clickThrough) {
        this.clickTracking = clickTracking;
        this.clickThrough = clickThrough;
    }

    /**
     * Reads in the same order writeToParcel writes: version int, tracking list, click-through
     * string. Changing one side alone misaligns every later read.
     */
    public VASTVideoClicks(Parcel in) {
        this.version = in.readInt();

        this.clickTracking = new ArrayList<>();
        in.readList(this.clickTracking, String.class.getClassLoader());
        this.clickThrough = in.readString();
    }

    /**
     * Android rebuilds instances through this CREATOR, which delegates to the Parcel constructor.
     */
    public static final Creator<VASTVideoClicks> CREATOR = new Creator<VASTVideoClicks>() {
        @Override
        public VASTVideoClicks createFromParcel(Parcel source) {
            return new VASTVideoClicks(source);
        }

        @Override
        public VASTVideoClicks[] newArray(int size) {
            return new VASTVideoClicks[size];
        }
    };

    @Override
    public int describeContents() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This local shadows the field, so 0 is written as the version whatever the field holds.
        int version = 0;
        dest.writeInt(version);
        dest.writeList(this.clickTracking);
        dest.writeString(this.clickThrough);
    }
}
