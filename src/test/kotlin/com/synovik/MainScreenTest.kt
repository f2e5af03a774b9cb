/*
 * Checks the main screen reached through Host.mainScreen against the stub backend: tabs and colors
 * from the config, the shop WebView's URLs and headers, a download from permission to viewer,
 * drawer links, tab logging with analytics events, and intents that open the app on a link. web()
 * reaches the WebView of WebViewFragment.getInstance() through its Robolectric shadow, which
 * records the last loaded URL and headers; log() reads the name and value pairs the stub recorded
 * for this device; nextView() takes the next started intent off the queue.
 */
package com.synovik

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.ktx.FirebaseAnalytics
import com.synovik.fragments.NewsFragment
import com.synovik.fragments.WebViewFragment
import com.synovik.model.Instance
import com.synovik.utils.DownloadCompleteReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val shop get() = Host.stub.baseUrl + "de/"

    /**
     * requireView throws if the fragment has no view yet.
     */
    private fun MainActivity.web() = shadowOf(WebViewFragment.getInstance().requireView().findViewById<WebView>(R.id.webView))

    private fun MainActivity.navigation() = findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    private fun log() = Host.stub.device(App.deviceId).log

    /**
     * Declared non-null, so it throws when nothing was started; each call removes the intent it
     * returns.
     */
    private fun nextView(): Intent = shadowOf(Host.app).nextStartedActivity

    @Test
    fun theMainScreenIsBuiltFromTheConfig() {
        val main = Host.mainScreen()
        val menu = main.navigation().menu
        // The five titles come from the German shop's config; the drawer list below has an entry
        // with an empty title at position 1.
        assertEquals(listOf("Shop", "Angebote", "News", "Mehr", "Einstellungen"), (0 until 5).map { menu.getItem(it).title.toString() })
        assertEquals(R.id.navigation_1, main.navigation().selectedItemId)
        assertEquals(Color.parseColor("#1565C0"), main.window.statusBarColor)
        assertEquals(Color.parseColor("#FFFFFF"), (main.navigation().background as ColorDrawable).color)
        val drawer = main.findViewById<ListView>(R.id.drawer).adapter
        assertEquals(listOf("Facebook", "", "Mein Konto", "Hilfe", "Blog"), (0 until drawer.count).map { (drawer.getItem(it) as Instance.Link).title })
        assertNotNull(main.findViewById<android.widget.ImageView>(R.id.background).drawable)
    }

    @Test
    fun theShopTabLoadsTheShopWithTokenAndHeadersAndKeepsInPageLinks() {
        val main = Host.mainScreen()
        val web = main.web()
        // The URL is also the failure message; only the app headers are sent, with DeviceID
        // matching App.deviceId.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith(shop + "shop/?apptoken="))
        assertEquals(setOf("AppVersion", "DeviceID", "PushDeviceID"), web.lastAdditionalHttpHeaders.keys)
        assertEquals(App.deviceId, web.lastAdditionalHttpHeaders["DeviceID"])

        val view = WebViewFragment.getInstance().requireView().findViewById<WebView>(R.id.webView)
        // A link inside the shop loads in the WebView with the headers again, an outside link
        // without any, and a mailto link goes out as an intent.
        web.webViewClient.shouldOverrideUrlLoading(view, shop + "shop/cart")
        assertEquals(shop + "shop/cart", web.lastLoadedUrl)
        assertEquals(App.deviceId, web.lastAdditionalHttpHeaders["DeviceID"])
        web.webViewClient.shouldOverrideUrlLoading(view, "https://elsewhere.example/page")
        assertEquals("https://elsewhere.example/page", web.lastLoadedUrl)
        assertEquals(emptyMap<String, String>(), web.lastAdditionalHttpHeaders)
        web.webViewClient.shouldOverrideUrlLoading(view, "mailto:help@example.com")
        assertEquals(Uri.parse("mailto:help@example.com"), nextView().data)

        // With history present, back goes back in the page and the activity stays open.
        web.setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
    }

    @Test
    fun withSkippedLoginTheShopLoadsWithoutToken() {
        val main = Host.mainScreen(logIn = false)
        // Without a login the shop URL carries no apptoken query.
        assertEquals(shop + "shop/", main.web().lastLoadedUrl)
    }

    @Test
    fun aDownloadAsksForStorageThenEnqueuesAndOpensTheFile() {
        val main = Host.mainScreen()
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        // Without the storage permission the download first asks for it; Robolectric records the
        // request as a started activity.
        main.web().downloadListener.onDownloadStart(shop + "files/invoice.pdf", "agent", "attachment; filename=invoice.pdf", "application/pdf", 10)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextView().action)

        shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // There is no dialog to answer, so the grant is set and the result delivered by hand; the
        // test expects that to enqueue the request, saved under Download with the name from the
        // content disposition and sent with one Cookie header.
        WebViewFragment.getInstance().onRequestPermissionsResult(12321, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val manager = Host.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = WebViewFragment.getInstance().downloadId
        val request = shadowOf(manager).getRequest(id)
        val shadowRequest = shadowOf(request)
        assertTrue(shadowRequest.destination.path!!.endsWith("/Download/invoice.pdf"))
        assertEquals("Cookie", shadowRequest.requestHeaders.single().first)

        // Robolectric's download cursor has no media type column: the finished download is read
        // from a DownloadManager whose query answers with the enqueued request's row.
        val receiver = shadowOf(Host.app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<DownloadCompleteReceiver>().single()
        val finished = object : DownloadManager(Host.app) {
            override fun query(query: Query) = MatrixCursor(arrayOf(COLUMN_STATUS, COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE))
                .apply { addRow(arrayOf<Any>(STATUS_SUCCESSFUL, shadowRequest.destination.toString(), "application/pdf")) }
        }
        receiver.activity.unregisterReceiver(receiver)
        receiver.activity.registerReceiver(DownloadCompleteReceiver(finished, receiver.activity), IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        Host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // peek leaves the intent in place for nextView to take; the file opens through the app's
        // file provider with the PDF type.
        Host.waitUntil("viewer") { shadowOf(Host.app).peekNextStartedActivity() != null }
        val open = nextView()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://de.synovik.vorteilshop.fileprovider/downloads/invoice.pdf", open.data.toString())
        assertEquals("application/pdf", open.type)
    }

    @Test
    fun drawerLinksOpenInTheShopTabOrAnotherAppAndAreLogged() {
        val main = Host.mainScreen()
        // navigation_4 is the fourth tab, titled Mehr in the config test.
        main.navigation().selectedItemId = R.id.navigation_4
        val drawer = main.findViewById<ListView>(R.id.drawer)
        // getView builds a fresh row, and clicking its container runs that row's handler;
        // positions 2 to 4 are Mein Konto, Hilfe and Blog.
        fun tap(position: Int) {
            drawer.adapter.getView(position, null, drawer).findViewById<android.view.View>(R.id.container).performClick()
        }
        tap(2)
        // The account page gets the token and help does not, both in the shop tab; Blog goes to
        // another app. The stub must log three callLink lines and one link entry without value,
        // and callShop only for help.
        Host.waitUntil("account page") { main.web().lastLoadedUrl.startsWith(shop + "account?apptoken=") }
        tap(3)
        Host.waitUntil("help page") { main.web().lastLoadedUrl == shop + "help" }
        tap(4)
        assertEquals(Uri.parse("https://blog.example/de"), nextView().data)
        Host.waitUntil("log lines") { log().count { it.first == "callLink" } == 3 && "link" to null in log() }
        assertEquals(listOf(shop + "help"), log().filter { it.first == "callShop" }.map { it.second })
    }

    @Test
    fun tabsAreLoggedAndRecordedAsAnalyticsEvents() {
        val main = Host.mainScreen()
        main.navigation().selectedItemId = R.id.navigation_2
        main.navigation().selectedItemId = R.id.navigation_3
        // Selecting tabs by id acts as a tap; the stub must have logged shop, teaser and news, and
        // the last two tab_selected events name the chosen tabs.
        Host.waitUntil("tab logs") { log().map { it.first }.containsAll(listOf("shop", "teaser", "news")) }
        val events = FirebaseAnalytics.instance.events.filter { it.first == "tab_selected" }.map { it.second.getString("tab_name") }
        assertEquals(listOf("Angebote", "News"), events.takeLast(2))
    }

    @Test
    fun openingTheAppOnALinkGoesToTheRightPlace() {
        Host.mainScreen()
        // A further MainActivity opened on a shop URL that has a query gets the token appended
        // with &, and the stub logs the link as callNnp.
        val url = Host.start(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra(INTENT_URL, shop + "shop/item?id=1"))
        Host.waitUntil("url extra") { url.web().lastLoadedUrl.startsWith(shop + "shop/item?id=1&apptoken=") }
        Host.waitUntil("nnp log") { log().any { it == "callNnp" to shop + "shop/item?id=1" } }
        // the user goes on in the page, leaves the app and comes back: the link is not opened again
        url.web().webViewClient.shouldOverrideUrlLoading(null, shop + "shop/cart")
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(url); callActivityOnResume(url) }
        Host.idle()
        assertEquals(shop + "shop/cart", url.web().lastLoadedUrl)

        // A foreign URL opens as it is, without app headers.
        val outside = Host.start(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra(INTENT_URL, "https://elsewhere.example/news"))
        Host.waitUntil("outside url") { outside.web().lastLoadedUrl == "https://elsewhere.example/news" }
        assertEquals(emptyMap<String, String>(), outside.web().lastAdditionalHttpHeaders)

        // An NNP id extra opens the news tab instead of a URL.
        val nnp = Host.start(MainActivity::class.java, Intent(Host.app, MainActivity::class.java).putExtra(INTENT_NNPID, "3"))
        Host.waitUntil("news tab") { nnp.supportFragmentManager.findFragmentById(R.id.content) is NewsFragment }

        val view = Host.start(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(shop + "shop/sale")))
        Host.waitUntil("shop link") { view.web().lastLoadedUrl.startsWith(shop + "shop/sale?apptoken=") }

        // A VIEW link outside the shop opens nothing but a toast.
        Host.start(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://nowhere.example/x")))
        Host.waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "Keine gültige Shop-URL" }

        // Clearing toasts lets the check below prove the uk link raised none; confirming the
        // switch dialog opens the uk login and finishes this activity.
        ShadowToast.reset()
        val other = Host.start(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Host.stub.baseUrl + "uk/shop/tea")))
        Host.waitUntil("switch dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE) != null }
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.next(LoginActivity::class.java)
        assertEquals("uk", App.currentInstanceCode)
        assertTrue(other.isFinishing)
    }
}
