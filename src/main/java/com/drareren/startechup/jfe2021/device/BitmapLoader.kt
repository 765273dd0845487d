/*
 * saveBitmap and loadBitmap are a pair over PNG files in the files folder, keyed by the same name.
 * The other calls only build cache or files paths, or remove the cache's documents folder, and
 * create nothing.
 */
package com.drareren.startechup.jfe2021.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Files of the app: bitmaps kept under its files folder by name, and downloaded files under its
 * cache folder. Every call does nothing (or gives null) once the context is gone.
 */
object BitmapLoader {

    /** The bitmap saved as [name], or null when there is none. */
    fun loadBitmap(context: WeakReference<Context>, name: String): Bitmap? =
        context.get()?.let { File(it.filesDir, name) }?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    fun saveBitmap(context: WeakReference<Context>, bitmap: Bitmap, name: String) {
        val file = context.get()?.let { File(it.filesDir, name) } ?: return
        // Overwrites any file of that name. PNG is lossless, so the quality 100 has no effect, and
        // use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** On sign-out: deletes the documents downloaded for the user. */
    fun deleteDocuments(context: WeakReference<Context>) {
        // A folder that is absent is no error; the deletion result is ignored.
        context.get()?.let { File(it.cacheDir, "documents").deleteRecursively() }
    }

    /** The folder [name] under the files folder; it is not created here. */
    fun getDirectory(context: WeakReference<Context>, name: String): File? = context.get()?.let { File(it.filesDir, name) }

    /** The file [name] (it may name sub-folders) under the cache folder, whether or not it exists. */
    fun getCachedFile(context: WeakReference<Context>, name: String): File? = context.get()?.let { File(it.cacheDir, name) }
}
