/*
 * Tests the selfie screen reached from the home tile: taking, confirming and uploading a picture,
 * retaking it, the question asked on leaving with an unsent one, and uploads with no network or a
 * stopped server. selfieScreen grants the camera permission before the screen opens. press clicks
 * a button of the latest dialog and idles the main looper, so the click takes effect before the
 * next check. message waits until a text is among the screen's shown texts.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drareren.startechup.jfe2021.snapshot
import com.drareren.startechup.jfe2021.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SelfieTest : FromHome() {

    private fun selfieScreen(): CameraActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val home = home()
        tapTile(home, "Selfie")
        return nextScreen(home) as CameraActivity
    }

    private fun preview(screen: CameraActivity): ImageView = screen.findViewById(R.id.cameraPreview)!!

    private fun shown(screen: CameraActivity, id: Int) = screen.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** Presses [button] of the dialog shown last; the dialog hands the press on through the main looper. */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun message(screen: CameraActivity, text: String) = await { texts(screen).takeIf { text in it } }

    @Test
    fun aSelfieIsTakenConfirmedAndUploaded() {
        signIn()
        val screen = selfieScreen()
        capture(screen)
        // The preview holds a 40-pixel-wide bitmap; the saved file is decoded at the end to the
        // same width.
        assertEquals(40, (preview(screen).drawable as BitmapDrawable).bitmap.width)
        // After a capture, the preview, upload and retake controls are shown and the live camera
        // view is hidden.
        assertTrue(shown(screen, R.id.cameraPreview) && shown(screen, R.id.buttonUpload) && shown(screen, R.id.buttonRetake))
        assertFalse(shown(screen, R.id.camera))
        snapshot(screen, "selfie")

        screen.findViewById<View>(R.id.buttonUpload)!!.performClick()
        // Nothing reaches the server until the confirmation dialog is accepted.
        assertNull(server.selfie(SIGN_HASH))
        press(DialogInterface.BUTTON_POSITIVE)
        message(screen, "Photo uploaded")
        // single() fails unless exactly one file was saved in that private directory; its bytes
        // must equal what the server received.
        val file = app.getDir("JNI2021", Context.MODE_PRIVATE).listFiles()!!.single()
        assertArrayEquals(file.readBytes(), server.selfie(SIGN_HASH))
        assertEquals(40, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun retakeClearsThePictureAndLeavingWithAnUnsentOneAsksFirst() {
        val screen = selfieScreen()
        capture(screen)
        screen.onBackPressed()
        assertEquals(app.getString(R.string.camera_exit_unuploaded),
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Declining keeps the screen open with the picture.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(screen.isFinishing)

        screen.findViewById<View>(R.id.buttonRetake)!!.performClick()
        // Retake returns to the camera state: camera and capture button shown, preview and upload
        // hidden.
        assertTrue(shown(screen, R.id.camera) && shown(screen, R.id.buttonCapture))
        assertFalse(shown(screen, R.id.cameraPreview) || shown(screen, R.id.buttonUpload))
        capture(screen)
        screen.onBackPressed()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anUploadWithoutAConnectionOrToAFailingServerTellsTheUser() {
        signIn()
        val screen = selfieScreen()
        capture(screen)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the same network can be restored once the offline case is checked.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        screen.findViewById<View>(R.id.buttonUpload)!!.performClick()
        message(screen, "Upload not possible due to internet connection error")
        assertTrue(shown(screen, R.id.textViewNoConnection))
        // Without a network the upload is refused before any confirmation dialog appears.
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // With the network back but the server stopped, the upload gets past the connection check
        // and fails only after confirming.
        server.stop()
        screen.findViewById<View>(R.id.buttonUpload)!!.performClick()
        assertFalse(shown(screen, R.id.textViewNoConnection))
        press(DialogInterface.BUTTON_POSITIVE)
        message(screen, "Photo upload failed")
        // The progress layout is hidden again after the failure.
        assertFalse(shown(screen, R.id.linearUploadProgress))
    }
}
