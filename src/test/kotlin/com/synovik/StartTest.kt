/*
 * Covers app start: a first start offline or online, which decides where the shop list comes from,
 * and a restart after the process is recreated. Host.freshStart and Host.launch drive the start,
 * and Host.next returns the screen it reaches.
 */
package com.synovik

import android.content.Intent
import android.widget.Button
import android.widget.Spinner
import com.synovik.database.AppDatabase
import com.synovik.model.Instance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Waits for the spinner's adapter, then lists each shop's base URL in adapter order.
     */
    private fun shopsIn(activity: ChooseShopActivity): List<String> {
        Host.waitUntil("shop list") { activity.findViewById<Spinner>(R.id.instanceSpinner).adapter != null }
        val adapter = activity.findViewById<Spinner>(R.id.instanceSpinner).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as Instance).base_url!! }
    }

    @Test
    fun offlineFirstStartImportsTheRawConfigAndOffersItsShops() {
        // Offline, the shops come from the config stored as a raw resource, with its fixed example
        // URLs.
        Host.freshStart(online = false)
        Host.launch()
        val choose = Host.next(ChooseShopActivity::class.java)
        assertEquals(listOf("https://de.shop.example/", "https://uk.shop.example/"), shopsIn(choose))
    }

    @Test
    fun onlineFirstStartFetchesTheConfigThenLaterStartsGoToTheMainScreen() {
        Host.freshStart()
        Host.launch()
        val choose = Host.next(ChooseShopActivity::class.java)
        // Online, the shop URLs are built from Host.stub.baseUrl, and the fetched strings are
        // available in App.strings.
        assertEquals(listOf(Host.stub.baseUrl + "de/", Host.stub.baseUrl + "uk/"), shopsIn(choose))
        assertEquals("Shop wählen", App.strings["shop_select_title"]!!.value)

        // With a user token set, the next launch skips the shop choice and opens MainActivity.
        App.userToken = "token-1"
        Host.launch()
        Host.next(MainActivity::class.java)
    }

    @Test
    fun aRecreatedProcessHasItsShopDataBeforeItsFirstScreen() {
        Host.loginScreen(0)
        // a new process: the shop data of the earlier one is gone, the chosen shop is saved
        listOf("currentShopInstance", "styles", "strings").forEach { App::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        // After the cached fields are nulled, the database singleton is dropped; onCreate must
        // reload the saved de shop and its strings before LoginActivity is built.
        AppDatabase.destroyInstance()
        Host.app.onCreate()
        assertEquals("de", App.currentShopInstance.country_code)
        val login = Host.start(LoginActivity::class.java, Intent(Host.app, LoginActivity::class.java))
        assertEquals(App.strings["btn_login"]!!.value, login.findViewById<Button>(R.id.loginButton).text)
    }
}
