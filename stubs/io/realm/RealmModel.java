/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the marker interface of the classes
 * whose objects can be stored.
 */
package io.realm;

public interface RealmModel {
}
