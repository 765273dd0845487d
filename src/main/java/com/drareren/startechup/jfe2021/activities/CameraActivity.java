/*
 * Takes a picture with the device camera, saves it as a JPEG in an app-private directory, and then
 * either hands its location back to the caller or uploads it. A press on capture asks the camera
 * view for a picture. The bitmap arrives asynchronously, is shown as a preview, is written to disk
 * and is put into a RESULT_OK intent, which switches mode to UPLOAD_PICTURE and sets imageFile.
 * The button listeners and the back handler share mode, imageFile and picture, so a retake resets
 * them before a new shot. With the chat flag, which Launcher sets, the confirmed picture goes back
 * to the caller; otherwise it is uploaded after a connection check and a confirmation.
 */
package com.drareren.startechup.jfe2021.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.drareren.startechup.jfe2021.R;
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity;
import com.drareren.startechup.jfe2021.activities.base.ViewMode;
import com.drareren.startechup.jfe2021.common.data.ConnectionChecker;
import com.drareren.startechup.jfe2021.device.ActionHelper;
import com.drareren.startechup.jfe2021.device.BitmapLoader;
import com.drareren.startechup.jfe2021.device.DialogResult;
import com.drareren.startechup.jfe2021.device.FileUploader;
import com.drareren.startechup.jfe2021.databinding.ActivitySelfieBinding;
import com.drareren.startechup.jfe2021.services.sync.SyncType;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;

import commons.ui.view.ext.ViewVisibility;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

public final class CameraActivity extends BaseShellActivity {
    /**
     * A single launcher instance; the null marker argument only selects the public constructor.
     */
    public static final Launcher LAUNCHER = new Launcher(null);
    private ActivitySelfieBinding binding;
    private Facing facing;
    /**
     * Set only after the picture is written and cleared on retake, so non-null means a saved
     * picture exists, which the back handler checks.
     */
    private File imageFile;
    /**
     * The last bitmap from the camera; it must be set before saveImageFile runs, which compresses
     * it.
     */
    private Bitmap picture;
    /**
     * Fixed for each activity instance as a random UUID plus ".jpeg", so every save, including one
     * after a retake, overwrites the same file.
     */
    private final String imageFileName;
    private Mode mode;
    private boolean forChat;

    public CameraActivity() {
        facing = Facing.FRONT;
        mode = Mode.TAKE_PICTURE;
        UUID uuid = UUID.randomUUID();
        imageFileName = uuid.toString() + ".jpeg";
    }

    /**
     * Not a pure getter: it resolves the private "JNI2021" directory, which getDir creates if
     * needed, and also writes the current picture into it through saveImageFile, so each call
     * rewrites the file and sets mode to UPLOAD_PICTURE.
     */
    private final String getSelfiesDirectoryPath() {
        File directory = getDir("JNI2021", Context.MODE_PRIVATE);
        saveImageFile(directory);
        return directory.getAbsolutePath();
    }

