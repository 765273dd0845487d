/*
 * A Realm row keyed by a string id and filled by Gson from server JSON. It adds favorite, note,
 * rating and comment for the user, plus two linked objects that no annotation fills. It is
 * parcelled as one JSON string through ModelParcel. Many getters are aliases: getRoom and
 * getRoomName both return the room string, getType and getSessionType the type label, getCredits
 * and getTag the credits list, and isInMyVisits and isFlagged the favorite flag.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A session of the programme, with its room, credits and the user's my-visit, note and rating.
 */
public class Session extends RealmObject implements Parcelable {
    /**
     * The unparcelled Session is a new object built from the JSON, not the stored row, so edits to
     * it are not saved by themselves.
     */
    public static final Creator<Session> CREATOR = ModelParcel.creator(Session.class);

    @PrimaryKey
    @SerializedName("Id")
    public String id;
    @SerializedName("Title")
    public String title;
    @SerializedName("Subtitle")
    public String subtitle;
    @SerializedName("Summary")
    public String summary;
    @SerializedName("Description")
    public String description;
    @SerializedName("Speaker")
    public String speaker;
    @SerializedName("Date")
    public String date;
    @SerializedName("StartTime")
    public String start;
    @SerializedName("EndTime")
    public String finish;
    @SerializedName("Order")
    public Integer order;
    /**
     * roomId holds a number from RoomId and room a separate string from Room; getRoomId and
     * getRoom read them independently.
     */
    @SerializedName("RoomId")
    public Integer roomId;
    @SerializedName("Room")
    public String room;
    @SerializedName("LabelCategorySession")
    public String labelCategorySession;
    @SerializedName("LabelThemeSession")
    public String labelThemeSession;
    @SerializedName("LabelTypeSession")
    public String labelTypeSession;
    @SerializedName("Language")
    public String language;
    @SerializedName("Color")
    public String color;
    @SerializedName("TextColor")
    public String textColor;
    @SerializedName("ImageUrl")
    public String imageUrl;
    @SerializedName("InteractUrl")
    public String interactUrl;
    @SerializedName("PollUrl")
    public String pollUrl;
    /**
     * This is a primitive boolean, so a missing HasPresentations key leaves it false.
     */
    @SerializedName("HasPresentations")
    public boolean hasPresentations;
    @SerializedName("Credits")
    public RealmList<Credit> credits;

    /**
     * facultyId is a string, the same type as Faculty's key num.
     */
    @SerializedName("FacultyId")
    public String facultyId;
    /** The speaker whose num is facultyId, linked when the sessions are saved. */
    public Faculty faculty;

    /** The stored room whose id is roomId, linked when the sessions are saved. */
    public Room roomObject;

    /**
     * These four fields have no SerializedName, so Gson matches them only by field name; JSON
     * without them leaves favorite false and the others null.
     */
    public boolean favorite;
    public String note;
    public Integer rating;
    public String comment;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDate() {
        return date;
    }

    public String getStartTime() {
        return start;
    }

    public String getEndTime() {
        return finish;
    }

    public Integer getRoomId() {
        return roomId;
    }

    public String getRoom() {
        return room;
    }

    public String getRoomName() {
        return room;
    }

    public String getCategory() {
        return labelCategorySession;
    }

    public String getTheme() {
        return labelThemeSession;
    }

    public String getType() {
        return labelTypeSession;
    }

    public String getSessionType() {
        return labelTypeSession;
    }

    public String getColor() {
        return color;
    }

    public RealmList<Credit> getCredits() {
        return credits;
    }

    /** The session's tags: its credits, each carrying a tag name. */
    public RealmList<Credit> getTag() {
        return credits;
    }

    public boolean isInMyVisits() {
        return favorite;
    }

    public boolean isFlagged() {
        return favorite;
    }

    public boolean getHasNotes() {
        // Null and empty notes both count as no note.
        return note != null && !note.isEmpty();
    }

    /**
     * Marked has no field of its own and follows getHasNotes.
     */
    public boolean isMarked() {
        return getHasNotes();
    }

    public boolean isEvaluated() {
        // Only a positive rating counts: null or 0 gives false, and 4 gives true.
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
