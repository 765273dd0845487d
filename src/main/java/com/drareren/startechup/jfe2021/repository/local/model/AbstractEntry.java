/*
 * A Realm row for one list entry, filled by Gson from server JSON and parcelled through
 * ModelParcel's JSON round trip. favorite, note, rating and comment have no SerializedName, so
 * Gson matches them only under their own names; when the server JSON lacks them, favorite is false
 * and the others are null. The getters read these fields under other names.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of the abstracts list, with the values of its header fields and the user's state.
 */
public class AbstractEntry extends RealmObject implements Parcelable {
    /**
     * Unparcelling builds a new object from the JSON that writeToParcel wrote, so changes to that
     * copy do not reach the stored row.
     */
    public static final Creator<AbstractEntry> CREATOR = ModelParcel.creator(AbstractEntry.class);

    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Title")
    public String title;
    @SerializedName("Code")
    public String code;
    @SerializedName("Number")
    public Integer number;
    @SerializedName("SortOrder")
    public Integer sortOrder;
    @SerializedName("AuthorId")
    public Integer authorId;
    @SerializedName("ThemeId")
    public Integer themeId;
    /** Links to the entry's co-authors, by TagId. */
    @SerializedName("Tags")
    public RealmList<Tag> tags;
    @SerializedName("HeaderName")
    public String headerName;
    @SerializedName("HeaderSource")
    public String headerSource;
    @SerializedName("HeaderDate")
    public String headerDate;
    @SerializedName("HeaderCoAuthor")
    public String headerCoAuthor;
    @SerializedName("HeaderTheme")
    public String headerTheme;
    @SerializedName("HeaderTag")
    public String headerTag;
    @SerializedName("HeaderComment")
    public String headerComment;
    @SerializedName("HeaderText")
    public String headerText;
    @SerializedName("AudioUrl")
    public String audioUrl;
    @SerializedName("VideoUrl")
    public String videoUrl;

    public boolean favorite;
    public String note;
    public Integer rating;
    public String comment;

    public Integer getAbstractId() {
        return id;
    }

    public String getHeading() {
        return title;
    }

    /**
     * There is no visited field; this reads the favorite flag.
     */
    public boolean getVisited() {
        return favorite;
    }

    /**
     * An empty note counts as none: null gives false, "" gives false, and "x" gives true.
     */
    public boolean getHasNote() {
        return note != null && !note.isEmpty();
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only one string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole entry, including the user's fields, goes into the parcel as a single JSON
        // string.
        ModelParcel.write(dest, this);
    }
}
