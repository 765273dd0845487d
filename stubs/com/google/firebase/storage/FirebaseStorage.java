/*
 * Stand-in for Cloud Storage for Firebase, a Google service that can't be reached here: one
 * bucket per process whose objects are files in a temporary folder, so a download URL is a
 * file: URI the app can load. Uploads are done at once under a lock; their tasks complete on
 * the main looper, as Firebase's do.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    /**
     * The bucket name is fixed here, while Firebase takes the bucket from the app's configuration.
     */
    private static final FirebaseStorage INSTANCE = new FirebaseStorage("stand-in.appspot.com");

    private final String bucket;
    private final Map<String, File> objects = new HashMap<>();
    private File folder;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** A reference from its gs://bucket/path form (what StorageReference.toString() gives). */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String prefix = "gs://" + bucket;
        if (fullUrl == null || !(fullUrl.equals(prefix) || fullUrl.startsWith(prefix + "/"))) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        String path = fullUrl.substring(prefix.length());
        return path.replace("/", "").isEmpty() ? getReference() : getReference(path);
    }

    String getBucket() {
        return bucket;
    }

    /** Keeps bytes as the object at a path (replacing it) and gives the file they are in. */
    synchronized File store(String path, byte[] bytes) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("firebase-storage").toFile();
            folder.deleteOnExit();
        }
        File file = new File(folder, path);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            Deque<File> created = new ArrayDeque<>();
            for (File dir = parent; !dir.equals(folder); dir = dir.getParentFile()) {
                created.push(dir);
            }
            created.forEach(File::deleteOnExit);
        }
        Files.write(file.toPath(), bytes);
        file.deleteOnExit();
        objects.put(path, file);
        return file;
    }

    synchronized File find(String path) {
        return objects.get(path);
    }

    /** A task completed on the main looper (at once on a plain JVM without one). */
    static <T> Task<T> deliver(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Runnable complete = () -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        };
        Looper main = Looper.getMainLooper();
        if (main == null) {
            complete.run();
        } else {
            new Handler(main).post(complete);
        }
        return source.getTask();
    }
}
