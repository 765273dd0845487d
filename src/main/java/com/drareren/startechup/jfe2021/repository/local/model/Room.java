/*
 * A Realm row keyed by id that Gson fills from JSON. Its Java fields take MapX, MapY and MapToken
 * as their annotations name them.
 */
package com.drareren.startechup.jfe2021.repository.local.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A room where sessions take place, with its place on the floor plan.
 */
public class Room extends RealmObject {
    @PrimaryKey
    @SerializedName("Id")
    public Integer id;
    /**
     * order is a boxed Integer, so a missing Order key leaves it null and unboxing it would throw.
     */
    @SerializedName("Order")
    public Integer order;
    @SerializedName("Name")
    public String name;
    /** The room's point on the floor plan: x, then y; the plan's title. */
    @SerializedName("MapX")
    public String mapUrl;
    @SerializedName("MapY")
    public String mapTitle;
    @SerializedName("MapToken")
    public String mapToken;
}
