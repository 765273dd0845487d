/*
 * Lets the user finish a phone login by entering a verification code, either by typing it or by
 * having it filled in from an incoming SMS. An SmsReceiver is created and registered in onCreate
 * and unregistered in onDestroy. Its callback passes numeric codes to the same verifyCode used by
 * the submit button. verifyCode sends the code and the device's phone number to the repository.
 * VerifyResultHandler then saves the user's profile and hands over to FirebaseLogin, which opens
 * the main screen. Back and Cancel both return to the login screen and close this one.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.drareren.startechup.jfe2021.K4App
import com.drareren.startechup.jfe2021.device.DeviceUtils
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.databinding.ActivityVerificationBinding
import com.drareren.startechup.jfe2021.callbacks.TextCallback
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.api.Resource
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.sms.SmsReceiver

class VerificationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVerificationBinding
    private lateinit var repository: MusicRepository
    private lateinit var preferences: PreferenceStore
    private var smsReceiver: SmsReceiver? = null

    override fun onBackPressed() {
        // Back always goes to login rather than to whatever screen is underneath.
        Navigator.openLogin(this)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerificationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The repository comes from the K4App application object, so the app must run with that
        // Application class.
        repository = (application as K4App).repository
        preferences = PreferenceStore.getInstance(applicationContext)
        supportActionBar?.hide()

        // The receiver must exist before registerSmsReceiver, which does nothing while smsReceiver
        // is null.
        smsReceiver = SmsReceiver(createCodeListener())
        registerSmsReceiver()

        binding.buttonSubmit.setOnClickListener {
            val code = binding.editTextCode.text.toString()
            verifyCode(code)
        }
        binding.buttonCancel.setOnClickListener {
            Navigator.openLogin(this)
            finish()
        }
    }

    override fun onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterSmsReceiver()
        super.onDestroy()
    }

    // Fills in and submits a numeric code received by SMS
    private fun createCodeListener() = object : TextCallback{
        override fun accept(code: String) {
            // Ignores texts that are not all digits; for example "482913" is filled in and
            // submitted, while "Code: 4829" is dropped.
            if(isCodeNumeric(code)) {
                binding.editTextCode.setText(code)
                verifyCode(code)
            }
        }

    }

    private fun registerSmsReceiver() {
        smsReceiver?.let { receiver->
            val filter = IntentFilter()
            filter.addAction("android.provider.Telephony.SMS_RECEIVED")
            // Targeting Android 14, a receiver registered in code must be marked exported to get
            // broadcasts from outside the app, such as SMS_RECEIVED (the flag exists from 13 on).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            else registerReceiver(receiver, filter)
        }
    }

    private fun unregisterSmsReceiver() {
        smsReceiver?.let { receiver ->
            unregisterReceiver(receiver)
        }
    }

    private fun isCodeNumeric(text: String): Boolean{
        // matches tests the whole string, so at least one digit and nothing else are allowed.
        return Regex("\\d+").matches(text)
    }

    /**
     * The progress panel and the code-entry panel are mutually exclusive: showing one hides the
     * other.
     */
    private fun showProgress(visible: Boolean, message: String = "") {
        binding.textViewMessage.text = message
        binding.linearProcess.visibility = if(visible) View.VISIBLE else View.GONE
        binding.linearCode.visibility =  if(visible) View.GONE else View.VISIBLE
    }

    private fun updateErrorView(error: Boolean, message: String = ""){
        binding.textViewError.text = message
        // INVISIBLE instead of GONE keeps the error line's space, so the layout does not shift
        // when it appears.
        binding.textViewError.visibility = if(error) View.VISIBLE else View.INVISIBLE
    }

    private fun verifyCode(code: String){
        // Only the length is checked here, so a typed code such as "12ab" still reaches the server
        // while "123" is rejected locally.
        if(code.length < 4) {
            updateErrorView(true, "Invalid code")
        } else {
            updateErrorView(false)
            showProgress(true, "Logging in")
            // Falls back to an empty string when the device reports no number.
            val phoneNumber = DeviceUtils.getPhoneNumber(this) ?: ""
            repository.verifyPhone(code, phoneNumber, VerifyResultHandler())
        }
    }

    /**
     * Called with the repository's result; statuses other than SUCCESS and ERROR leave the screen
     * unchanged.
     */
    private inner class VerifyResultHandler:(Resource<LoginResponse?>) -> Unit{
        override fun invoke(result: Resource<LoginResponse?>) {
            if (result.status == ResultStatus.SUCCESS) {
                showProgress(false)
                // A success counts only when it carries a non-empty signHash; otherwise it is
                // shown as an invalid code.
                if (!result.data?.signHash.isNullOrEmpty()) {
                    result.data?.let { data->
                        preferences.saveUser(
                                number = data.number,
                                firstName = data.firstName,
                                lastName = data.lastName,
                                email = data.email,
                                culture = data.culture,
                                signHash = data.signHash,
                                pictureUrl = data.pictureUrl
                        )
                    }
                    // then the Firebase step of every login, which opens home
                    FirebaseLogin(this@VerificationActivity, { showProgress(true, "Logging in") }, { showProgress(false) }) {
                        // Finishing here removes verification from the back stack, so Back on the
                        // main screen does not return to it.
                        Navigator.openMain(this@VerificationActivity)
                        finish()
                    }.start(result.data)
                } else {
                    updateErrorView(true, "Invalid code")
                }
            } else if (result.status == ResultStatus.ERROR) {
                showProgress(false)
                updateErrorView(true, "Invalid code")
            }
        }
    }
}
