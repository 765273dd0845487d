/*
 * A Realm row keyed by the string num. Gson fills it from JSON, including lists of Tag, Session
 * and Intervention rows, and four fields hold the user's favorite, note, rating and comment. It is
 * parcelled as one JSON string through ModelParcel. Several boolean getters are aliases over
 * favorite, note and rating.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A speaker or chairman, with the sessions and interventions they take part in and the user's state.
 */
public class Faculty extends RealmObject implements Parcelable {
    public static final Creator<Faculty> CREATOR = ModelParcel.creator(Faculty.class);

    /**
     * num is both the row key and the value getId returns.
     */
    @PrimaryKey
    @SerializedName("Num")
    public String num;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
    @SerializedName("ShortBio")
    public String shortBio;
    @SerializedName("ImageUrl")
    public String imageUrl;
    @SerializedName("PhoneNumber")
    public String phoneNumber;
    @SerializedName("Role")
    public String role;
    @SerializedName("Email")
    public String email;
    @SerializedName("Photo")
    public String photo;
    @SerializedName("Key")
    public String key;
    @SerializedName("SortOrder")
    public Integer sortOrder;
    @SerializedName("Topics")
    public RealmList<Tag> topics;
    @SerializedName("Sessions")
    public RealmList<Session> sessions;
    @SerializedName("Interventions")
    public RealmList<Intervention> interventions;

    public boolean favorite;
    public String note;
    public Integer rating;
    public String comment;

    public String getId() {
        return num;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** "Last, First" when both names are set, otherwise whichever one is set. */
    public String getName() {
        // Null and empty names count as missing alike.
        boolean hasFirst = firstName != null && !firstName.isEmpty();
        boolean hasLast = lastName != null && !lastName.isEmpty();
        // For example, first "Jean" and last "Martin" give "Martin, Jean".
        if (hasFirst && hasLast) {
            return lastName + ", " + firstName;
        }
        // Only last "Martin" gives "Martin", only first "Jean" gives "Jean", and neither gives
        // null.
        return hasLast ? lastName : hasFirst ? firstName : null;
    }

    public String getPhotoUrl() {
        return imageUrl;
    }

    public String getNotes() {
        return note;
    }

    /**
     * isInMyVisits and isFlagged both read favorite.
     */
    public boolean isInMyVisits() {
        return favorite;
    }

    public boolean isFlagged() {
        return favorite;
    }

    public boolean getHasNotes() {
        return note != null && !note.isEmpty();
    }

    /**
     * A speaker is marked when it has a non-empty note, exactly as getHasNotes decides.
     */
    public boolean isMarked() {
        return getHasNotes();
    }

    /**
     * Only a positive rating counts as evaluated: null or 0 gives false, and 5 gives true.
     */
    public boolean isEvaluated() {
        return rating != null && rating > 0;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds a single string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ModelParcel.write(dest, this);
    }
}