    private final void bindListeners() {
        // Ties opening and closing the camera to this activity's lifecycle.
        binding.camera.setLifecycleOwner(this);
        binding.camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                // The conversion is asynchronous, so mode and imageFile change only when
                // onBitmapReady runs, not when takePicture returns.
                result.toBitmap(new BitmapCallback() {
                    @Override
                    public final void onBitmapReady(Bitmap it) {
                        ViewVisibility.show(binding.cameraPreview);
                        ViewVisibility.show(binding.buttonUpload);

                        binding.cameraPreview.setImageBitmap(it);
                        ViewVisibility.hide(binding.camera);

                        // Writes the picture to its file and sets the activity result, but does
                        // not finish. A later finish() still returns RESULT_OK with the path and
                        // file name.
                        picture = it;
                        returnResultIntent();
                    }
                });
            }
        });

        binding.buttonCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // In TAKE_PICTURE mode a press takes the picture; once it arrives, its file and
                // the result intent are prepared, which moves mode to UPLOAD_PICTURE.
                if (mode == Mode.TAKE_PICTURE) {
                    binding.camera.takePicture();

                    // The buttons switch at once, before the bitmap arrives, so for a moment
                    // Upload is visible while mode is still TAKE_PICTURE.
                    ViewVisibility.show(binding.buttonRetake);
                    ViewVisibility.hide(binding.buttonCapture);
                    ViewVisibility.hide(binding.buttonFlip);
                    ViewVisibility.show(binding.buttonUpload);
                } else {
                    // Capture is hidden once a shot is taken until retake resets mode, so this
                    // branch is reached through performClick from the Upload button.
                    if (forChat) {
                        // This call saves the picture again before the path is returned.
                        String path = getSelfiesDirectoryPath();
                        Intent intent = new Intent().putExtra("path-key", path)
                                .putExtra("image-file-name-key", imageFileName);

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        startUpload();
                    }
                }
            }
        });

        bindRetakeButton();

        binding.buttonFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Switching cameras hides Upload; facing records the last value set so that each
                // press toggles it, for example FRONT becomes BACK.
                ViewVisibility.hide(binding.buttonUpload);

                if (facing == Facing.FRONT) {
                    Facing target = Facing.BACK;
                    binding.camera.setFacing(target);

                    facing = target;
                } else {
                    Facing target = Facing.FRONT;
                    binding.camera.setFacing(target);

                    facing = target;
                }
            }
        });

        binding.buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // For the chat, Upload hands the taken picture back through the capture button's
                // chat branch; the selfie screen uploads it.
                if (!forChat) {
                    startUpload();
                } else if (mode == Mode.UPLOAD_PICTURE) {
                    binding.buttonCapture.performClick();
                }
            }
        });
    }

    private final void bindRetakeButton() {
        binding.buttonRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clearing imageFile lets back exit without the unuploaded-picture prompt; picture
                // keeps the old bitmap until the next shot replaces it.
                mode = Mode.TAKE_PICTURE;
                imageFile = null;

                ViewVisibility.show(binding.camera);
                ViewVisibility.show(binding.buttonCapture);
                ViewVisibility.hide(binding.cameraPreview);
                ViewVisibility.hide(binding.buttonUpload);
                ViewVisibility.hide(binding.buttonRetake);
                ViewVisibility.show(binding.buttonFlip);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySelfieBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Defaults to false, so an intent without the extra runs the upload flow; Launcher always
        // sets it to true.
        forChat = getIntent().getBooleanExtra("is-for-chat", false);

        bindListeners();
    }

    private final void saveImageFile(File directory) {
        try {
            // Creates the target file and writes the picture into it
            File mediaFile = new File(directory, imageFileName);
            FileOutputStream outputStream = new FileOutputStream(mediaFile);
            // Written as JPEG at quality 90; the selfies directory check that follows only makes
            // sure that directory exists, and this file is not placed in it.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            File selfiesDirectory = BitmapLoader.INSTANCE.getDirectory(new WeakReference<>(this), "selfies");

            if (selfiesDirectory != null && !selfiesDirectory.exists()) {
                //noinspection ResultOfMethodCallIgnored
                selfiesDirectory.mkdirs();
            }

            outputStream.close();

            // Mode and imageFile change only after the write and close succeed; any failure
            // propagates unchecked through rethrow.
            mode = Mode.UPLOAD_PICTURE;
            imageFile = mediaFile;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private final void returnResultIntent() {
        // Also writes the picture file as a side effect of resolving the path.
        String path = getSelfiesDirectoryPath();
        Intent intent = new Intent().putExtra("path-key", path)
                .putExtra("image-file-name-key", imageFileName);
        setResult(RESULT_OK, intent);
    }

    private final void uploadSelfie() {
        LinearLayout linearLayout = binding.linearUploadProgress;
        Intrinsics.checkNotNullExpressionValue(linearLayout, "binding.linearUploadProgress");
        // The progress stays visible until the upload callback hides it; onBackPressed reads this
        // visibility to detect an upload in progress.
        linearLayout.setVisibility(View.VISIBLE);

        File file = imageFile;
        // Nothing is uploaded while no picture has been saved.
        if (file != null) FileUploader.INSTANCE.uploadFile(getRepo(), file, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {
                LinearLayout linearLayout = binding.linearUploadProgress;
                Intrinsics.checkNotNullExpressionValue(linearLayout, "binding.linearUploadProgress");
                linearLayout.setVisibility(View.GONE);

                if (success) {
                    ImageView imageView = binding.imageviewUploadResult;
                    Intrinsics.checkNotNullExpressionValue(imageView, "binding.imageviewUploadResult");
                    ViewVisibility.show(imageView);
                    Snackbar.make(binding.rootLayout, "Photo uploaded", Snackbar.LENGTH_SHORT).show();

                    // The success marker is hidden again 1000 ms later on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            ImageView imageView = binding.imageviewUploadResult;
                            Intrinsics.checkNotNullExpressionValue(imageView, "binding.imageviewUploadResult");
                            ViewVisibility.hide(imageView);
                        }
                    }, 1000);
                } else {
                    Snackbar.make(binding.rootLayout, "Photo upload failed", Snackbar.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
            }
        });
    }

    private final void startUpload() {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");

        // Connectivity is checked once, before the confirmation dialog, and the upload starts only
        // from the confirm callback.
        if (ConnectionChecker.Companion.getInstance(applicationContext).isConnected()) {
            TextView textView = binding.textViewNoConnection;
            Intrinsics.checkNotNullExpressionValue(textView, "binding.textViewNoConnection");
            textView.setVisibility(View.GONE);

            ActionHelper.INSTANCE.confirm(this, new Function0<Unit>() {
                @Override
                public final Unit invoke() {
                    uploadSelfie();
                    return Unit.INSTANCE;
                }
            });
        } else {
            Snackbar.make(binding.rootLayout, "Upload not possible due to internet connection error", Snackbar.LENGTH_SHORT).show();

            TextView textView = binding.textViewNoConnection;
            Intrinsics.checkNotNullExpressionValue(textView, "binding.textViewNoConnection");
            textView.setVisibility(View.VISIBLE);
        }
    }

    // Throws any throwable without declaring it, as Kotlin code does
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type variable is unchecked and erased, so a checked exception passes the
        // compiler; the RuntimeException return type only lets callers write throw rethrow(...),
        // because nothing is ever returned.
        throw (T) thrown;
    }

    public static final class Launcher {
        private Launcher() {
        }

        /**
         * The marker is ignored and may be null.
         */
        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        private final Intent createIntent(Context context) {
            return new Intent(context, CameraActivity.class);
        }

        public final void start(WeakReference<Activity> activity, int requestCode) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            Activity activityInstance = activity.get();
            // If the caller has already been collected, nothing is started.
            if (activityInstance != null) {
                Activity caller = activityInstance;
                // The caller receives the file location under "path-key" and "image-file-name-key"
                // for this request code.
                caller.startActivityForResult(
                        createIntent(caller).putExtra("is-for-chat", true),
                        requestCode
                );
            }
        }
    }

    private enum Mode {
        TAKE_PICTURE,
        UPLOAD_PICTURE,
    }

    @Override
    public void onBackPressed() {
        // Without a saved picture, back behaves normally.
        if (imageFile == null) {
            super.onBackPressed();
            return;
        }

        // During an upload only an info message is shown and the screen stays open.
        if (binding.linearUploadProgress.getVisibility() == View.VISIBLE) {
            String string = getString(R.string.camera_exit_uploading);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.camera_exit_uploading)");
            ActionHelper.INSTANCE.showInfo(this, string);
        } else {
            String string = getString(R.string.camera_exit_unuploaded);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.camera_exit_unuploaded)");

            ActionHelper.INSTANCE.showChoice(this, string, new Function1<DialogResult, Unit>() {
                @Override
                public Unit invoke(DialogResult it) {
                    Intrinsics.checkNotNullParameter(it, "it");

                    // POSITIVE leaves without uploading; NEUTRAL calls uploadSelfie directly,
                    // skipping the connection check and the confirmation; any other result keeps
                    // the screen open.
                    switch (it) {
                        case POSITIVE:
                            finish();
                            break;
                        case NEUTRAL:
                            uploadSelfie();
                            break;
                        default:
                            break;
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public SyncType[] getSyncTasks() {
        // There is no sync work for this screen; it returns null rather than an empty array.
        return null;
    }

    @Override
    public void onInitView(Bundle savedInstanceState, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
    }

    @Override
    public void onActionSelected(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override
    public ViewMode getScreenType() {
        return ViewMode.VIEWER;
    }
}
