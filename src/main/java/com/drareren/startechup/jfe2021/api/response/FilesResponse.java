/*
 * Maps the attendee endpoint's JSON, whose documents sit under the key "Files", to a list of
 * DocumentItem.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.drareren.startechup.jfe2021.repository.local.model.DocumentItem;

import com.google.gson.annotations.SerializedName;

import lombok.Setter;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class FilesResponse {
    @Setter
    @Nullable
    @SerializedName("Files")
    private List<? extends DocumentItem> files;

    @Nullable
    public final List<DocumentItem> getFiles() {
        // Unchecked cast of the stored list; it returns null when the key was missing.
        return (List<DocumentItem>) files;
    }
}
