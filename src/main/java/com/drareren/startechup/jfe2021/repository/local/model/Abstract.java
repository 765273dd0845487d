/*
 * A Realm row that Gson fills from JSON, where each field takes the key in its SerializedName and
 * not its own name. One class holds both the abstract's own fields and, from Name on, a group of
 * capitalized fields, and one JSON mapping fills both.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An abstract as searched, and the abstracts header: its version hash and the labels of an entry's fields.
 */
public class Abstract extends RealmObject {
    /**
     * Rows are unique by this id, so a second object with the same Id updates or clashes with the
     * stored row, depending on the insert call used.
     */
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    /**
     * TypeId and ThemeId bring only numbers, so these fields hold plain ids and not linked Realm
     * objects.
     */
    @SerializedName("TypeId")
    public Integer type;
    @SerializedName("ThemeId")
    public Integer theme;
    @SerializedName("Number")
    public Integer number;
    @SerializedName("Title")
    public String title;
    @SerializedName("Subtitle")
    public String subtitle;
    @SerializedName("Summary")
    public String summary;
    @SerializedName("Presenter")
    public String presenter;
    @SerializedName("Affiliation")
    public String affiliation;
    @SerializedName("Room")
    public String room;
    @SerializedName("Track")
    public String track;
    @SerializedName("Level")
    public String level;
    @SerializedName("Category")
    public String category;
    @SerializedName("Language")
    public String language;
    @SerializedName("Keywords")
    public String keywords;
    @SerializedName("Body")
    public String body;
    /** Links to the abstract's co-authors, by id. */
    @SerializedName("Tags")
    public RealmList<Tag> tags;
    @SerializedName("Hash")
    public String hash;

    /**
     * The capitalized Java names match their JSON keys, but only the SerializedName decides the
     * mapping, so renaming a field does not change which key fills it.
     */
    @SerializedName("Name")
    public String Name;
    @SerializedName("Source")
    public String Source;
    @SerializedName("Date")
    public String Date;
    @SerializedName("CoAuthor")
    public String CoAuthor;
    @SerializedName("Theme")
    public String Theme;
    @SerializedName("Tag")
    public String Tag;
    @SerializedName("Comment")
    public String Comment;
    @SerializedName("Text")
    public String Text;
    @SerializedName("AudioUrl")
    public String AudioUrl;
    @SerializedName("VideoUrl")
    public String VideoUrl;
}
