/*
 * Hosts the main screen: a five-tab bottom bar whose tabs map through App.appSettings.menu to the
 * shop web view, deals, news, settings or a right-side link drawer, with one fragment shown in
 * R.id.content. onCreate installs the shared WebViewFragment, and a short timer later builds the
 * background, tabs, drawer, push state and badges on the UI thread. Incoming intents go through
 * checkIntent, which picks a URL extra, a news id or a deep link and routes it through setFragment
 * and goToUrl. The intentNavigation flag passes between checkIntent and initBottomNavigation, and
 * setBottomMenuEntry keeps the checked tab in step with the fragment on screen.
 */
package com.synovik

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.synovik.adapter.DrawerListAdapter
import com.synovik.firebase.FirebaseService
import com.synovik.fragments.DealsFragment
import com.synovik.fragments.NewsFragment
import com.synovik.fragments.SettingsFragment
import com.synovik.fragments.WebViewFragment
import com.synovik.model.Instance
import com.synovik.utils.At2Analytics
import com.synovik.utils.adaptStatusBarColor
import com.synovik.webrequests.LogRequest
import com.synovik.webrequests.PushRequest
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

////////////////////////////////////////////
// / MAIN ACTIVITY //
////////////////////////////////////////////

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * A getter, so each access calls WebViewFragment.getInstance() again rather than reading a
         * cached field; after onDestroy calls destroyInstance, the next access goes back to that
         * factory.
         */
        val webViewFragment get() = WebViewFragment.getInstance()
        /**
         * Highest news and teaser NNPIDs found by the last checkBadges run; this class only writes
         * them, on the UI thread.
         */
        var newValueLastNewsNNPID = 0
        var newValueLastTeaserNNPID = 0
    }

    /**
     * Set by checkIntent when an intent chose the screen. initBottomNavigation clears it, and
     * while it is set no default tab is selected.
     */
    private var intentNavigation: Boolean = false
    /**
     * True between onNewIntent and the next onResume, so that resume does not run checkIntent
     * again on the older activity intent.
     */
    private var newIntent = false
    lateinit var fragmentManager: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.adaptStatusBarColor()

        fragmentManager = supportFragmentManager

        // commitNow without addToBackStack makes the web view the base screen, so the back stack
        // only holds fragments that setFragment adds later.
        fragmentManager.beginTransaction().replace(R.id.content, webViewFragment).commitNow()

        // Setup runs 10 ms later on a non-daemon timer thread and is posted back to the UI thread
        // because every step touches views; initBottomNavigation reads intentNavigation at that
        // moment, so an intent already handled by checkIntent keeps its screen.
        Timer("INITWEBVIEW", false).schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    initBackground()
                    initBottomNavigation()
                    initDrawer()
                    checkNotificationState()
                    checkBadges()
                }
            }
        }, 10)
    }

    override fun onResume() {
        super.onResume()
        // When onNewIntent has already handled a new intent and set newIntent, this resume only
        // clears the flag; otherwise the activity's current intent is handled here.
        if (!newIntent) {
            checkIntent(intent)
            // handled once: a later resume must not open its url, news or link again
            intent = Intent(this, MainActivity::class.java)
        } else {
            newIntent = false
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        newIntent = true
        checkIntent(intent)
    }

    override fun onDestroy() {
        Log.d(App.TAG, "MainActivity onDestroy")

        WebViewFragment.destroyInstance()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The web view's own history is used first; the fragment back stack only matters when the
        // page cannot go back.
        val wvf = fragmentManager.findFragmentById(R.id.content)
        if (wvf is WebViewFragment) {
            if (wvf.view!!.findViewById<WebView>(R.id.webView).canGoBack()) {
                wvf.view!!.findViewById<WebView>(R.id.webView).goBack()
                return
            }
        }

        // One entry means exactly one fragment sits above the base web view from onCreate, and the
        // activity finishes instead of popping back to that base screen. With more entries the
        // default pop runs, and setBottomMenuEntry then re-checks the tab for the fragment now
        // shown.
        if (fragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
            setBottomMenuEntry()
        }
    }

    // MARK: - Navigation

    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            At2Analytics.tabSelected(item)
            // Tab positions are 1-based keys in appSettings.menu, so navigation_1 reads menu[1],
            // and setView picks the screen from the stored name. Returning true marks the tab
            // selected; an unknown id returns false.
            when (item.itemId) {
                R.id.navigation_1 -> {
                    setView(App.appSettings!!.menu[1])
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_2 -> {
                    setView(App.appSettings!!.menu[2])
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_3 -> {
                    setView(App.appSettings!!.menu[3])
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_4 -> {
                    setView(App.appSettings!!.menu[4])
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_5 -> {
                    setView(App.appSettings!!.menu[5])
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    /**
     * Finds the menu key whose value equals the given name and turns it into a 0-based tab index,
     * so key 3 gives item 2. If several keys carry that name, the last one scanned wins. With no
     * match or no settings, the method returns without touching any badge.
     */
    fun setBadge(value: Int, menu: String) {
        var id: Int? = null
        App.appSettings?.menu?.let {
            for (i in 0 until it.size()) {
                val key = it.keyAt(i)
                if (it.valueAt(i) == menu) {
                    id = key - 1
                }
            }
        }
        val index = id ?: return

        val menuItem = findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(index)

        val badge = findViewById<BottomNavigationView>(R.id.bottomNavigationView).getOrCreateBadge(menuItem.itemId)
        // The badge object is kept at zero but hidden, so a count of 0 removes it from view and a
        // later positive count shows it again.
        badge.number = value
        badge.isVisible = value > 0
    }

    private fun checkIntent(intent: Intent?) {
        Log.d(App.TAG, "checkIntent: $intent")
        // Checks run in a fixed priority: a URL extra first, then a news id extra, then the data
        // URI. An intent carrying several of these is routed only by the first one present.
        intent?.let { baseIntent ->
            when {
                baseIntent.hasExtra(INTENT_URL) -> {
                    // Set before the extra is read, so even a null URL string stops the default
                    // tab from being selected later.
                    intentNavigation = true
                    baseIntent.getStringExtra(INTENT_URL)?.let { gotoUrl ->
                        setFragment(webViewFragment)
                        // The second argument is true only when the URL's host equals the current
                        // shop host, so the token flag goes only to that shop's own pages.
                        goToUrl(gotoUrl, isCurrentShopUrl(gotoUrl))
                        LogRequest().sendLog(
                            LogRequest.LogType.callNnp,
                            gotoUrl
                        )
                    }
                }
                baseIntent.hasExtra(INTENT_NNPID) -> {
                    intentNavigation = true
                    // setView does not touch the navigation bar, so setBottomMenuEntry checks the
                    // news tab after its 200 ms delay.
                    setView(MENU_NEWS)
                    setBottomMenuEntry()
                    LogRequest().sendLog(
                        LogRequest.LogType.callNnp,
                        baseIntent.getStringExtra(INTENT_NNPID)
                    )
                }
                baseIntent.data != null -> {
                    val gotoUrl = baseIntent.dataString!!
                    // A substring test on the shop URL, looser than the host comparison in
                    // isCurrentShopUrl, so a link can pass here and still be loaded with the token
                    // flag off.
                    if (gotoUrl.contains(App.currentShopInstance.shop_url.toString())) {
                        intentNavigation = true
                        setFragment(webViewFragment)
                        goToUrl(gotoUrl, isCurrentShopUrl(gotoUrl))
                        LogRequest().sendLog(
                            LogRequest.LogType.callShop,
                            gotoUrl
                        )
                    } else {
                        // offer a shop switch if the URL belongs to another known shop
                        doAsync {
                            // The database query runs on a doAsync background thread; every stored
                            // instance whose shop URL occurs in the link counts as a match.
                            val shops = App.database.instanceDao().getAllInstances().filter { instance ->
                                gotoUrl.contains(instance.shop_url.toString())
                            }
                            runOnUiThread {
                                // One change-shop dialog opens per matching shop, so a link
                                // containing two shop URLs raises two dialogs.
                                shops.forEach { showChangeShopAlert(it.country_code) }
                                // the toast only when the URL belongs to no known shop
                                if (shops.isEmpty()) Toast.makeText(this@MainActivity, "Keine gültige Shop-URL", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                else -> {
                    // no logic
                }
            }
        }
    }

    fun isCurrentShopUrl(url: String): Boolean {
        val targetHost = Uri.parse(url).host ?: return false
        val shopUrl = App.currentShopInstance.shop_url.toString()
        val shopHost = Uri.parse(shopUrl).host ?: Uri.parse("//$shopUrl").host ?: return false
        return targetHost.equals(shopHost, ignoreCase = true)
    }

    fun showChangeShopAlert(countryCode: String) {
        AlertDialog.Builder(this)
            .setTitle("Shop wechseln")
            .setMessage("Die URL passt nicht zum aktuellen Shop. Soll der Shop gewechselt werden?")
            .setPositiveButton(android.R.string.yes) { _, _ ->
                App.currentInstanceCode = countryCode
                // initAppData is called after the new country code is stored. When it finishes, a
                // true globalSubshopLogin recreates this activity in place; otherwise the login
                // screen starts and this activity finishes.
                App.instance?.initAppData(object: App.OnComplete {
                    override fun finished() {
                        if (App.appSettings?.globalSubshopLogin!!) {
                            recreate()
                        } else {
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                })
            }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun setFragment(frag: Fragment) {
        val newFragName = frag.javaClass.name
        val currentFrag = fragmentManager.findFragmentById(R.id.content)
        // Classes are compared by name, so a fresh instance of the fragment already shown is
        // dropped. Reselecting the web view sends it to its start page, and reselecting any other
        // fragment does nothing.
        if (currentFrag?.javaClass?.name == newFragName) {
            if (frag is WebViewFragment) {
                WebViewFragment.getInstance().toStartPage()
            }
        } else {
            // Back stack entries are named after the fragment class. Popping with flag 0 removes
            // every entry above the named one and leaves that entry's fragment showing. Only when
            // no such entry exists is the given instance added under its class name.
            if (!fragmentManager.popBackStackImmediate(newFragName, 0)) {
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.content, frag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(frag.javaClass.name)
                    .commit()
            }
        }
    }

    private fun setBottomMenuEntry() {
        // The fragment in R.id.content is read when the 200 ms timer fires, not when the method is
        // called, so a commit() queued just before is reflected once it has run. The tab is then
        // checked on the UI thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val currentFragment = fragmentManager.findFragmentById(R.id.content)
                    val menu = when (currentFragment) {
                        is WebViewFragment -> {
                            MENU_SHOP
                        }
                        is DealsFragment -> {
                            MENU_PRODUCTS
                        }
                        is NewsFragment -> {
                            MENU_NEWS
                        }
                        is SettingsFragment -> {
                            MENU_CONFIGURATION
                        }
                        else -> ""
                    }

                    // A fragment with no tab maps to an empty name and leaves the checked tab
                    // unchanged; the key-to-index lookup matches setBadge.
                    if (menu.isNotEmpty()) {
                        var id: Int? = null
                        App.appSettings?.menu?.let {
                            for (i in 0 until it.size()) {
                                val key = it.keyAt(i)
                                if (it.valueAt(i) == menu) {
                                    id = key - 1
                                }
                            }
                        }
                        val index = id ?: return@runOnUiThread
                        // setChecked only marks the tab and does not go through selectedItemId, so
                        // setView and its log call do not run again.
                        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(index).setChecked(true)
                    }
                }
            }
        }, 200)
    }

    private fun initBackground() {
        Glide.with(this)
            .load(App.appSettings?.background)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.app_background)
            .into(findViewById<ImageView>(R.id.background))
    }

    private fun initBottomNavigation() {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setBackgroundColor(App.getStyleColor("tab_background"))

        // ColorStateList takes the first state set that matches: unchecked tabs are gray, checked
        // ones use main_accent, and the empty set covers any other state.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked), // unchecked
            intArrayOf(android.R.attr.state_checked),  // checked
            intArrayOf()
        )

        val colors = intArrayOf(
            Color.GRAY,
            App.getStyleColor("main_accent"),
            App.getStyleColor("main_accent")
        )

        val tabColors = ColorStateList(states, colors)

        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemIconTintList = tabColors
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemTextColor = tabColors

        App.appSettings?.menu!!.let { items ->
            for (i in 0 until 5) {
                if (items[i + 1] != null) {
                    val item = items[i + 1]
                    when (item) {
                        MENU_SHOP -> initMenuItem(
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(i),
                            "shop_title",
                            App.currentShopInstance.shop_icon!!, R.drawable.icon_shop
                        )
                        MENU_PRODUCTS -> initMenuItem(
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(i),
                            "deals_title",
                            App.currentShopInstance.deals_icon!!,
                            R.drawable.icon_deals
                        )
                        MENU_NEWS -> initMenuItem(
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(i),
                            "notifications_title",
                            App.currentShopInstance.notifications_icon!!,
                            R.drawable.notification_icon
                        )
                        MENU_MORE -> initMenuItem(
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(i),
                            "links_title",
                            App.currentShopInstance.links_icon!!, R.drawable.icon_links
                        )
                        MENU_CONFIGURATION -> initMenuItem(
                            findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(i),
                            "settings",
                            App.currentShopInstance.settings_icon!!,
                            R.drawable.icon_settings
                        )
                    }
                }
            }
        }

        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )
        // When an intent already chose the screen, the flag is consumed and no default is applied.
        // Otherwise defaultMenu, a 1-based key, selects tab defaultMenu - 1, and the listener
        // opens its screen.
        if (intentNavigation) {
            intentNavigation = false
        } else {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId =
                findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(App.appSettings!!.defaultMenu - 1).itemId
        }
    }

    private fun initMenuItem(
        menu: MenuItem,
        string_config: String,
        icon: String,
        placeholder: Int
    ) {
        // The title is looked up by key in the strings map; a missing key leaves the item with a
        // null title.
        val title_string = App.strings[string_config]
        menu.title = title_string?.value

        // The menu icon changes only in onResourceReady, when the bitmap is wrapped in a
        // BitmapDrawable.
        Glide.with(this)
            .asBitmap()
            .load(App.currentShopInstance.getImageUrl(icon))
            .placeholder(placeholder)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    // no logic
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    menu.icon = BitmapDrawable(resources, resource)
                }
            })
    }

    private fun setView(menuItem: String) {
        // Defaults to the shop log type, so a name that matches no branch changes no screen but is
        // still logged as shop.
        var function = LogRequest.LogType.shop

        when (menuItem) {
            MENU_SHOP -> {
                function = LogRequest.LogType.shop
                setFragment(webViewFragment)
            }
            MENU_PRODUCTS -> {
                function = LogRequest.LogType.teaser
                setFragment(DealsFragment.newInstance())
            }
            MENU_NEWS -> {
                function = LogRequest.LogType.news
                setFragment(NewsFragment.newInstance())
            }
            MENU_CONFIGURATION -> {
                function = LogRequest.LogType.settings
                setFragment(SettingsFragment.newInstance())
            }
            MENU_MORE -> {
                function = LogRequest.LogType.link
                // More opens the drawer instead of a fragment. Because the listener returned true,
                // More is marked selected, and the delayed setBottomMenuEntry moves the check back
                // to the tab of the fragment still shown.
                setBottomMenuEntry()
                openDrawer()
            }
        }
        LogRequest().sendLog(function)
    }

    private fun initDrawer() {
        // The drawer lists social links first, then other links.
        val drawerList = mutableListOf<Instance.Link>()
        App.currentShopInstance.social?.let {
            drawerList.addAll(it)
        }

        // An entry with every field empty sits between the two groups; its URL is empty, so
        // onLinkClick ignores clicks on it.
        drawerList.add(Instance.Link("", "", "", ""))

        App.currentShopInstance.links?.let {
            drawerList.addAll(it)
        }

        val adapter = DrawerListAdapter(
            drawerList.toList(),
            object : DrawerListAdapter.ItemClickListener {
                override fun onItemClick(item: Instance.Link) {
                    // Every click is logged as callLink; internal links are also logged as
                    // callShop, so they make two log calls.
                    onLinkClick(item.url, item.url_type)
                    if (item.url_type == URL_TYPE_INTERNAL) {
                        LogRequest().sendLog(
                            LogRequest.LogType.callShop,
                            item.url
                        )
                    }
                    LogRequest().sendLog(LogRequest.LogType.callLink, item.url)
                }
            }
        )

        findViewById<ListView>(R.id.drawer).adapter = adapter
    }

    fun onLinkClick(url: String, urlType: String) {
        // Empty URLs, such as the blank drawer entry, return before the drawer is touched.
        if (url.isEmpty()) return
        if (findViewById<DrawerLayout>(R.id.container).isDrawerOpen(Gravity.RIGHT)) {
            findViewById<DrawerLayout>(R.id.container).closeDrawer(Gravity.RIGHT)
        }

        // Any type other than the two internal ones goes to another app through ACTION_VIEW.
        // Internal ones open in the web view, which is brought to the front if another fragment is
        // showing; only the login type sets the token flag.
        if (urlType != URL_TYPE_INTERNAL && urlType != URL_TYPE_INTERNAL_LOGIN) {
            startActivity(
                Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
            )
        } else {
            val wvf = fragmentManager.findFragmentById(R.id.content)
            if (wvf !is WebViewFragment) {
                setFragment(webViewFragment)
            }
            goToUrl(url, urlType == URL_TYPE_INTERNAL_LOGIN)
        }
    }

    private fun goToUrl(url:String, token:Boolean = false) {
        // The polling loop keeps the doAsync worker busy until the web view reports it is
        // available, so a URL can be sent right after setFragment, before the fragment's view
        // exists. The tab update and the URL load then run on the UI thread.
        doAsync {
            // wait until the web view fragment is ready
            while (!webViewFragment.isWebviewAvailable()) { }

            runOnUiThread {
                setBottomMenuEntry()
                webViewFragment.goToUrl(url, token)
            }
        }
    }

    private fun openDrawer() {
        findViewById<DrawerLayout>(R.id.container).openDrawer(Gravity.RIGHT)
    }

    private fun checkNotificationState() {
        // When the system allows notifications, FirebaseService.getToken is called; otherwise
        // PushRequest().disablePush runs.
        val isEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (isEnabled) {
            FirebaseService.getToken()
        } else {
            PushRequest().disablePush()
        }
    }

    fun checkBadges() {
        doAsync {
            // Counts the NNPs current at App.currentTimeStamp whose NNPID is above the last seen
            // id for their group. Notification and news types go to the news badge, and every
            // other type goes to the products badge.
            val allNnps = App.database.nnpDao().getCurrentNNPs(App.currentTimeStamp)

            var newsCounter = 0
            var productCounter = 0
            val lastNewsNNPID = App.lastNewsNNPID
            val lastTeaserNNPID = App.lastTeaserNNPID
            var newNewsValue = lastNewsNNPID
            var newTeaserValue = lastTeaserNNPID

            allNnps.forEach {
                if (it.type == NNP_TYPE_NOTIFICATION || it.type == NNP_TYPE_NEWS) {
                    // Each group also tracks its highest id. With lastNewsNNPID 10 and news ids 9,
                    // 11 and 14, newsCounter becomes 2 and newNewsValue becomes 14. If nothing is
                    // newer, the new value stays equal to the old one.
                    if (it.NNPID > lastNewsNNPID) {
                        newsCounter += 1
                        if (it.NNPID > newNewsValue) {
                            newNewsValue = it.NNPID
                        }
                    }
                } else {
                    if (it.NNPID > lastTeaserNNPID) {
                        productCounter += 1
                        if (it.NNPID > newTeaserValue) {
                            newTeaserValue = it.NNPID
                        }
                    }
                }
            }

            runOnUiThread {
                // The maxima are stored only in the companion fields; App.lastNewsNNPID and
                // App.lastTeaserNNPID are not written here.
                newValueLastNewsNNPID = newNewsValue
                newValueLastTeaserNNPID = newTeaserValue
                setBadge(newsCounter, MENU_NEWS)
                setBadge(productCounter, MENU_PRODUCTS)
            }
        }
    }
}
