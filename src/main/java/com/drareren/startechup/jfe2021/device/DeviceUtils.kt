/*
 * Collects stateless device helpers that any caller with a Context can use: delayed execution on
 * the caller's looper, reading the SIM line number in international form, launcher badge counts,
 * showing and hiding the soft keyboard, and a plain-text share chooser. No member keeps state
 * between calls.
 */
package com.drareren.startechup.jfe2021.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import me.leolin.shortcutbadger.ShortcutBadger

object DeviceUtils {

  fun runDelayed(delay: Int, action: () -> Unit) {
    // The no-argument Handler binds to the calling thread's Looper, so the action runs on that
    // thread and the caller must have one.
    val handler = Handler()
    handler.postDelayed(DelayedRunnable(action), delay.toLong())
  }

  /**
   * Returns null when READ_PHONE_STATE is denied or the line number is null or empty. Otherwise
   * the SIM country ISO, uppercased, is the default region, so "0612345678" with "fr" becomes
   * "+33612345678". A number that fails to parse is returned unchanged.
   */
  fun getPhoneNumber(ctx: Context): String? {
    val permission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
    var number: String? = null

    when {
      permission == PackageManager.PERMISSION_DENIED -> {
        // without the permission there is no number
      }
      else -> {
        val telephony = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val lineNumber = telephony.line1Number
        val simCountryISO = telephony.simCountryIso

        if (lineNumber != null && lineNumber.isNotEmpty()) {
          val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
          try {
            val phoneNumber: Phonenumber.PhoneNumber = phoneUtil.parse(lineNumber, simCountryISO.uppercase())
            number = "+${phoneNumber.countryCode}${phoneNumber.nationalNumber}"
          } catch (e: NumberParseException) {
            e.printStackTrace()
            number = lineNumber
          }
        }
      }
    }
    return number
  }

  fun setBadgeCount(ctx: Context, count: Int) {
    when {
      // Zero or a negative count removes the badge instead of showing it.
      count > 0 -> ShortcutBadger.applyCount(ctx, count)
      else -> ShortcutBadger.removeCount(ctx)
    }
  }

  fun toggleKeyboard(ctx: Context, editText: EditText, show: Boolean) {
    val inputMgr: InputMethodManager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    when {
      // Showing needs the view itself, while hiding uses the EditText's window token with no
      // flags.
      show -> inputMgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
      else -> inputMgr.hideSoftInputFromWindow(editText.windowToken, 0)
    }
  }

  fun shareText(ctx: Context, text: String) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "text/plain"
    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(shareIntent, "Share using"))
  }

  private class DelayedRunnable internal constructor(private val action: () -> Unit) : Runnable {

    override fun run() {
      action()
    }
  }
}
