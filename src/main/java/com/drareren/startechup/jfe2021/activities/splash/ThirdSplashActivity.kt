package com.drareren.startechup.jfe2021.activities.splash

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.drareren.startechup.jfe2021.databinding.ActivitySecondSplashBinding
import com.drareren.startechup.jfe2021.device.BitmapLoader
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import java.lang.ref.WeakReference

/** Shows the stored splash image, then after a delay navigates on depending on
 * whether the GDPR preference has been set.
 * */
class ThirdSplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySecondSplashBinding
    protected lateinit var pref: PreferenceStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySecondSplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref= PreferenceStore.from(applicationContext)
        // Optional extra. Color.parseColor throws on an unparsable string. Without the extra, the
        // layout's background stays, as it does with an unparsable one.
        intent.extras?.getString("key-bitmap-background")?.let { it ->
            runCatching { binding.splash.setBackgroundColor(Color.parseColor(it)) }
        }
        binding.splash.setImageBitmap(BitmapLoader.loadBitmap(WeakReference(this),"file-second-splash"))
        DeviceUtils.runDelayed(2000) {
            val gdpr = pref.get<String>(PreferenceStore.IntField.GDPR)
            // A null or empty GDPR value counts as unset, so the GDPR screen comes first.
            if (gdpr.isNullOrEmpty()) {
                // Both routes pass finish() as the callback, so the splash closes when the
                // navigator calls it.
                Navigator.openGdpr(this) { finish() }
            } else {
                Navigator.openWithStoredLogin(this) { finish() }
            }
        }
    }
}
