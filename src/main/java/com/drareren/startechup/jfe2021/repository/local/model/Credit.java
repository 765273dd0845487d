/*
 * A Realm row keyed by a string id that pairs a numeric tagId with a name. The empty constructor
 * lets Realm create rows, and the other one sets all three fields.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A session's reference to a tag, filled with the tag's id and name when the sessions are saved.
 */
public class Credit extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public String id;
    /**
     * The numeric tagId and the string row key are separate values and are never compared here.
     */
    @SerializedName("TagId")
    public Integer tagId;
    @SerializedName("Name")
    public String name;

    public Credit() {
    }

    public Credit(String id, Integer tagId, String name) {
        this.id = id;
        this.tagId = tagId;
        this.name = name;
    }

    /** The name of the tag. */
    public String getTag() {
        return name;
    }
}
