/*
 * Stand-in for a Cloud Firestore write batch (Firebase, a Google service that can't be reached
 * here): writes collected and applied all together by commit(), or none if one fails (an update
 * of a missing document fails with NOT_FOUND).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        checkOpen();
        writes.add(documentRef.setWrite(data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        checkOpen();
        writes.add(documentRef.updateWrite(data));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        checkOpen();
        writes.add(documentRef.deleteWrite());
        return this;
    }

    public Task<Void> commit() {
        checkOpen();
        committed = true;
        return firestore.write(writes);
    }

    private void checkOpen() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
