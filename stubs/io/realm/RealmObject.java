/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the base class of the app's stored
 * model classes.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Set by Store when the object is deleted; transient so that it is never serialized or queried. */
    transient boolean deletedFromRealm;

    /** Must be called inside a write transaction. */
    public final void deleteFromRealm() {
        Store.delete(this);
    }

    /** False once the object was deleted from Realm; true for objects never stored. */
    public final boolean isValid() {
        return !deletedFromRealm;
    }
}
