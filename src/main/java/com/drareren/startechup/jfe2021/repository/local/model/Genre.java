/*
 * A Realm row that holds only an id, which is its key and comes from the JSON key Id.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A sub-theme of abstracts.
 */
public class Genre extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
}
