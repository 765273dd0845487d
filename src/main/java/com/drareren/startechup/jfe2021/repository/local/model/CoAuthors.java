/*
 * A Realm row of a co-author's id and names, each read by Gson from the JSON key in its
 * annotation; the id is the row's key.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A co-author of abstracts.
 */
public class CoAuthors extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("LastName")
    public String lastName;
}
