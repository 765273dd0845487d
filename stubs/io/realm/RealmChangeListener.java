/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: called after a committed write that
 * concerns what the listener was registered on.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
