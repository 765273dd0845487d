/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the direction of a query's sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
