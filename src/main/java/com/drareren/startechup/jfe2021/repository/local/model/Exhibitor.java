/*
 * A Realm row keyed by a numeric id and filled by Gson from server JSON, with four fields for the
 * user's own state. It is parcelled as one JSON string through ModelParcel, and unparcelling gives
 * a new object, not the stored row. The getters return single fields or simple tests on them.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An exhibitor or partner of the event, with its stand and contact details and the user's state.
 */
public class Exhibitor extends RealmObject implements Parcelable {
    public static final Creator<Exhibitor> CREATOR = ModelParcel.creator(Exhibitor.class);

    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Firm")
    public String firm;
    @SerializedName("Type")
    public String type;
    @SerializedName("StandName")
    public String standName;
    /** The stand's point on the floor plan: x, then y. */
    @SerializedName("StandX")
    public String floorPlanId;
    /**
     * Gson fills this from the StandY key, as its annotation names.
     */
    @SerializedName("StandY")
    public String floorPlanName;
    @SerializedName("Website")
    public String website;
    @SerializedName("Email")
    public String email;
    @SerializedName("Phone")
    public String phone;
    @SerializedName("AddressLine1")
    public String addressLine1;
    @SerializedName("AddressLine2")
    public String addressLine2;
    @SerializedName("AddressZip")
    public String addressZip;
    @SerializedName("AddressCountry")
    public String addressCountry;
    @SerializedName("About")
    public String about;
    @SerializedName("ImageUrl")
    public String imageUrl;
    @SerializedName("Title")
    public String title;
    @SerializedName("Subtitle")
    public String subtitle;
    @SerializedName("Description")
    public String description;
    @SerializedName("Url")
    public String url;
    @SerializedName("ProfileId")
    public Integer profileId;

    /**
     * These four fields have no SerializedName, so Gson matches them only by their own names. JSON
     * without them leaves favorite false and the rest null.
     */
    public boolean favorite;
    public String note;
    public Integer rating;
    public String comment;

    /**
     * The firm field holds the name.
     */
    public String getName() {
        return firm;
    }

    public String getNotes() {
        return note;
    }

    /**
     * The my-visit state is the favorite flag.
     */
    public boolean isMyVisit() {
        return favorite;
    }

    /**
     * Null and empty notes both count as no note.
     */
    public boolean getHasNotes() {
        return note != null && !note.isEmpty();
    }

    /**
     * Only a positive rating counts: null or 0 gives false, and 3 gives true.
     */
    public boolean isEvaluated() {
        return rating != null && rating > 0;
    }

    /** The current evaluation comment, shown when the evaluation editor opens. */
    public String getEvaluationComment() {
        return comment;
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
