/*
 * Holds the three executors the repository uses. Tasks on diskIO run one at a time in the order
 * they were sent. Network calls share at most three threads. mainThread posts each command to the
 * main looper's queue, so the command runs after whatever that queue already holds.
 */
package com.drareren.startechup.jfe2021.repository

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The threads the repository works on: one for the database, a pool for the network, and the main thread. */
class AppExecutors(
        private val diskIO: Executor = Executors.newSingleThreadExecutor(),
        private val networkIO: Executor = Executors.newFixedThreadPool(3),
        private val mainThread: Executor = MainThreadExecutor()) {

    fun diskIO() = diskIO

    fun networkIO() = networkIO

    fun mainThread() = mainThread

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // post only queues the command; execute returns before the command runs.
            handler.post(command)
        }
    }
}
