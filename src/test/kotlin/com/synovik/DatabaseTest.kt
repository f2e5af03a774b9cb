/*
 * Checks the Room DAOs behind App.database under Robolectric. setUp calls
 * AppDatabase.destroyInstance before every test, and each test reaches the database only through
 * the db getter. Writes and blocking reads run through Host.bg; LiveData queries are observed
 * forever and polled with Host.waitUntil, which runs the main looper that delivers them. The tests
 * cover NNP validity windows and the split by type, strings and styles per language, settings and
 * instance round trips, and opening a hand-made version 1 file.
 */
package com.synovik

import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import com.synovik.Host.bg
import com.synovik.database.AppDatabase
import com.synovik.model.AppSettings
import com.synovik.model.Instance
import com.synovik.model.NNP
import com.synovik.model.Strings
import com.synovik.model.Style
import com.synovik.webrequests.dto.ConfigDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * A getter, so every use reads App.database again instead of keeping the one from before
     * destroyInstance.
     */
    private val db get() = App.database


    private fun nnp(id: Int, type: String, from: Long = 100, until: Long = 200) = NNP().apply {
        NNPID = id; this.type = type; valid_from = from; valid_until = until
        content = NNP.Content("internal", "https://x/$id", "title $id", null, null)
    }

    @Before
    fun setUp() = AppDatabase.destroyInstance()

    @Test
    fun nnpsAreReadInTheirValidityWindowAndSplitIntoProductsAndNews() {
        // Rows 3 and 4 are products, 4 only from 300 to 400; 1 is news and 2 a notification. The
        // test expects getProducts(150) to give [3] and getNews(200) to give [1, 2], so
        // notifications are read with news and 200 still falls inside the window.
        bg { db.nnpDao().insertNNPs(listOf(nnp(3, NNP_TYPE_PRODUCT), nnp(1, NNP_TYPE_NEWS), nnp(2, NNP_TYPE_NOTIFICATION), nnp(4, NNP_TYPE_PRODUCT, 300, 400))) }
        val products = db.nnpDao().getProducts(150)
        val news = db.nnpDao().getNews(200)
        var seenProducts: List<NNP>? = null
        var seenNews: List<NNP>? = null
        // observeForever needs no lifecycle owner; the values arrive through the main looper,
        // which waitUntil runs.
        products.observeForever { seenProducts = it }
        news.observeForever { seenNews = it }
        Host.waitUntil("live lists") { seenProducts != null && seenNews != null }
        assertEquals(listOf(3), seenProducts!!.map { it.NNPID })
        assertEquals(listOf(1, 2), seenNews!!.map { it.NNPID })
        assertEquals("https://x/1", seenNews!![0].content!!.url)

        // With the same window, 100 yields nothing while 101 and 200 yield 1, 2 and 3, so the
        // start is excluded and the end included; 301 finds only row 4.
        assertEquals(emptyList<Int>(), bg { db.nnpDao().getCurrentNNPs(100) }.map { it.NNPID })
        assertEquals(listOf(1, 2, 3), bg { db.nnpDao().getCurrentNNPs(101) }.map { it.NNPID })
        assertEquals(listOf(1, 2, 3), bg { db.nnpDao().getCurrentNNPs(200) }.map { it.NNPID })
        assertEquals(listOf(4), bg { db.nnpDao().getCurrentNNPs(301) }.map { it.NNPID })

        // REPLACE on NNPID, and the live lists follow inserts and clearing
        bg { db.nnpDao().insertNNPs(listOf(nnp(3, NNP_TYPE_NEWS), nnp(5, NNP_TYPE_PRODUCT))) }
        // Row 3 was rewritten as news, so the product list keeps only the new row 5.
        Host.waitUntil("replaced product") { seenProducts!!.map { it.NNPID } == listOf(5) }
        assertEquals(listOf(4, 5), bg { db.nnpDao().getAllNNPs() }!!.map { it.NNPID })
        bg { db.nnpDao().clearNNPs() }
        Host.waitUntil("cleared lists") { seenProducts!!.isEmpty() && seenNews?.isEmpty() == true }
    }

    @Test
    fun stringsAndStylesAreKeptPerLanguage() {
        // Two German strings and one English; the first has a null default value, which the test
        // expects back as an empty string.
        val strings = listOf(Strings(ConfigDTO.Strings("title", null, "Titel", "big"), "de"),
            Strings(ConfigDTO.Strings("body", "x", "Text", "small"), "de"), Strings(ConfigDTO.Strings("title", null, "Title", "big"), "en"))
        // Only the first style passes a fifth argument, read back as backgroundColor; the second
        // comes back with null there.
        val styles = listOf(Style(ConfigDTO.Style("big", 0, 1, 1.5f, 2), "de"), Style(ConfigDTO.Style("small", 0, 3, 1f), "de"))
        bg { db.stringDao().insertStrings(strings); db.styleDao().insertStyles(styles) }

        val de = bg { db.stringDao().getStringsForLanguage("de") }
        assertEquals(listOf("title" to "Titel", "body" to "Text"), de.map { it.name to it.value })
        assertEquals(listOf("", "x"), de.map { it.defaultValue })
        assertEquals(listOf("Title"), bg { db.stringDao().getStringsForLanguage("en") }.map { it.value })
        val deStyles = bg { db.styleDao().getStylesForLanguage("de") }
        assertEquals(listOf(2, null), deStyles.map { it.backgroundColor })
        assertEquals(1.5f, deStyles[0].size)
        assertTrue(bg { db.styleDao().getStylesForLanguage("en") }.isEmpty())

        bg { db.stringDao().deleteStrings(); db.styleDao().deleteStyles() }
        assertTrue(bg { db.stringDao().getStringsForLanguage("de") + db.styleDao().getStylesForLanguage("de") }.isEmpty())
    }

    @Test
    fun appSettingsAndInstancesRoundTrip() {
        val settings = AppSettings().apply {
            logo = "l.png"; background = "b.png"; defaultMenu = 2; globalSubshopLogin = true
            // The value with a comma and an equals sign checks that the stored menu text keeps
            // such characters within one entry.
            menu = SparseArray<String>().apply { put(1, "shop"); put(2, "news"); put(3, "a, b=c") }
            notificationSettings = ConfigDTO.NotificationSettings(orders = true, birthday = false, shoppingcart = true)
        }
        bg { db.appSettingsDao().saveAppSettings(settings); db.appSettingsDao().saveAppSettings(settings) }
        val read = bg { db.appSettingsDao().getAppSettings() }!!
        assertEquals(listOf("shop", "news", "a, b=c"), listOf(read.menu[1], read.menu[2], read.menu[3]))
        assertEquals(settings.notificationSettings, read.notificationSettings)
        assertTrue(read.globalSubshopLogin)
        assertEquals(2, read.defaultMenu)
        // apply changes the same object, so the update carries the settings with only
        // notificationSettings cleared.
        bg { db.appSettingsDao().updateAppSettings(settings.apply { notificationSettings = null }) }
        assertNull(bg { db.appSettingsDao().getAppSettings() }!!.notificationSettings)
        bg { db.appSettingsDao().deleteAppSettings() }
        assertNull(bg { db.appSettingsDao().getAppSettings() })

        bg {
            for (code in listOf("de", "uk")) db.instanceDao().saveInstance(Instance().apply {
                // Each instance's color list holds its own code so the read row can be told apart;
                // only uk hides the skip button.
                country_code = code; color = listOf(code); social = listOf(); links = listOf(); hidesSkipLoginButton = code == "uk"
            })
        }
        val uk = bg { db.instanceDao().getInstanceByCountryCode("uk") }
        assertEquals(listOf("uk"), uk.color)
        assertTrue(uk.hidesSkipLoginButton)
        assertEquals(2, bg { db.instanceDao().getInstanceCount() })
    }

    @Test
    fun aVersionOneDatabaseIsMigratedToVersionThree() {
        // The file is written under the name the app's database opens, before the db getter is
        // first used, so opening it meets version 1.
        val file = Host.app.getDatabasePath("vorteilshop").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE Instance (country_code TEXT NOT NULL PRIMARY KEY, country TEXT, language TEXT, language_code TEXT, base_url TEXT, shop_url TEXT, register_url TEXT, forgot_password_url TEXT, dataPrivacyUrl TEXT, flag_image TEXT, deals_icon TEXT, notifications_icon TEXT, shop_icon TEXT, links_icon TEXT, settings_icon TEXT, assets_url TEXT, color TEXT, colorBackgroundNewsNew TEXT, colorBackgroundNewsOld TEXT, social TEXT, links TEXT)")
            old.execSQL("CREATE TABLE Style (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, font INTEGER NOT NULL, color INTEGER NOT NULL, size REAL NOT NULL, languageCode TEXT NOT NULL)")
            old.execSQL("CREATE TABLE strings (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, defaultValue TEXT NOT NULL, value TEXT NOT NULL, style TEXT NOT NULL, languageCode TEXT NOT NULL)")
            old.execSQL("CREATE TABLE NNP (NNPID INTEGER NOT NULL PRIMARY KEY, type TEXT NOT NULL, valid_from INTEGER NOT NULL, valid_until INTEGER NOT NULL, timestamp INTEGER NOT NULL, content TEXT)")
            old.execSQL("CREATE TABLE AppSettings (id INTEGER NOT NULL PRIMARY KEY, logo TEXT NOT NULL, background TEXT NOT NULL, defaultMenu INTEGER NOT NULL, menu TEXT NOT NULL, notificationSettings TEXT, globalSubshopLogin INTEGER NOT NULL)")
            old.execSQL("INSERT INTO Instance (country_code, color, social, links) VALUES ('de', '[\"FFFFFF\"]', '[]', '[]')")
            old.execSQL("INSERT INTO Style (name, font, color, size, languageCode) VALUES ('big', 0, 1, 1.0, 'de')")
            // Setting the version marks the file as schema 1, so the first access below opens it
            // as an old database; the test expects the new instance column to read false and the
            // new style column null.
            old.version = 1
        }
        val instances = bg { db.instanceDao().getAllInstances() }
        assertEquals(listOf("de"), instances.map { it.country_code })
        assertFalse(instances[0].hidesSkipLoginButton)
        assertNull(bg { db.styleDao().getStylesForLanguage("de") }.single().backgroundColor)
    }
}
