/*
 * Runs a username and password sign-in screen and sends a signed-in user on to the main screen.
 * onCreate either forwards the auto-login intent straight to VerificationActivity, or inflates the
 * layout, takes the repository from the application object, styles the screen from fetched
 * settings and wires the buttons. attemptLogin validates both fields and then reacts to each
 * repository status, switching between the progress panel and the form through showProgress and
 * showForm. A success that carries a non-empty signHash is stored in preferences and handed to
 * FirebaseLogin along with callbacks into this activity.
 */
package com.drareren.startechup.jfe2021.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import com.drareren.startechup.jfe2021.K4App
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.device.AppConfig
import com.drareren.startechup.jfe2021.device.FirestoreContacts
import com.drareren.startechup.jfe2021.device.LoginType
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.device.RequirementLevel
import com.drareren.startechup.jfe2021.device.ViewHelper
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.repository.MusicRepository
import com.drareren.startechup.jfe2021.api.response.LoginResponse
import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import com.drareren.startechup.jfe2021.databinding.ActivityLoginBinding
import commons.ui.view.ext.gone
import commons.ui.view.ext.hide
import commons.ui.view.ext.show

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    private lateinit var repository: MusicRepository
    private lateinit var preferences: PreferenceStore
    private lateinit var auth: FirebaseAuth

    private var registration: ListenerRegistration? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With a readable phone number the attendee signs in by the code sent to it.
        if (intent.getSerializableExtra("key-login-type") == LoginType.AUTO_LOGIN) {
            startActivity(Intent(this, VerificationActivity::class.java))
            finish()
            // Returning here is required because binding and the other lateinit fields stay
            // uninitialised on this path, and any later access to them would throw.
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The cast assumes the application object is a K4App; any other application class throws
        // ClassCastException here.
        repository = (application as K4App).repository
        preferences = PreferenceStore.getInstance(applicationContext)
        auth = FirebaseAuth.getInstance()

        supportActionBar?.hide()

        repository.submitTitle(title as String)
        loadLogo()

        repository.fetchSettings {
            // When the settings carry no backgroundColor, the colorPrimary string is used instead;
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            binding.loginView.background = ColorDrawable(Color.parseColor((it.data?.backgroundColor ?:  getString(R.color.colorPrimary))))
        }

        // The continue link is shown, and given a listener, only when login is OPTIONAL, so any
        // other requirement level leaves the login button as the only way forward.
        updateContinueVisibility()
        if (AppConfig.loginRequirement == RequirementLevel.OPTIONAL) {
            binding.textViewLoginContinue.setOnClickListener { navigateToMain() }
        }
        setupViews()
    }

    private fun loadLogo() {
        repository.fetchSettings {

            Glide
                .with(applicationContext)
                .asBitmap()
                .load(it.data?.logoUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}


                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        ViewHelper.hide(binding.imageView3)
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        binding.imageView3.setImageBitmap(resource)
                        ViewHelper.show(binding.imageView3)
                    }
                })
        }
    }

    private fun attemptLogin() {
        // Validation stops at the first empty field, so only one error message is shown at a time.
        if (!validateInputs()) return
        val username = binding.editTextUsername.text.toString()
        val password = binding.editTextPassword.text.toString()

        // The callback is handled per status: LOADING swaps in the progress panel, and SUCCESS or
        // ERROR brings the form back before any message is shown.
        repository.login(username, password) { response ->
            when (response.status) {
                ResultStatus.LOADING -> showProgress()
                ResultStatus.SUCCESS -> {
                    showForm()
                    // A SUCCESS status alone does not mean the credentials were accepted. A
                    // missing or empty signHash counts as a rejection and shows the response's
                    // errorMsg, or an empty string when that is null too.
                    if(response.data?.signHash .isNullOrEmpty()){
                        showError(response.data?.errorMsg ?: "")
                    }else {
                        savePreferences(response.data)
                        // The method references let FirebaseLogin drive this screen's progress and
                        // form state, and the final move to the main screen.
                        FirebaseLogin(this, ::showProgress, ::showForm, ::navigateToMain).start(response.data)
                    }
                }
                ResultStatus.ERROR -> {
                    showForm()
                    showError(getString(R.string.error_login_failed))
                }
            }
        }
    }

    /**
     * Runs only after validateUsername has passed. For example, an empty password with a filled
     * username shows invalid_password and blocks the login call.
     */
    private fun validatePassword(): Boolean {
        if (binding.editTextPassword.text.toString().isNotEmpty()) {
            hideLoginError()
        } else {
            val errorMessage = getString(R.string.invalid_password)
            showError(errorMessage)
            return false
        }
        return true
    }

    /**
     * A non-empty username clears any earlier error, so a message left over from a previous
     * attempt disappears once the field is filled.
     */
    private fun validateUsername(): Boolean {
        return if (binding.editTextUsername.text.toString().isNotEmpty()) {
            hideLoginError()
            true
        } else {
            val errorMessage = getString(R.string.invalid_username)
            showError(errorMessage)
            false
        }
    }

    private fun validateInputs(): Boolean {
        if (!validateUsername()) return false
        if (!validatePassword()) return false
        return true
    }

    private fun navigateToMain() {
        Navigator.openMain(this)
        // Finishing takes the login screen off the back stack, so pressing back from the main
        // screen does not return here.
        finish()
    }

    private fun savePreferences(loginResponse: LoginResponse?) {
        // A null response saves nothing.
        loginResponse?.let { preferences.saveLoginData(it.number, it.firstName, it.lastName, it.email, it.culture, it.signHash, it.pictureUrl) }
    }

    private fun setupViews() {
        // The screen starts in the form state, with the progress panel removed from the layout.
        binding.linearLoginProcess.visibility = android.view.View.GONE
        binding.linearLoginForm.visibility = android.view.View.VISIBLE
        binding.buttonLogin.setOnClickListener { attemptLogin() }
    }

    private fun updateContinueVisibility() {

        binding.textViewLoginContinue.visibility =
            if (AppConfig.loginRequirement == RequirementLevel.OPTIONAL) {
                View.VISIBLE
            } else {
                View.GONE
            }

    }

    private fun observeContact() {
        registration = FirestoreContacts.INSTANCE.listenToCurrentContact { contact ->
            if (contact.isNetworkEnable)
                FirebaseMessaging.getInstance().subscribeToTopic(contact.authId)
            else
                FirebaseMessaging.getInstance().unsubscribeFromTopic(contact.authId)
            navigateToMain()
        }
    }

    private fun showError(message: String) {
        binding.textViewLoginError.text = message
        binding.textViewLoginError.show()
    }

    private fun hideLoginError() {
        // The text is cleared as well as the view hidden, so a later show with new text never
        // briefly displays the old message.
        binding.textViewLoginError.text = ""
        binding.textViewLoginError.gone()
    }

    private fun showProgress() {
        binding.textViewLoginMessage.text = getString(R.string.message_login)
        binding.linearLoginProcess.show()
        binding.linearLoginForm.hide()
        binding.textViewLoginContinue.hide()
    }

    private fun showForm() {
        binding.textViewLoginMessage.text = ""
        binding.linearLoginProcess.hide()
        binding.linearLoginForm.show()
        // The continue link's visibility is recomputed here rather than simply shown, because
        // showProgress hides it whatever the login requirement is.
        updateContinueVisibility()
    }

    override fun onDestroy() {
        registration?.remove()
        super.onDestroy()
    }
}
