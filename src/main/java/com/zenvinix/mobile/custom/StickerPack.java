/*
 * Holds one record's fixed text fields, flags, attachments and download state, and carries them
 * across Android components as a Parcel. The text fields and flags are final and set once by the
 * constructor. url, fileName, downloaded and attachments are filled in later through setters.
 * setAttachments keeps totalSize equal to the sum of the attachment sizes at the moment it is
 * called. The parcel constructor and writeToParcel must list the fields in the same order.
 */
package com.zenvinix.mobile.custom;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StickerPack implements Parcelable {

    public final String reference;
    public final String ownerName;
    public final String issueDate;
    public final String dueDate;
    public final String amount;
    public final String currency;
    public final String status;
    public final String description;
    String fileName;
    String url;
    private boolean downloaded;
    private List<Attachment> attachments;
    private long totalSize;
    final String signature;
    final boolean paid;
    public final boolean archived;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Swapping any two reads would
     * shift every later field.
     */
    private StickerPack(Parcel in) {
        reference = in.readString();
        ownerName = in.readString();
        issueDate = in.readString();
        dueDate = in.readString();
        amount = in.readString();

        currency = in.readString();
        status = in.readString();
        description = in.readString();

        url = in.readString();
        // Rebuilds each attachment through Attachment.CREATOR, matching writeTypedList on the
        // write side.
        attachments = in.createTypedArrayList(Attachment.CREATOR);
        // totalSize is read back as stored and not summed again.
        totalSize = in.readLong();
        fileName = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads as true.
        downloaded = in.readByte() != 0;
        signature = in.readString();
        paid = in.readByte() != 0;
        archived = in.readByte() != 0;
    }

    public boolean isDownloaded() {
        return downloaded;
    }


    /**
     * Returns the stored list itself, which is null until setAttachments or unparceling sets it.
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }


    public long getTotalSize() {
        return totalSize;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    /**
     * url, fileName and attachments start null, totalSize starts at 0 and downloaded starts false
     * until their setters run.
     */
    StickerPack(String reference, String ownerName, String issueDate, String dueDate, String amount,
                String currency, String status, String description, String signature, boolean paid, boolean archived) {
        this.reference = reference;
        this.ownerName = ownerName;
        this.issueDate = issueDate;
        this.dueDate = dueDate;
        this.amount = amount;

        this.currency = currency;
        this.status = status;
        this.description = description;
        this.signature = signature;
        this.paid = paid;
        this.archived = archived;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * The list must be non-null because it is iterated. For example, attachment sizes 100 and 250
     * give a totalSize of 350. A later setSize on an attachment does not update this total.
     */
    void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
        this.totalSize = 0;
        for (Attachment attachment : attachments) {
            this.totalSize += attachment.size;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(reference);
        dest.writeString(ownerName);
        dest.writeString(issueDate);
        dest.writeString(dueDate);
        dest.writeString(amount);

        dest.writeString(currency);
        dest.writeString(status);
        dest.writeString(description);

        dest.writeString(url);
        dest.writeTypedList(attachments);
        dest.writeLong(totalSize);
        dest.writeString(fileName);
        // Writes 1 for true and 0 for false, matching the nonzero test on read.
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeString(signature);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (archived ? 1 : 0));

    }
}
