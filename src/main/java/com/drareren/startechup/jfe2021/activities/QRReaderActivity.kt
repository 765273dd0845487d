/*
 * Scans a QR code with the camera, opens the web viewer when the result is an HTTPS link, and then
 * closes. The scanner view is built and added to its container in onCreate. onResume makes this
 * activity the result handler and starts the camera, and onPause stops the camera, so the camera
 * runs only while the screen is in front. Every scan result ends the activity, whether or not it
 * opened a page.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityQrReaderBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QRReaderActivity : BaseShellActivity(), ZXingScannerView.ResultHandler {

    private lateinit var binding: ActivityQrReaderBinding
    /**
     * Set in onCreate, which always runs before the onResume and onPause calls that dereference
     * it.
     */
    private var scannerView: ZXingScannerView? = null

    /**
     * Returning null asks the shell for no syncs.
     */
    override fun getSyncTasks(): Array<SyncType>? = null
    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repo.submitTitle(title as String)
        val view = ZXingScannerView(this)
        scannerView = view
        binding.scannerContainer.addView(view)
    }

    override fun onInitView(saveInstance: Bundle?, intent: Intent) {}

    override fun onActionSelected(view: View) {}

    override fun handleResult(rawResult: Result) {
        // Only HTTPS links read from the code are opened
        if (rawResult.text.startsWith("https:")) {
            Navigator.openWebViewer(
                this, "SCAN QR CODE",
                rawResult.text, pref.read<String>(PreferenceStore.AuthField.SIGNHASH)
            )
        }
        // This runs for every result, so a code with no HTTPS link also closes the scanner.
        finish()
    }

    override fun onPause() {
        super.onPause()
        scannerView!!.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        scannerView!!.setResultHandler(this)
        scannerView!!.startCamera()
    }
}
