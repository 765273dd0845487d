/*
 * A Realm row of the event's colours, images, buttons and two ContentItem lists, filled by Gson
 * from JSON. The getters return single fields, some of them under names that differ from the
 * field's.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The event's look and home screen: colours, images, home tiles, bottom menu and privacy policy.
 */
public class Settings extends RealmObject {
    /** The one stored settings row: each download replaces it. */
    @PrimaryKey
    public int id;
    /**
     * A boxed Integer, so it is null when the JSON has no ItemsPerRow, and unboxing it without a
     * check throws.
     */
    @SerializedName("ItemsPerRow")
    public Integer itemsPerRow;
    /**
     * Items and MenuItems both hold ContentItem rows; one class serves both lists.
     */
    @SerializedName("Items")
    public RealmList<ContentItem> items;
    @SerializedName("MenuItems")
    public RealmList<ContentItem> menuItems;
    @SerializedName("BackgroundColor")
    public String backgroundColor;
    @SerializedName("TextColor")
    public String textColor;
    @SerializedName("AccentColor")
    public String accentColor;
    @SerializedName("PrimaryColor")
    public String primaryColor;
    @SerializedName("StatusBarColor")
    public String statusBarColor;
    @SerializedName("TopImageUrl")
    public String topImageUrl;
    @SerializedName("LogoImageUrl")
    public String logoImageUrl;
    @SerializedName("BottomImageUrl")
    public String bottomImageUrl;
    @SerializedName("FooterImageUrl")
    public String footerImageUrl;
    @SerializedName("FooterLinkUrl")
    public String footerLinkUrl;
    @SerializedName("PrimaryButtonText")
    public String primaryButtonText;
    @SerializedName("PrimaryButtonUrl")
    public String primaryButtonUrl;
    @SerializedName("SecondaryButtonText")
    public String secondaryButtonText;
    @SerializedName("SecondaryButtonUrl")
    public String secondaryButtonUrl;
    @SerializedName("PrivacyPolicy")
    public String privacyPolicy;

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    /** Tab strips and search bars take the background colour. */
    public String getTabColor() {
        return backgroundColor;
    }

    /**
     * Returns logoImageUrl, not the top or bottom image.
     */
    public String getLogoUrl() {
        return logoImageUrl;
    }

    /**
     * Returns primaryColor under a reversed name.
     */
    public String getColorPrimary() {
        return primaryColor;
    }

    /**
     * Returns the footer's link URL, not footerImageUrl.
     */
    public String getFooterLink() {
        return footerLinkUrl;
    }
}
