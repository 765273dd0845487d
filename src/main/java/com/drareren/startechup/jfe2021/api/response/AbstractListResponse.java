/*
 * Holds the abstracts-list payload: the entries themselves plus lookup lists of co-authors, types,
 * themes, subthemes and categories, each read by Gson from its JSON key. Gson builds the object
 * through the no-argument constructor, which leaves all six lists null. It then sets by reflection
 * only the fields present in the JSON, so any key the server omits reads back as null from its
 * getter. equals, hashCode and toString all work over the six lists in the same order.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.drareren.startechup.jfe2021.repository.local.model.AbstractEntry;
import com.drareren.startechup.jfe2021.repository.local.model.Type;
import com.drareren.startechup.jfe2021.repository.local.model.Category;
import com.drareren.startechup.jfe2021.repository.local.model.CoAuthors;
import com.drareren.startechup.jfe2021.repository.local.model.Genre;
import com.drareren.startechup.jfe2021.repository.local.model.Theme;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Model used here as POJO/POJI class, for Json [Marshall/Unmarshall], server communications
 */

public final class AbstractListResponse {
    @Nullable @SerializedName("coauthors") private final List<CoAuthors> coAuthors;
    @Nullable @SerializedName("types") private final List<Type> types;
    @Nullable @SerializedName("themes") private final List<Theme> themes;
    /**
     * Genre entries come from the subthemes key.
     */
    @Nullable @SerializedName("subthemes") private final List<Genre> subthemes;
    @Nullable @SerializedName("categories") private final List<Category> categories;
    @Nullable @SerializedName("list") private final List<AbstractEntry> list;

    @Nullable public final List<CoAuthors> getCoAuthors() {
        return this.coAuthors;
    }

    @Nullable public final List<Type> getTypes() {
        return this.types;
    }

    @Nullable public final List<Theme> getThemes() {
        return this.themes;
    }

    @Nullable public final List<Genre> getSubthemes() {
        return this.subthemes;
    }

    @Nullable public final List<Category> getCategories() {
        return this.categories;
    }

    @Nullable public final List<AbstractEntry> getList() {
        return this.list;
    }

    /**
     * The lists are stored as given, not copied; the casts only drop the wildcard, so later
     * changes to a caller's list show through the getters.
     */
    public AbstractListResponse(@Nullable List<? extends CoAuthors> coAuthors, @Nullable List<? extends Type> types, @Nullable List<? extends Theme> themes, @Nullable List<? extends Genre> subThemes, @Nullable List<? extends Category> categories, @Nullable List<? extends AbstractEntry> list) {
        this.coAuthors = (List<CoAuthors>)coAuthors;
        this.types = (List<Type>)types;
        this.themes = (List<Theme>)themes;
        this.subthemes = (List<Genre>)subThemes;
        this.categories = (List<Category>)categories;
        this.list = (List<AbstractEntry>)list;
    }

    // Kotlin default-arguments constructor: each set mask bit leaves that list null
    public AbstractListResponse(List coAuthors, List types, List themes, List subThemes, List categories, List list, int mask, DefaultConstructorMarker marker) {
        // For example, mask 5 (1 + 4) nulls coAuthors and themes and keeps the other four
        // arguments.
        this((mask & 1) != 0 ? null : coAuthors, (mask & 2) != 0 ? null : types, (mask & 4) != 0 ? null : themes,
                (mask & 8) != 0 ? null : subThemes, (mask & 16) != 0 ? null : categories, (mask & 32) != 0 ? null : list);
    }
    public AbstractListResponse() {
        // 63 sets all six bits, 1 through 32, so every list starts null whatever arguments are
        // passed.
        this((List)null, (List)null, (List)null, (List)null, (List)null, (List)null, 63, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof AbstractListResponse) {
                AbstractListResponse that = (AbstractListResponse)other;
                // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so two
                // lists match when they hold equal elements in the same order.
                if (Intrinsics.areEqual(this.coAuthors, that.coAuthors) && Intrinsics.areEqual(this.types, that.types) && Intrinsics.areEqual(this.themes, that.themes) && Intrinsics.areEqual(this.subthemes, that.subthemes) && Intrinsics.areEqual(this.categories, that.categories) && Intrinsics.areEqual(this.list, that.list))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        List<CoAuthors> coAuthors = this.coAuthors;
        // A null list counts as 0, and each step multiplies the running total by 31. With only
        // list set, the result is list.hashCode(); with all six null, it is 0.
        int result = (coAuthors != null ? coAuthors.hashCode() : 0) * 31;
        List<Type> types = this.types;
        result = (result + (types != null ? types.hashCode() : 0)) * 31;
        List<Theme> themes = this.themes;
        result = (result + (themes != null ? themes.hashCode() : 0)) * 31;
        List<Genre> subthemes = this.subthemes;
        result = (result + (subthemes != null ? subthemes.hashCode() : 0)) * 31;
        List<Category> categories = this.categories;
        result = (result + (categories != null ? categories.hashCode() : 0)) * 31;
        List<AbstractEntry> list = this.list;
        return result + (list != null ? list.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        // Each list prints all its elements, so the string grows with the size of the payload.
        return "AbstractListResponse(coAuthors=" + this.coAuthors + ", types=" + this.types + ", themes=" + this.themes + ", subthemes=" + this.subthemes + ", categories=" + this.categories + ", list=" + this.list + ")";
    }
}
