/*
 * A Realm row keyed by id, with a name, a label and a comment that Gson fills from their annotated
 * JSON keys.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A theme of the abstracts.
 */
public class Theme extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Label")
    public String label;
    @SerializedName("Comment")
    public String Comment;
}
