/*
 * Copies one URL into documents/ under the cache folder on AsyncTask's worker thread and passes
 * each step to the callback on the main thread. The result of doInBackground becomes the argument
 * of onComplete: null on success, or an error text.
 */
package com.drareren.startechup.jfe2021.download

import android.content.Context
import android.os.AsyncTask
import com.drareren.startechup.jfe2021.device.BitmapLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Downloads the URL given to execute into documents/[fileName] under the cache folder, on a
 * background thread. [callback] hears of the start, the progress and the end on the main thread;
 * after cancel(true) it hears nothing more.
 */
@Suppress("DEPRECATION")
class DownloadTask(
    private val context: WeakReference<Context>,
    private val fileName: String,
    private val callback: DownloadCallback
) : AsyncTask<String, Int, String?>() {

    override fun onPreExecute() = callback.onStart()

    /** Null once the file is written, else the error's message. */
    override fun doInBackground(vararg urls: String): String? {
        // Without a target file no request is made, and onComplete gets this message.
        val file = BitmapLoader.getCachedFile(context, "documents" + File.separator + fileName) ?: return "No folder to write to"
        return try {
            file.parentFile?.mkdirs()
            val connection = URL(urls[0]).openConnection()
            // The length is -1 when the server sends none, and then no progress is reported below.
            val length = connection.contentLength
            connection.getInputStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var written = 0L
                    var count = input.read(buffer)
                    // After a cancel the copy stops at the next chunk.
                    while (count != -1 && !isCancelled) {
                        output.write(buffer, 0, count)
                        written += count
                        // The product is computed as a Long so it cannot overflow: 409600 of
                        // 819200 bytes gives 50.
                        if (length > 0) publishProgress((written * 100 / length).toInt())
                        count = input.read(buffer)
                    }
                }
            }
            null
        } catch (e: IOException) {
            // Some exceptions have no message, so toString keeps the result non-null; a null
            // result would report success.
            e.message ?: e.toString()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) = callback.onProgress(values[0] ?: 0)

    override fun onPostExecute(result: String?) = callback.onComplete(result)
}
