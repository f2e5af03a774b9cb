/*
 * Checks the account and shop controls on the main screen's settings tab: logout, login after a
 * skipped login, and switching shop with and without a shared login across shops. Each test opens
 * the tab through the settings extension. It then reads App's global state, the DAOs through bg,
 * and the next started activity from Host.app's shadow. Changes arrive asynchronously, so results
 * are polled with Host.waitUntil before they are asserted.
 */
package com.synovik

import android.view.View
import android.widget.Button
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.synovik.Host.bg
import com.synovik.model.Instance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Selects the fifth tab and returns the same activity once its account button exists, so the
     * call chains after Host.mainScreen().
     */
    private fun MainActivity.settings(): MainActivity = apply {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_5
        Host.waitUntil("settings tab") { findViewById<Button>(R.id.accountButton) != null }
    }

    /**
     * Pops the next started activity's class name, or null when none was started; each call
     * consumes one recorded intent.
     */
    private fun started(): String? = shadowOf(Host.app).nextStartedActivity?.component?.className

    private fun MainActivity.chooseShop(position: Int) {
        val spinner = findViewById<Spinner>(R.id.shopSelectSpinner)
        // A selection made before the listener is attached would not be seen, so both the adapter
        // and the listener are awaited first.
        Host.waitUntil("shops") { spinner.adapter != null && spinner.onItemSelectedListener != null }
        spinner.setSelection(position)
    }

    @Test
    fun logoutDeletesTheUserDataAndGoesBackToTheStart() {
        val main = Host.mainScreen().settings()
        main.findViewById<Button>(R.id.openNotificationSettings).performClick()
        assertEquals(PushSettingsActivity::class.java.name, started())

        val account = main.findViewById<Button>(R.id.accountButton)
        assertEquals("Abmelden", account.text.toString())
        val device = App.deviceId
        // Logout is clicked only after the record shows activate, so the delete that logout sends
        // follows a registered token.
        Host.waitUntil("push token sent") { Host.stub.device(device).pushState == "activate" }
        account.performClick()
        Host.waitUntil("back to the start") { shadowOf(Host.app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, started())
        // Logout resets the user token, the shop time offset and both last-seen NNP ids to empty
        // or zero.
        assertEquals(listOf("", 0L, 0, 0), listOf(App.userToken, App.shoptimeDiff, App.lastNewsNNPID, App.lastTeaserNNPID))
        // The record must receive delete and the messaging token must be cleared; afterwards the
        // device id differs and no current NNPs remain stored.
        Host.waitUntil("push id deleted") { "delete" in Host.stub.device(device).pushStates && FirebaseMessaging.current == null }
        assertNotEquals(device, App.deviceId)
        assertTrue(bg { App.database.nnpDao().getCurrentNNPs(App.currentTimeStamp) }.isEmpty())
    }

    @Test
    fun withSkippedLoginTheAccountButtonLogsIn() {
        // With login skipped, the account button reads Anmelden, leads to the splash screen and
        // resets skippedLogin.
        val main = Host.mainScreen(logIn = false).settings()
        val account = main.findViewById<Button>(R.id.accountButton)
        assertEquals("Anmelden", account.text.toString())
        account.performClick()
        assertEquals(SplashActivity::class.java.name, started())
        assertFalse(App.skippedLogin)
    }

    @Test
    fun switchingShopWithoutGlobalLoginOpensTheLogin() {
        val main = Host.mainScreen().settings()
        // Choosing position 1, the uk shop, while globalSubshopLogin is off drops the user token
        // and starts LoginActivity.
        main.chooseShop(1)
        Host.waitUntil("login") { shadowOf(Host.app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, started())
        assertEquals("uk", App.currentInstanceCode)
        assertEquals("", App.userToken)
    }

    @Test
    fun switchingShopWithGlobalLoginKeepsTheSession() {
        val main = Host.mainScreen().settings()
        // globalSubshopLogin is turned on in the stored settings before the switch; the wait also
        // checks that App.appSettings reflects it.
        bg { App.database.appSettingsDao().saveAppSettings(App.database.appSettingsDao().getAppSettings()!!.apply { globalSubshopLogin = true }) }
        val token = App.userToken
        main.chooseShop(1)
        Host.waitUntil("uk shop") { App.currentShopInstance.country_code == "uk" && App.appSettings!!.globalSubshopLogin }
        // After the switch, the uk shop's NNPs are loaded (four current ones), the token is kept,
        // and no screen is started.
        Host.waitUntil("nnps reloaded") { bg { App.database.nnpDao().getCurrentNNPs(App.currentTimeStamp) }.size == 4 }
        assertEquals(token, App.userToken)
        assertEquals("uk", App.currentInstanceCode)
        assertNull(started())
    }

    @Test
    fun withOneShopTheShopChoiceIsHidden() {
        val main = Host.mainScreen()
        // Only the de instance is left in the database before the tab opens, so the tab builds its
        // shop list from one entry.
        bg {
            val de = App.database.instanceDao().getInstanceByCountryCode("de")
            App.database.instanceDao().deleteInstances()
            App.database.instanceDao().saveInstance(de)
        }
        main.settings()
        // With a single shop, the spinner and its title are hidden, yet the adapter still holds
        // that one de shop.
        Host.waitUntil("spinner hidden") { main.findViewById<View>(R.id.shopSelectSpinner).visibility == View.GONE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.shopSelectTitle).visibility)
        assertEquals(1, main.findViewById<Spinner>(R.id.shopSelectSpinner).adapter.count)
        assertEquals("de", (main.findViewById<Spinner>(R.id.shopSelectSpinner).adapter.getItem(0) as Instance).country_code)
    }
}
