/*
 * A Realm row with only a label, read from the JSON key Label, and no primary key.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A programme of the event, known by its label.
 */
public class Programme extends RealmObject {
    @SerializedName("Label")
    public String label;
}
