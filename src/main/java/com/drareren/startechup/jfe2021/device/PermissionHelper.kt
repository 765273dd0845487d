/*
 * Checks, requests and reacts to runtime permissions around a retry loop. requestPermissions asks
 * only for the permissions still missing, and calls onGranted at once when none are. The
 * activity's result callback should pass its results to handlePermissionResult. On any denial that
 * shows a dialog whose Ok goes through PermissionRetryListener back to requestPermissions with the
 * same permission list, so the request repeats until all are granted or the user stops. Activities
 * are held through WeakReference, and each entry point does nothing once the activity is gone.
 */
package com.drareren.startechup.jfe2021.device

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.lang.ref.WeakReference

object PermissionHelper {

  fun ensurePermissions(context: Context,
      requestCode: Int,
      permissions: Array<String>,
      onGranted: () -> Unit,
      onNotGranted: (() -> Unit)?) {
    // Only request code 2000 is checked; for any other code neither callback runs.
    when (requestCode) {
      2000 -> {
        val permissionsNeeded = ArrayList<String>()
        for (permission in permissions) {
          val result = ContextCompat.checkSelfPermission(context, permission)
          if (result != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission)
          }
        }
        when {
          permissionsNeeded.isEmpty() -> {
            onGranted()
          }
          else -> {
            // A missing permission is only reported through onNotGranted, which may be null;
            // nothing is requested here.
            onNotGranted?.invoke()
          }
        }
      }
      else -> {
      }
    }
  }

  fun handlePermissionResult(activity: WeakReference<Activity>,
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray,
      onGranted: () -> Unit) {
    // An empty grantResults leaves permissionCheck empty and so counts as granted.
    activity.get()?.let { act ->
      val permissionCheck = ArrayList<Int>()
      for (result in grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          permissionCheck.add(result)
        }
      }
      when {
        permissionCheck.isNotEmpty() -> {
          // the dialog explains the denial, and its Ok asks for the missing permissions again
          MaterialDialog.Builder(act)
              .content("Permission is required in order this feature work.")
              .positiveText("Ok")
              .onPositive(PermissionRetryListener(grantResults, activity, requestCode, permissions, onGranted))
              .show()
        }
        else -> {
          permissionCheck.clear()
          for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
              permissionCheck.add(result)
            }
          }
          permissionCheck.isEmpty()
        }
      }
      // This runs only when every result was granted.
      if (permissionCheck.isEmpty()) onGranted.invoke()
    }
  }

  fun requestPermissions(activity: WeakReference<Activity>,
      requestCode: Int,
      permissions: Array<String>,
      onGranted: () -> Unit) {
    activity.get()?.let { act ->
      val permissionsNeeded = ArrayList<String>()
      for (permission in permissions) {
        val result = ContextCompat.checkSelfPermission(act.applicationContext, permission)
        if (result != PackageManager.PERMISSION_GRANTED) {
          permissionsNeeded.add(permission)
        }
      }
      when {
        // Permissions already granted are left out of the request, so the system result covers
        // just the missing ones.
        permissionsNeeded.isNotEmpty() -> ActivityCompat.requestPermissions(act, permissionsNeeded.toTypedArray(), requestCode)
        else -> {
          onGranted()
        }
      }
    }
  }

  private class PermissionRetryListener(grantResult: IntArray,
      private val activity: WeakReference<Activity>,
      private val requestCode: Int,
      private val permissions: Array<String>,
      private val onGranted: () -> Unit) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
      // The retry uses the full original permission list, which requestPermissions filters again.
      requestPermissions(activity, requestCode, permissions.copyOf(), onGranted)
    }
  }
}
