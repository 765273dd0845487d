/*
 * Gson fills the public fields from the capitalised JSON keys and leaves null any key the reply
 * lacks. The methods are aliases that return fields as stored: programme gives sessions, partners
 * and getExhibitorsUpdatedAt both give exhibitors, and moderators and getFacultyUpdatedAt both
 * give faculty. Home and eventName are read directly.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The home data: the current version of each data set, to tell which ones changed on the server.
 */
public class EventData {
    @SerializedName("Home")
    public String home;
    @SerializedName("Sessions")
    public String sessions;
    @SerializedName("Exhibitors")
    public String exhibitors;
    @SerializedName("Interventions")
    public String interventions;
    @SerializedName("Faculty")
    public String faculty;
    @SerializedName("Abstracts")
    public String abstracts;
    @SerializedName("EventName")
    public String eventName;

    public String programme() {
        return sessions;
    }

    public String partners() {
        return exhibitors;
    }

    public String interventions() {
        return interventions;
    }

    public String moderators() {
        return faculty;
    }

    public String abstracts() {
        return abstracts;
    }

    public String getExhibitorsUpdatedAt() {
        return exhibitors;
    }

    public String getFacultyUpdatedAt() {
        return faculty;
    }
}
