/*
 * A Realm row built from JSON that describes one link target. Its accessors return fields
 * unchanged, and several pairs of them return the same field.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A link to one page of the app: a home screen tile or a bottom menu entry.
 */
public class ContentItem extends RealmObject {
    /**
     * There is no PrimaryKey, so stored items are not unique by id and equal ids can sit in
     * separate rows.
     */
    @SerializedName("Id")
    public Integer id;
    @SerializedName("Title")
    public String title;
    @SerializedName("Type")
    public String type;
    @SerializedName("Url")
    public String url;
    @SerializedName("ImageUrl")
    public String imageUrl;
    @SerializedName("IconUrl")
    public String iconUrl;
    @SerializedName("BackgroundColor")
    public String backgroundColor;
    @SerializedName("TextColor")
    public String textColor;
    @SerializedName("Span")
    public Integer span;
    /**
     * This is a primitive boolean, so a missing LoginRequired key leaves it false.
     */
    @SerializedName("LoginRequired")
    public boolean loginRequired;

    /** The page type, such as "Programme", "Exhibitors" or "ExternalWebUrl". */
    public String pageType() {
        return type;
    }

    /** The page's title, also used as the title of the screen it opens. */
    public String title() {
        return title;
    }

    /**
     * Returns the same field as title().
     */
    public String getLabel() {
        return title;
    }

    public String url() {
        return url;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * Same value as isLoginRequired().
     */
    public boolean requiresLogin() {
        return loginRequired;
    }
}
