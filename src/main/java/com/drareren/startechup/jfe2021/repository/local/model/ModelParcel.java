/*
 * Holds the shared code for the parcelable models: write stores the model's Gson JSON as one
 * string, and creator returns a Creator that reads that string back into a new object of the given
 * class. The two must stay paired, because createFromParcel reads exactly one string.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Parcels a model as its JSON, so that the model classes can travel in intents and bundles.
 */
final class ModelParcel {
    private static final Gson GSON = new Gson();

    private ModelParcel() {
    }

    static void write(Parcel parcel, Object model) {
        parcel.writeString(GSON.toJson(model));
    }

    static <T> Parcelable.Creator<T> creator(Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel parcel) {
                // Gson builds a new, separate object of the given class from that string.
                return GSON.fromJson(parcel.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Array.newInstance creates an array of the real class, so the unchecked cast to
                // T[] holds.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
