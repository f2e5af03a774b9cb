/*
 * Walks the app once from its launcher through the screens a user reaches first and saves a PNG of
 * each, against the stub backend that Host starts. run() brings up the splash with a launcher
 * intent, then takes each activity the app starts with Host.next and clicks or types what leads
 * on; screen() settles the looper, draws the window's decor view into a bitmap and writes it. The
 * shared count numbers the files in capture order. The config fixes a 360×640 dp mdpi screen,
 * where 1 dp is 1 px, and native graphics mode makes drawing produce real pixels.
 */
package com.synovik

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.synovik.model.Instance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README, "Run"): the stub backend, then the app from its launcher as Android starts it,
 * through the screens it reaches; each is saved as a PNG under target/screens/ and named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class RunApp {
    /**
     * Pre-incremented in screen(), so the first file is 01-splash.png and the third 03-login.png.
     */
    private var count = 0

    private fun screen(name: String, activity: Activity, detail: String = "") {
        settle()
        val view = activity.window.decorView
        // A window not yet laid out has zero size, and createBitmap throws on that, hence the
        // minimum of 1 pixel per side.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(++count, name)).also { it.parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN $count: $name$detail -> ${file.path}")
    }

    /** Lets background work, the main looper and animations run for about a second. */
    private fun settle() = repeat(20) {
        // Real sleep lets background threads work while idleFor moves the paused main looper's
        // clock 50 ms; twenty rounds make 1 s of looper time in 0.5 s of wall time.
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun run() {
        Host.freshStart()
        val splash = Host.start(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        screen("splash", splash)

        val choose = Host.next(ChooseShopActivity::class.java)
        val shops = choose.findViewById<Spinner>(R.id.instanceSpinner).adapter
        screen("choose-shop", choose, " (shops: ${(0 until shops.count).joinToString { (shops.getItem(it) as Instance).country!! }})")
        choose.findViewById<Button>(R.id.nextButton).performClick()

        val login = Host.next(LoginActivity::class.java)
        screen("login", login)
        login.findViewById<EditText>(R.id.mailInput).setText("anna@example.com")
        login.findViewById<EditText>(R.id.passInput).setText("sonne123")
        login.findViewById<Button>(R.id.loginButton).performClick()

        val main = Host.next(MainActivity::class.java)
        screen("main-shop", main)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Items 1 to 4 of the bottom menu; item 0, the shop, was captured just before.
        for ((index, name) in listOf(1 to "main-deals", 2 to "main-news", 3 to "main-links-drawer", 4 to "main-settings")) {
            navigation.selectedItemId = navigation.menu.getItem(index).itemId
            screen(name, main)
            main.findViewById<DrawerLayout>(R.id.container).closeDrawer(Gravity.RIGHT, false) // as a tap beside the drawer
        }
        main.findViewById<Button>(R.id.openNotificationSettings).performClick()
        val push = Host.next(PushSettingsActivity::class.java)
        screen("push-settings", push)
        push.findViewById<Button>(R.id.change_birthday_button).performClick()
        screen("birthday", Host.next(SetBirthdayActivity::class.java))
    }
}
