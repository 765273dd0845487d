/*
 * Both methods have empty defaults; implementers override only those they need.
 */
package com.drareren.startechup.jfe2021.activities.base

/** Told when the shell screen starts loading its settings and when they are loaded. */
interface LoadingCallback {
    fun onLoadStarted() {}

    fun onLoadCompleted() {}
}
