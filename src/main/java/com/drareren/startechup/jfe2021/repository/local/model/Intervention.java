/*
 * A Realm row keyed by a string id that Gson fills from JSON. It points to its session and
 * abstract by id strings, not by Realm links, and its getters return fields unchanged.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A talk within a session, possibly linked to an abstract.
 */
public class Intervention extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public String id;
    @SerializedName("SessionId")
    public String sessionId;
    @SerializedName("Title")
    public String title;
    @SerializedName("StartTime")
    public String start;
    @SerializedName("EndTime")
    public String finish;
    @SerializedName("Order")
    public Integer order;
    @SerializedName("AbstractId")
    public String abstractId;

    /**
     * getId and getInterventionId return the same id.
     */
    public String getId() {
        return id;
    }

    public String getInterventionId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The times stay as the server's strings, and nothing here parses them.
     */
    public String getStartTime() {
        return start;
    }

    public String getEndTime() {
        return finish;
    }
}
