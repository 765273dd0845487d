/*
 * Walks the login flows from the splash screen. On a phone with a SIM the app picks auto login and
 * shows the verification screen, whose cancel button leads to password login. The tests check each
 * flow's field errors and server errors, then the stored sign hash, the Firebase user and the
 * saved contact. One test delivers an SMS built by sms() the way the phone would broadcast it.
 */
package com.drareren.startechup.jfe2021.activities

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.drareren.startechup.jfe2021.settle
import com.drareren.startechup.jfe2021.AppTest
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.splash.SplashActivity
import com.drareren.startechup.jfe2021.core.preferences.PreferenceStore
import com.drareren.startechup.jfe2021.device.LoginType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /** From the launcher, once the policy is accepted, on a phone whose number the app reads. */
    private fun verificationScreen(): VerificationActivity {
        prefs.markAccepted("gdpr")
        phoneWithSim(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Splash gives the next screen, which gives the login screen; its login type must be
        // AUTO_LOGIN before its own next screen is taken as the verification screen.
        val login = nextScreen(nextScreen(launch(SplashActivity::class.java)))
        assertEquals(LoginType.AUTO_LOGIN, login.intent.getSerializableExtra("key-login-type"))
        return nextScreen(login) as VerificationActivity
    }

    private fun passwordLogin(): LoginActivity {
        val verification = verificationScreen()
        verification.find<View>(R.id.buttonCancel).performClick()
        return nextScreen(verification) as LoginActivity
    }

    private fun LoginActivity.submit(user: String, password: String) {
        find<EditText>(R.id.editTextUsername).setText(user)
        find<EditText>(R.id.editTextPassword).setText(password)
        find<View>(R.id.buttonLogin).performClick()
    }

    /** An SMS from [sender] saying [text], as the phone broadcasts it (a GSM SMS-DELIVER PDU). */
    private fun sms(sender: String, text: String): Intent {
        // Phone digits are written as semi-octets: an odd count is padded with F and each pair is
        // swapped, so 12345 becomes 12345F and then 2143F5.
        val digits = sender.trimStart('+').let { if (it.length % 2 == 1) it + "F" else it }
        val address = digits.chunked(2).joinToString("") { it.reversed() }
        val septets = text.map { it.code }
        // Characters are packed at seven bits each into bytes, rounded up, so six characters take
        // (42 + 7) / 8 = 6 bytes.
        val packed = ByteArray((septets.size * 7 + 7) / 8)
        septets.forEachIndexed { i, c ->
            val bit = i * 7
            // Character i starts at bit 7i. Its low bits go into byte 7i / 8, shifted left by 7i %
            // 8, and toByte() drops whatever passes bit 7.
            packed[bit / 8] = (packed[bit / 8].toInt() or (c shl (bit % 8))).toByte()
            // At an offset of 0 or 1 all seven bits fit in one byte. From offset 2 up, the high
            // bits spill into the next byte; for example, i = 1 starts at bit 7 and puts c shr 1
            // into byte 1.
            if (bit % 8 > 1) packed[bit / 8 + 1] = (packed[bit / 8 + 1].toInt() or (c shr (8 - bit % 8))).toByte()
        }
        // The first length byte counts the sender's digits without the F padding, and the last
        // length byte counts characters, not packed bytes.
        val hex = "0004" + "%02X".format(sender.trimStart('+').length) + "91" + address + "0000" + "12601710300000" +
                "%02X".format(septets.size) + packed.joinToString("") { "%02X".format(it) }
        val pdu = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The PDU goes into the pdus extra as a one-element array, with the format given as 3gpp.
        return Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    @Test
    fun passwordLoginChecksTheFieldsShowsTheServersErrorAndSignsTheAttendeeInToHome() {
        val login = passwordLogin()
        val error = login.find<TextView>(R.id.textViewLoginError)
        assertTrue(login.find<View>(R.id.textViewLoginContinue).isShown)
        // Fields are checked in order, so an empty username reports invalid_username even though
        // the password is empty too. The wrong password then waits for the server's message and
        // stores no sign hash.
        login.submit("", "")
        assertEquals(login.getString(R.string.invalid_username), error.text.toString())
        login.submit("cmarchetti", "")
        assertEquals(login.getString(R.string.invalid_password), error.text.toString())
        login.submit("cmarchetti", "wrong")
        await { error.text.toString().takeIf { it == "Wrong username or password" } }
        assertNull(prefs.get<String>(PreferenceStore.HashField.SIGNHASH))

        login.submit("cmarchetti", "Endo-2021!")
        // The right password leads to home, stores SIGN_HASH and signs in a Firebase user, and the
        // fullName saved in that user's document is what the action bar shows.
        val home = nextScreen(login) as MainActivity
        assertEquals(SIGN_HASH, prefs.get<String>(PreferenceStore.HashField.SIGNHASH))
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("10452@login.example", user.email)
        val contact = FirebaseFirestore.getInstance().collection("users").document(user.uid).get()
        assertEquals("Camille Marchetti", await { contact.takeIf { it.isComplete } }.result!!.get("fullName"))
        assertEquals("Camille Marchetti", home.find<TextView>(R.id.textViewActionBarLogin).text.toString())
    }

    @Test
    fun continuingWithoutLoginOpensHomeAsAGuest() {
        val login = passwordLogin()
        login.find<View>(R.id.textViewLoginContinue).performClick()
        val home = nextScreen(login) as MainActivity
        assertEquals(home.getString(R.string.login), home.find<TextView>(R.id.textViewActionBarLogin).text.toString())
        assertNull(prefs.get<String>(PreferenceStore.HashField.SIGNHASH))
    }

    @Test
    fun aVerificationCodeIsCheckedWithTheServerAndOneFromAnSmsSignsTheAttendeeIn() {
        val verification = verificationScreen()
        val error = verification.find<TextView>(R.id.textViewError)
        // The three-digit code's error is read straight after the click, the six-digit code's
        // error only after settle(), and neither code starts another screen.
        verification.find<EditText>(R.id.editTextCode).setText("123")
        verification.find<View>(R.id.buttonSubmit).performClick()
        assertEquals("Invalid code", error.text.toString())
        verification.find<EditText>(R.id.editTextCode).setText("000000")
        verification.find<View>(R.id.buttonSubmit).performClick()
        settle()
        assertEquals("Invalid code", error.text.toString())
        assertNull(shadowOf(verification).nextStartedActivity)

        // The broadcast SMS's text fills the code field and leads to home, storing the sign hash
        // and the first name.
        app.sendBroadcast(sms("+33612345678", "482913"))
        assertTrue(nextScreen(verification) is MainActivity)
        assertEquals("482913", verification.find<EditText>(R.id.editTextCode).text.toString())
        assertEquals(SIGN_HASH, prefs.get<String>(PreferenceStore.HashField.SIGNHASH))
        assertEquals("Camille", prefs.get<String>(PreferenceStore.HashField.FIRSTNAME))
    }
}
