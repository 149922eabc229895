/*
 * Holds one MediaFile, with its URL, MIME type, pixel size and an optional outro image, and
 * carries it across a Parcel. Orientation comes from the size alone. A media with equal sides, or
 * with width and height both 0 because the attributes were missing, is neither portrait nor
 * landscape, and the selector treats it as neutral.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One MediaFile of a linear creative.
 */
public class VASTMedia implements Parcelable {

    public final String url;
    public final String type;
    public final int width;
    public final int height;
    /** Image shown blurred after the video (MediaFile@outro); null without one. */
    public String outro;

    public VASTMedia(String url, String type, int width, int height) {
        this.url = url;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    protected VASTMedia(Parcel in) {
        // The four constructor values are read in the order writeToParcel writes them, then outro.
        this(in.readString(), in.readString(), in.readInt(), in.readInt());
        outro = in.readString();
    }

    public boolean isVideo() {
        // The check is case-sensitive: "video/mp4" is video, while "audio/mpeg" or a null type is
        // not.
        return type != null && type.startsWith("video");
    }

    public boolean isPortrait() {
        // For example, 720x1280 is portrait, 1280x720 is landscape and 0x0 is neither.
        return height > width;
    }

    public boolean isLandscape() {
        return width > height;
    }

    public static final Creator<VASTMedia> CREATOR = new Creator<VASTMedia>() {
        @Override
        public VASTMedia createFromParcel(Parcel source) {
            return new VASTMedia(source);
        }

        @Override
        public VASTMedia[] newArray(int size) {
            return new VASTMedia[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(outro);
    }

    @Override
    public String toString() {
        return type + " " + width + "x" + height + " " + url;
    }
}
