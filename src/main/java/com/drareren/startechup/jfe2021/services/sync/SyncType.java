/*
 * Lists the kinds of data that can be synchronized, each paired with a fixed string key that
 * getKey returns.
 */
package com.drareren.startechup.jfe2021.services.sync;

public enum SyncType {
    SETTINGS("sync-settings"),
    SESSIONS("sync-sessions"),
    EXHIBITORS("sync-exhibitors"),
    INTERVENTIONS("sync-interventions"),
    FACULTIES("sync-faculties"),
    ABSTRACTS("sync-abstracts"),
    MY_VISITS("sync-myvisits"),
    PDF_FILES("sync-pdf-files"),
    NETWORKING("sync-networking");

    /**
     * The nine keys are all distinct, so a key identifies exactly one constant.
     */
    private final String key;

    private SyncType(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }
}
