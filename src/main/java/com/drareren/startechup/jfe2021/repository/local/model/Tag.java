/*
 * A Realm row keyed by a numeric id, with a key string, a name and a TagId number, each read from
 * the JSON key in its annotation.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A named tag: the sessions' tags, a speaker's topics and the links of an abstract.
 */
public class Tag extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    /** The key the sessions' credits refer to. */
    @SerializedName("Key")
    public String key;
    /**
     * name has no key of its own and can repeat across rows.
     */
    @SerializedName("Name")
    public String name;
    /** In an abstract entry's tags, the id of a co-author. */
    @SerializedName("TagId")
    public Integer TagId;
}
