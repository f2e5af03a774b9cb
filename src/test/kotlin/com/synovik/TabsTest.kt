/*
 * Tests the deals tab (navigation_2), the news tab (navigation_3) and the badges on them. Each
 * list is read from its RecyclerView rows. A click opens the item and must be logged as callNnp on
 * the device record. Clearing the NNPs and then pulling to refresh brings them back. The newest id
 * seen in a tab is held in MainActivity's newValue fields and copied into App's last-seen ids when
 * another tab is selected; the badge counts compare against those ids.
 */
package com.synovik

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.synovik.adapter.ProductsListAdapter
import com.synovik.fragments.WebViewFragment
import com.synovik.model.NNP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private fun MainActivity.navigation() = findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    private fun MainActivity.list(id: Int): RecyclerView = findViewById(id)

    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Returns the badge number, or 0 when there is no badge or it is hidden, so both cases read
     * the same.
     */
    private fun MainActivity.badge(item: Int) = navigation().getBadge(item)?.takeIf { it.isVisible }?.number ?: 0

    /**
     * The tab's fragment may be built later, so the list is returned once it exists with an
     * adapter.
     */
    private fun MainActivity.open(item: Int, list: Int): RecyclerView {
        navigation().selectedItemId = item
        Host.waitUntil("list") { findViewById<RecyclerView>(list)?.adapter != null }
        return list(list)
    }

    private fun pull(main: MainActivity) {
        val layout = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // setRefreshing does not call the refresh listener, so the private mListener field is read
        // by reflection and called directly, as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Clears the NNPs once the tab's own first reload has ended (its spinner is gone). */
    private fun clearNnps(main: MainActivity) {
        Host.waitUntil("first reload") { !main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
        Host.bg { App.database.nnpDao().clearNNPs() }
    }

    @Test
    fun dealsShowCurrentProductsOpenTheirLinksRefreshAndRememberTheNewest() {
        val main = Host.mainScreen()
        val list = main.open(R.id.navigation_2, R.id.productList)
        // The deals tab shows the two current products in order, with their text.
        Host.waitUntil("products") { list.titles() == listOf("Coffee -20%", "Tea tasting") }
        assertEquals("Every coffee a fifth off this month.", list.getChildAt(0).findViewById<TextView>(R.id.text).text)
        // a row that showed the deal's image, reused for an item with neither image nor text, keeps neither
        val shown = list.adapter as ProductsListAdapter
        // A third item with only a title is appended. One view holder is bound to row 1, an item
        // with image and text, and then rebound to row 2, which must hide both image and text.
        val rows = ProductsListAdapter(shown.data + NNP().apply { content = NNP.Content(null, null, "Title only", null, null) }, shown.listener)
        val row = rows.createViewHolder(list, 0).also { rows.bindViewHolder(it, 1) }
        rows.bindViewHolder(row, 2)
        assertEquals(listOf(View.GONE, View.GONE), listOf(row.image.visibility, row.text.visibility))

        // Clicking the first deal loads its shop path in the WebViewFragment and logs callNnp with
        // NNP id 2.
        list.getChildAt(0).findViewById<View>(R.id.container).performClick()
        Host.waitUntil("coffee page") {
            WebViewFragment.getInstance().view?.let { shadowOf(it.findViewById<WebView>(R.id.webView)).lastLoadedUrl } == Host.stub.baseUrl + "de/shop/coffee"
        }
        Host.waitUntil("nnp log") { "callNnp" to "2" in Host.stub.device(App.deviceId).log }

        // Reopening the tab starts its own reload; clearNnps waits for that reload to end before
        // emptying the table.
        val deals = main.open(R.id.navigation_2, R.id.productList)
        clearNnps(main)
        Host.waitUntil("no products") { main.findViewById<View>(R.id.noProductsContainer).visibility == View.VISIBLE }
        assertEquals("Keine Angebote", main.findViewById<TextView>(R.id.noProducts).text)
        // Pulling reloads both deals, and the empty-state container is hidden again.
        pull(main)
        Host.waitUntil("refreshed") { deals.titles().size == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.noProductsContainer).visibility)

        // The newest deal id, 5, is held in MainActivity.newValueLastTeaserNNPID and reaches
        // App.lastTeaserNNPID once the first tab is selected; the deals badge is then 0.
        Host.waitUntil("newest product counted") { MainActivity.newValueLastTeaserNNPID == 5 }
        main.navigation().selectedItemId = R.id.navigation_1
        Host.waitUntil("teaser id") { App.lastTeaserNNPID == 5 }
        assertEquals(0, main.badge(R.id.navigation_2))
    }

    @Test
    fun newsShowNewOnesApartOpenRefreshAndRememberTheNewest() {
        val main = Host.mainScreen()
        // New store has id 3, not above the last seen 3, so it stays white; Your parcel, id 4, is
        // newer and is tinted #E3F2FD.
        App.lastNewsNNPID = 3
        val list = main.open(R.id.navigation_3, R.id.newsList)
        Host.waitUntil("news") { list.titles() == listOf("New store", "Your parcel") }
        val colors = (0..1).map { (list.getChildAt(it).findViewById<View>(R.id.container).background as ColorDrawable).color }
        assertEquals(listOf(Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD")), colors)

        // A news item opens outside the app: the started intent carries its URL as data.
        list.getChildAt(0).findViewById<View>(R.id.container).performClick()
        assertEquals("https://blog.example/de/opening", shadowOf(Host.app).nextStartedActivity.dataString)
        Host.waitUntil("nnp log") { "callNnp" to "3" in Host.stub.device(App.deviceId).log }

        clearNnps(main)
        Host.waitUntil("no news") { main.findViewById<View>(R.id.noNewsContainer).visibility == View.VISIBLE }
        assertEquals("Keine Neuigkeiten", main.findViewById<TextView>(R.id.noNews).text)
        pull(main)
        Host.waitUntil("refreshed") { list.titles().size == 2 }
        // After the refresh the newest news id is 4, and it is stored in App.lastNewsNNPID when
        // the first tab is chosen.
        Host.waitUntil("newest news counted") { MainActivity.newValueLastNewsNNPID == 4 }
        main.navigation().selectedItemId = R.id.navigation_1
        Host.waitUntil("news id") { App.lastNewsNNPID == 4 }
    }

    @Test
    fun badgesCountWhatIsNewerThanTheLastSeenIds() {
        val main = Host.mainScreen()
        // checkBadges is called only after the four current NNPs are stored, so the counts rest on
        // the full data.
        Host.waitUntil("nnps") { Host.bg { App.database.nnpDao().getCurrentNNPs(App.currentTimeStamp).size } == 4 }
        main.checkBadges()
        Host.waitUntil("badges") { main.badge(R.id.navigation_3) == 2 && main.badge(R.id.navigation_2) == 2 }
        // With last-seen ids 2 and 4, only deal 5 is newer than 2 and no news is above 4; a zero
        // count hides the badge, while a count of 1 keeps its badge shown.
        App.lastTeaserNNPID = 2
        App.lastNewsNNPID = 4
        main.checkBadges()
        Host.waitUntil("fewer") { main.badge(R.id.navigation_2) == 1 && main.badge(R.id.navigation_3) == 0 }
        assertFalse(main.navigation().getBadge(R.id.navigation_3)!!.isVisible)
        assertTrue(main.navigation().getBadge(R.id.navigation_2)!!.isVisible)
    }
}
