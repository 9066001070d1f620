/*
 * Immutable name and label list plus a mutable byte size, sent between Android components as a
 * Parcel. The parcel constructor reads fields in the same order writeToParcel writes them: name,
 * labels, size.
 */
package com.zenvinix.mobile.custom;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Attachment implements Parcelable {

    final List<String> labels;
    public final String name;
    long size;

    private Attachment(Parcel in) {
        name = in.readString();
        labels = in.createStringArrayList();
        size = in.readLong();
    }

    /**
     * Leaves size at 0 until setSize is called. A StickerPack's total taken before that call
     * counts this attachment as 0.
     */
    Attachment(String name, List<String> labels) {
        this.name = name;
        this.labels = labels;
    }


    public void setSize(long size) {
        this.size = size;
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Any reorder here must also be made in the parcel constructor, or the fields are read
        // back shifted.
        dest.writeStringList(labels);
        dest.writeLong(size);
    }
}
