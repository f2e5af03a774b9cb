/*
 * Exercises the push screens under Robolectric: each test starts the main screen through Host,
 * reaches PushSettingsActivity from the fifth bottom-navigation tab, and checks the views against
 * the device record that Host.stub keeps under App.deviceId. Switch toggles, the birthday and the
 * push token travel from the UI to that record. The writes land after the click returns, so the
 * tests poll the record with Host.waitUntil before asserting. The messaging client keeps its token
 * in FirebaseMessaging.current, so deleting it makes the next read create a new token and pass it
 * to onNewToken.
 */
package com.synovik

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.synovik.firebase.FirebaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Selects navigation_5 and waits until the settings layout holds its notification button. It
     * then clicks the button and returns the activity that the click started. logIn is passed on
     * to Host.mainScreen, so the no-account case reaches the same screen.
     */
    private fun pushSettings(logIn: Boolean = true): PushSettingsActivity {
        val main = Host.mainScreen(logIn)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_5
        Host.waitUntil("settings tab") { main.findViewById<Button>(R.id.openNotificationSettings) != null }
        main.findViewById<Button>(R.id.openNotificationSettings).performClick()
        return Host.next(PushSettingsActivity::class.java)
    }

    private fun PushSettingsActivity.switch(id: Int) = findViewById<Switch>(id)

    /**
     * A getter, so each use re-reads the device record's notification settings as they are at that
     * moment, not as they were when first read.
     */
    private val settings get() = Host.stub.device(App.deviceId).notificationSettings

    @Test
    fun pushSettingsShowTheShopsSwitchesAndSendEachToggle() {
        val push = pushSettings()
        // When logged in, the header shows the active text in green, and the shop settings replace
        // the no-account view.
        assertEquals("Benachrichtigungen aktiv", push.findViewById<TextView>(R.id.notif_active_inidcator).text)
        assertEquals(push.getColor(android.R.color.holo_green_dark), push.findViewById<TextView>(R.id.notif_active_inidcator).currentTextColor)
        assertEquals(View.VISIBLE, push.findViewById<View>(R.id.shopsettings_container).visibility)
        assertEquals(View.GONE, push.findViewById<View>(R.id.noaccount_container).visibility)
        // Of the three shop switches, orders and birthday are shown and the shopping-cart switch
        // stays gone.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.orders_switch, R.id.birthday_switch, R.id.shoppingcart_switch).map { push.switch(it).visibility })
        // The orders switch turns on only once the settings fetched from the record arrive, so
        // this waits for it before reading birthday, which starts unchecked.
        Host.waitUntil("settings from the stub") { push.switch(R.id.orders_switch).isChecked }
        assertFalse(push.switch(R.id.birthday_switch).isChecked)

        // Turning birthday on writes it to the record, and delivery_notification stays true beside
        // the new value.
        push.switch(R.id.birthday_switch).performClick()
        Host.waitUntil("birthday setting sent") { settings["birthday_greetings"] == true }
        assertEquals(true, settings["delivery_notification"])

        Host.stub.device(App.deviceId).token = null // the shop ended the session: the stub refuses
        push.switch(R.id.orders_switch).performClick()
        // After the refused request, the orders switch is set back to checked and a toast shows
        // the error text, while the record still holds true.
        Host.waitUntil("switch turned back") { push.switch(R.id.orders_switch).isChecked }
        assertEquals("Error - 2010", ShadowToast.getTextOfLatestToast())
        assertEquals(true, settings["delivery_notification"])

        Host.stub.device(App.deviceId).token = "again"
        // Offline, the click leaves the birthday switch checked and the record unchanged at true,
        // so nothing is awaited here.
        Host.network(online = false)
        push.switch(R.id.birthday_switch).performClick()
        assertTrue(push.switch(R.id.birthday_switch).isChecked)
        assertEquals(true, settings["birthday_greetings"])

        // The system-settings button opens Android's per-app notification settings page.
        push.findViewById<Button>(R.id.button_system_settings).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(push).nextStartedActivity.action)
    }

    @Test
    fun withoutATokenTheNoAccountViewOffersLogin() {
        // Without login there is no user token, so the no-account view with its login button
        // replaces the shop settings.
        val push = pushSettings(logIn = false)
        assertEquals(View.VISIBLE, push.findViewById<View>(R.id.noaccount_container).visibility)
        assertEquals(View.GONE, push.findViewById<View>(R.id.shopsettings_container).visibility)
        val login = push.findViewById<Button>(R.id.button_set_account)
        assertEquals(View.VISIBLE, login.visibility)
        // Clicking login starts LoginActivity and finishes the settings screen.
        login.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        assertTrue(push.isFinishing)
    }

    @Test
    fun theBirthdayIsReadSavedAndShownAgain() {
        val push = pushSettings()
        // The birthday screen fills its DatePicker from the record asynchronously, hence the wait;
        // DatePicker months are zero-based, so month 2 is March.
        push.findViewById<Button>(R.id.change_birthday_button).performClick()
        val birthday = Host.next(SetBirthdayActivity::class.java)
        val picker = birthday.findViewById<DatePicker>(R.id.date_picker)
        Host.waitUntil("stored birthday") { picker.year == 1990 }
        assertEquals(listOf(1990, 2, 5), listOf(picker.year, picker.month, picker.dayOfMonth))

        // Picking 1991, month index 3 and day 6 is saved as 06.04.1991: day and month take two
        // digits, and the month is shifted from zero-based to one-based.
        picker.updateDate(1991, 3, 6)
        birthday.findViewById<Button>(R.id.saveButton).performClick()
        assertTrue(birthday.isFinishing)
        Host.waitUntil("birthday saved") { Host.stub.device(App.deviceId).birthday == "06.04.1991" }

        // A second SetBirthdayActivity, started directly, must read the saved value back; cancel
        // then finishes it.
        val again = Host.start(SetBirthdayActivity::class.java, Intent(Host.app, SetBirthdayActivity::class.java))
        Host.waitUntil("saved birthday shown") { again.findViewById<DatePicker>(R.id.date_picker).year == 1991 }
        again.findViewById<Button>(R.id.cancelButton).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun aNewTokenIsStoredAndSentAndAMessageBecomesANotification() {
        // deleteToken sets FirebaseMessaging.current to null, so the next token read makes a new
        // token and hands it to the registered messaging service's onNewToken. The test expects
        // that token in App.pushToken and sent to the record with state activate.
        FirebaseMessaging.getInstance().deleteToken()
        Host.mainScreen()
        Host.waitUntil("token sent") { Host.stub.device(App.deviceId).pushId != null }
        assertEquals(FirebaseMessaging.current, App.pushToken)
        assertEquals(App.pushToken, Host.stub.device(App.deviceId).pushId)
        assertEquals("activate", Host.stub.device(App.deviceId).pushState)

        // A message's title and body become the notification text, and its contentIntent opens
        // MainActivity carrying both data values as extras.
        val service = Robolectric.setupService(FirebaseService::class.java)
        val message = RemoteMessage(mapOf(INTENT_NNPID to "4", INTENT_URL to "https://x.example/p"), RemoteMessage.Notification("Parcel", "Shipped"))
        Host.bg { service.onMessageReceived(message) }
        val manager = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(34543)
        assertEquals("Parcel", shadowOf(notification).contentTitle)
        assertEquals("Shipped", shadowOf(notification).contentText)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("4", "https://x.example/p"), listOf(open.getStringExtra(INTENT_NNPID), open.getStringExtra(INTENT_URL)))

        // A second message, with only an NNPID and no body, is read back under the same
        // notification id, whose intent now carries 5, so a later message overwrites the earlier
        // one there.
        Host.bg { service.onMessageReceived(RemoteMessage(mapOf(INTENT_NNPID to "5"), RemoteMessage.Notification("Sale", null))) }
        val next = shadowOf(shadowOf(manager).getNotification(34543).contentIntent).savedIntent
        assertEquals("5", next.getStringExtra(INTENT_NNPID))
    }

    @Test
    fun withNotificationsOffTheMainScreenDeactivatesPush() {
        val manager = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With app notifications disabled in the NotificationManager, starting the main screen
        // must send deactivate; the whole list of sent states is searched, not only the latest.
        shadowOf(manager).setNotificationsEnabled(false)
        Host.mainScreen()
        Host.waitUntil("push deactivated") { "deactivate" in Host.stub.device(App.deviceId).pushStates }
    }
}
