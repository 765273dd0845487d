/*
 * Asks ConnectivityManager afresh on every call and caches nothing; getInstance builds a new
 * checker each time.
 */
package com.drareren.startechup.jfe2021.common.data

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device is connected to a network. */
class ConnectionChecker private constructor(private val context: Context) {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the safe call gives null, and null == true is false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        fun getInstance(context: Context) = ConnectionChecker(context)
    }
}
