/*
 * Lets a download report its start, its percent progress and its end, where a null error means the
 * file was written.
 */
package com.drareren.startechup.jfe2021.download

/** What a [DownloadTask] reports, on the main thread. */
interface DownloadCallback {
    fun onStart()

    /** [progress] in percent of the file's length, when the server gives it. */
    fun onProgress(progress: Int)

    /** [error] is null once the file is written, else what went wrong. */
    fun onComplete(error: String?)
}
