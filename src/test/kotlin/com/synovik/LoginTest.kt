/*
 * Checks the login screen against the stub backend, every test starting from Host.loginScreen,
 * which resets the app and walks from the launcher to the chosen shop's login. The tests cover the
 * second shop's texts, a good login, where errors appear, an empty field, skipping login and the
 * links below the form.
 */
package com.synovik

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.synovik.Host.logIn
import com.synovik.webrequests.WebRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun theSecondShopsLoginScreenUsesItsStringsAndHidesSkipLogin() {
        // Position 1 in the shop spinner is the uk shop, whose login hides the skip button.
        val login = Host.loginScreen(1)
        assertEquals("uk", App.currentInstanceCode)
        assertEquals("Log in", login.findViewById<TextView>(R.id.loginTitle).text)
        assertEquals("Log in", login.findViewById<Button>(R.id.loginButton).text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.skipLogin).visibility)
    }

    @Test
    fun theRightPasswordOpensTheMainScreenWithTokenAndShopTimeStored() {
        Host.loginScreen(0).logIn("anna@example.com", "sonne123")
        Host.next(MainActivity::class.java)
        // The stored token must match the one the stub issued for this device, and the shop time
        // offset must lie within 2 of zero.
        assertEquals(Host.stub.device(App.deviceId).token, App.userToken)
        assertTrue(abs(App.shoptimeDiff) <= 2)
    }

    @Test
    fun loginErrorsAreShownWhereTheyBelong() {
        val login = Host.loginScreen(0)
        val mail = login.findViewById<TextInputLayout>(R.id.mailInputContainer)
        val pass = login.findViewById<TextInputLayout>(R.id.passInputContainer)
        login.logIn("nobody@example.com", "x")
        Host.waitUntil("user error") { mail.error != null }
        assertEquals("Unbekannter Benutzer", mail.error)

        // A second attempt moves the error: the wrong password marks the password field and clears
        // the mail field's error.
        login.logIn("anna@example.com", "wrong")
        Host.waitUntil("password error") { pass.error != null }
        assertEquals("Falsches Passwort", pass.error)
        assertNull(mail.error)

        // A code tied to no field is passed straight in; the test expects it in the general
        // errorMessage view, with no token stored after all three failures.
        login.showErrorMessage(WebRequest.ErrorDTO("2001"))
        val general = login.findViewById<TextView>(R.id.errorMessage)
        assertEquals(View.VISIBLE, general.visibility)
        assertEquals("Anmeldung fehlgeschlagen", general.text)
        assertEquals("", App.userToken)
    }

    @Test
    fun anEmptyFieldSendsNothing() {
        val login = Host.loginScreen(0)
        login.logIn("anna@example.com", "")
        // Nothing should happen, so there is no condition to wait for; a short sleep and one idle
        // give a stray request time to show in the stub.
        Thread.sleep(300)
        Host.idle()
        assertNull(Host.stub.devices[App.deviceId])
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    @Test
    fun skipLoginRegistersTheDeviceAndOpensTheMainScreen() {
        val login = Host.loginScreen(0)
        login.findViewById<View>(R.id.skipLogin).performClick()
        Host.next(MainActivity::class.java)
        assertTrue(Host.stub.device(App.deviceId).registered)
        assertTrue(App.skippedLogin)
        assertEquals("", App.userToken)
    }

    @Test
    fun loginLinksOpenTheShopPagesAndPrivacyWithoutUrlHides() {
        val login = Host.loginScreen(0)
        val base = Host.stub.baseUrl + "de/"
        // Forgot password opens the shop base itself, the others its register and privacy pages,
        // each in WebviewActivity titled with the link text.
        for ((id, url) in listOf(R.id.forgetPassword to base, R.id.newAccount to base + "register", R.id.privacy to base + "privacy")) {
            val link = login.findViewById<TextView>(id)
            link.performClick()
            val web = shadowOf(Host.app).nextStartedActivity
            assertEquals(WebviewActivity::class.java.name, web.component!!.className)
            assertEquals(link.text, web.getStringExtra(WebviewActivity.TITLE))
            assertEquals(url, web.getStringExtra(WebviewActivity.URL))
        }

        // performClick runs the listener even on an invisible view, so this checks that the uk
        // shop, without a privacy URL, starts no WebviewActivity.
        val uk = Host.loginScreen(1)
        uk.findViewById<View>(R.id.privacy).performClick()
        assertEquals(View.INVISIBLE, uk.findViewById<View>(R.id.privacy).visibility)
        assertFalse(shadowOf(Host.app).nextStartedActivity?.component?.className == WebviewActivity::class.java.name)
    }
}
