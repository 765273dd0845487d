/*
 * Uploads an image file through MusicRepository and turns the Resource status updates the
 * repository reports into a boolean callback. uploadFile only checks its arguments and hands the
 * file to the repository together with an UploadCallback that wraps the caller's function.
 * UploadCallback filters out LOADING updates and maps every other status to true or false. The
 * object is a singleton reached through INSTANCE.
 */
package com.drareren.startechup.jfe2021.device;

import com.drareren.startechup.jfe2021.repository.MusicRepository;
import com.drareren.startechup.jfe2021.api.Resource;
import com.drareren.startechup.jfe2021.repository.status.ResultStatus;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FileUploader {

    public static final FileUploader INSTANCE;

    /**
     * The repository decides when and how often the wrapped callback runs; this method returns as
     * soon as the upload has been handed over.
     */
    public final void uploadFile(MusicRepository repo, File file, Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(repo, "repo");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(callback, "callback");
        repo.uploadImage(file, new FileUploader.UploadCallback(callback));
    }

    private FileUploader() {
    }

    static {
        FileUploader instance = new FileUploader();
        INSTANCE = instance;
    }

    // Reports true on success and false on failure once loading has finished.
    static final class UploadCallback extends Lambda<Unit> implements Function1<Resource<? extends Void>, Unit> {

        /**
         * The caller's function, invoked with true or false; declared raw, so the Boolean argument
         * is not type-checked here.
         */
        final Function1 callback;

        UploadCallback(Function1 callback) {
            super(1);
            this.callback = callback;
        }

        @Override
        public Unit invoke(Resource<? extends Void> result) {
            // The wildcard Resource is cast to Resource<Void> unchecked; handleResult reads only
            // the status, so the payload type does not matter.
            this.handleResult((Resource<Void>) result);
            return Unit.INSTANCE;
        }

        public final void handleResult(Resource<Void> result) {
            Intrinsics.checkNotNullParameter(result, "result");
            // Each non-LOADING status reaches the caller, and any such status other than SUCCESS,
            // such as an error, is passed on as false.
            if (result.getStatus() != ResultStatus.LOADING) {
                this.callback.invoke(result.getStatus() == ResultStatus.SUCCESS);
            }

        }
    }
}
