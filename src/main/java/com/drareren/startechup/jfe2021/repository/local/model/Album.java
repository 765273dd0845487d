/*
 * A Realm row of flags for one item, keyed by a string id. Realm uses the empty constructor. The
 * full constructor sets every field in the order of its parameters, and the getters and setters
 * pass values through unchanged.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The local flags of one item of a list (liked, disliked, favourite, past), kept under "list.item".
 */
public class Album extends RealmObject {
    /**
     * Two Albums with the same id address the same stored row.
     */
    @PrimaryKey
    public String id;
    public String playlistId;
    public String trackId;
    /**
     * These flags are boxed, so each one can be null, meaning never set; unboxing a null getter
     * result into a boolean throws a NullPointerException.
     */
    public Boolean liked;
    public Boolean disliked;
    public String playlistTrackId;
    public Boolean favourite;
    public Integer playOrder;
    public String reason;
    public Boolean past;

    /**
     * Realm needs a public constructor with no arguments to create rows.
     */
    public Album() {
    }

    /**
     * The arguments are positional and several have the same type, so swapping two Booleans or two
     * Strings still compiles.
     */
    public Album(String id, String playlistId, String trackId, Boolean liked, Boolean disliked, String playlistTrackId,
                 Boolean favourite, Integer playOrder, String reason, Boolean past) {
        this.id = id;
        this.playlistId = playlistId;
        this.trackId = trackId;
        this.liked = liked;
        this.disliked = disliked;
        this.playlistTrackId = playlistTrackId;
        this.favourite = favourite;
        this.playOrder = playOrder;
        this.reason = reason;
        this.past = past;
    }

    /**
     * The Boolean comes back as stored, so this returns null when favourite was never set.
     */
    public Boolean isFavourite() {
        return favourite;
    }

    public Boolean isPast() {
        return past;
    }

    public Boolean isDisliked() {
        return disliked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setDisliked(Boolean disliked) {
        this.disliked = disliked;
    }

    public void setPlaylistTrackId(String playlistTrackId) {
        this.playlistTrackId = playlistTrackId;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public void setPlayOrder(Integer playOrder) {
        this.playOrder = playOrder;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setPast(Boolean past) {
        this.past = past;
    }
}
