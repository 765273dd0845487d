/*
 * Stand-in for a Cloud Storage for Firebase reference (Firebase, a Google service that can't be
 * reached here): a path in the bucket, to upload a file to and to get its download URL from.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; extra slashes are dropped, as Firebase does. */
    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder normalized = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                normalized.append(normalized.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, normalized.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    /** Uploads the bytes of a file: or content: URI to this path; the task's snapshot gives this reference. */
    public UploadTask putFile(Uri uri) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot upload to the root of the bucket.");
        }
        try {
            // The whole file is read and stored on the calling thread before the task exists,
            // while Firebase uploads in the background; here only the listeners run later.
            byte[] bytes = read(uri);
            storage.store(path, bytes);
            return new UploadTask(FirebaseStorage.deliver(new UploadTask.TaskSnapshot(this, bytes.length), null));
        } catch (IOException | RuntimeException e) {
            return new UploadTask(FirebaseStorage.deliver(null, new StorageException(StorageException.ERROR_UNKNOWN,
                    "An unknown error occurred, please check the HTTP result code and inner exception for server response.",
                    e)));
        }
    }

    /** A file: URI of the uploaded bytes; fails with ERROR_OBJECT_NOT_FOUND before an upload. */
    public Task<Uri> getDownloadUrl() {
        File file = storage.find(path);
        if (file == null) {
            return FirebaseStorage.deliver(null,
                    new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.",
                            null));
        }
        // Firebase gives an https URL that carries an access token, while this stub gives the
        // file: URI of the stored copy.
        return FirebaseStorage.deliver(Uri.fromFile(file), null);
    }

    private static byte[] read(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return Files.readAllBytes(Paths.get(uri.getPath()));
        }
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            throw new IOException("No application to open " + uri);
        }
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return in.readAllBytes();
        }
    }

    /** gs://bucket/path */
    @Override
    public String toString() {
        return "gs://" + storage.getBucket() + "/" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference that && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
