/*
 * A Realm row keyed by a string id, filled from server JSON and parcelled through ModelParcel's
 * JSON round trip. The downloaded copy's date lives beside the server's fields in the same row.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A PDF document of the attendee, with the date of the copy downloaded to the device.
 */
public class DocumentItem extends RealmObject implements Parcelable {
    /**
     * Rebuilds a new object from the JSON string that writeToParcel wrote, so it is not the stored
     * row.
     */
    public static final Creator<DocumentItem> CREATOR = ModelParcel.creator(DocumentItem.class);

    @PrimaryKey
    @SerializedName("Id")
    public String id;
    @SerializedName("Title")
    public String title;
    @SerializedName("FileId")
    public String fileId;
    @SerializedName("FileName")
    public String fileName;
    @SerializedName("FileUrl")
    public String fileUrl;
    @SerializedName("LastModified")
    public String lastModified;

    /** The lastModified of the server's file when it was last downloaded; null before any download. */
    public String date;

    public String getDocumentId() {
        return id;
    }

    /**
     * This returns date, not lastModified; the two fields hold separate values.
     */
    public String getRemoteDate() {
        return date;
    }

    /** The document's title, also used as the title of the screen that shows it. */
    public String title() {
        return title;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries only a string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ModelParcel.write(dest, this);
    }
}
