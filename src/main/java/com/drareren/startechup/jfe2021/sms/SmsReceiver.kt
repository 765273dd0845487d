/*
 * Forwards the bodies of incoming SMS to a callback.
 */
package com.drareren.startechup.jfe2021.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.drareren.startechup.jfe2021.callbacks.TextCallback

/** Hands the text of each received SMS to [callback]. */
class SmsReceiver(private val callback: TextCallback) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // One intent can carry several message parts, and each part's body reaches the callback
        // separately.
        Telephony.Sms.Intents.getMessagesFromIntent(intent).forEach { callback.accept(it.messageBody) }
    }
}
