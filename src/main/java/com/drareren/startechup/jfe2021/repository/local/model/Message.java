/*
 * A Realm row keyed by id, with text and date from JSON and a local read flag. The flag has no
 * SerializedName, so it stays false unless the JSON has a read key.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A push message from the event, with whether the user has read it.
 */
public class Message extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Text")
    public String text;
    @SerializedName("Date")
    public String date;

    public boolean read;

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Setting this on a stored row needs an open Realm write transaction.
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
