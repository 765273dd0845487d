package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity
import com.drareren.startechup.jfe2021.activities.base.ViewMode
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.core.storage.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityQrReaderBinding
import com.drareren.startechup.jfe2021.services.sync.SyncType
import f.d.j.n_2

class QRReaderActivity : BaseShellActivity(), j.a.a.b.a.b {

    private lateinit var binding: ActivityQrReaderBinding
    private var scannerView: j.a.a.b.a? = null

    override val syncTasks: Array<SyncType>? = null
    override val screenType: ViewMode
        get() = ViewMode.VIEWER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrReaderBinding.inflate(layoutInflater)
        repo.submitTitle(title as String)
        val view = j.a.a.b.a(this)
        scannerView = view
        binding.scannerContainer.addView(view)
    }

    override fun onInitView(saveInstance: Bundle?, intent: Intent) {}

    override fun onActionSelected(view: View) {}

    override fun j(rawResult: n_2) {
        // Only HTTPS links read from the code are opened
        if (rawResult.f().startsWith("https:")) {
            Navigator.openWebViewerWithTitle(
                this, "SCAN QR CODE",
                rawResult.f(), prefs.read<String>(PreferenceStore.AuthField.SIGNHASH)
            )
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        scannerView!!.g()
    }

    override fun onResume() {
        super.onResume()
        scannerView!!.setResultHandler(this)
        scannerView!!.e()
    }
}
