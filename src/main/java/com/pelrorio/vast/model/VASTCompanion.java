/*
 * Holds one companion banner built by the parser and carries it across a Parcel; VASTInline writes
 * its companions as a typed list of these. url is the StaticResource text, width and height are 0
 * when missing or unreadable, and creativeView holds the URLs that the dispatcher adds to the
 * creativeView event.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A companion banner: its static image, size, click-through and creativeView tracking.
 */
public class VASTCompanion implements Parcelable {

    public final String url;
    public final int width;
    public final int height;
    public final String clickThrough;
    public final List<String> creativeView;

    public VASTCompanion(String url, int width, int height, String clickThrough, List<String> creativeView) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.clickThrough = clickThrough;
        this.creativeView = creativeView;
    }

    protected VASTCompanion(Parcel in) {
        // Fields are read in the order writeToParcel writes them: url, width, height,
        // clickThrough, creativeView.
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.clickThrough = in.readString();
        this.creativeView = new ArrayList<>();
        in.readStringList(this.creativeView);
    }

    public static final Creator<VASTCompanion> CREATOR = new Creator<VASTCompanion>() {
        @Override
        public VASTCompanion createFromParcel(Parcel source) {
            return new VASTCompanion(source);
        }

        @Override
        public VASTCompanion[] newArray(int size) {
            return new VASTCompanion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(clickThrough);
        dest.writeStringList(creativeView);
    }
}
