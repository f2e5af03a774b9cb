package com.synovik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import com.synovik.database.AppDatabase
import com.synovik.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.Executors
import java.time.Duration

/** The host's part in tests: the stub backend, the device's network, and waiting for the app. */
object Host {
    val stub: StubServer by lazy {
        StubServer(File(System.getProperty("stub.data", "stubs/server-data"))).start().also {
            it.trustOnThisJvm()
            System.setProperty("synovik.config.url", it.configUrl)
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    private val started = mutableListOf<ActivityController<*>>()

    /**
     * A fresh start: the stub running, Wi-Fi on or no network, the activities of an earlier test
     * destroyed and no database from it.
     */
    fun freshStart(online: Boolean = true) {
        stub
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        // what those activities wrote while closing belongs to the earlier run, as a new process starts
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        MainActivity.newValueLastNewsNNPID = 0
        MainActivity.newValueLastTeaserNNPID = 0
        AppDatabase.destroyInstance()
        network(online)
    }

    /** The device's network: Wi-Fi, or none. */
    fun network(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (online) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        } else {
            shadowOf(manager).setDefaultNetworkActive(false)
            shadowOf(manager).setActiveNetworkInfo(null)
        }
    }

    /** Runs a database call off the main thread, where Room refuses it, as Android does. */
    fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T>(block).get()

    /** Runs what the main looper has queued now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper and lets background work go on until the condition holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Waits for the next activity the app starts and brings it up as Android would. */
    fun <T : AppCompatActivity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("start of ${type.simpleName}") { intent = shadowOf(app).nextStartedActivity; intent != null }
        check(intent!!.component?.className == type.name) { "started ${intent!!.component?.className}, not ${type.name}" }
        return start(type, intent!!)
    }

    /**
     * Brings an activity up as Android does, create, start and resume in one go: the main looper
     * runs only after onStart, not between the steps as ActivityController.setup() lets it.
     */
    fun <T : AppCompatActivity> start(type: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(type, intent).also { started.add(it) }
        val activity = controller.get()
        InstrumentationRegistry.getInstrumentation().callActivityOnCreate(activity, null)
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "performStart", ClassParameter.from(String::class.java, "host"))
        controller.postCreate(null).resume().visible().windowFocusChanged(true)
        return activity
    }

    fun launch() {
        start(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
    }

    /** From the launcher through shop choice to the login screen of the shop at [position]. */
    fun loginScreen(position: Int): LoginActivity {
        freshStart()
        launch()
        val choose = next(ChooseShopActivity::class.java)
        waitUntil("shops") { choose.findViewById<Spinner>(R.id.instanceSpinner).adapter != null }
        choose.findViewById<Spinner>(R.id.instanceSpinner).setSelection(position)
        choose.findViewById<Button>(R.id.nextButton).performClick()
        return next(LoginActivity::class.java)
    }

    fun LoginActivity.logIn(mail: String, password: String) {
        findViewById<EditText>(R.id.mailInput).setText(mail)
        findViewById<EditText>(R.id.passInput).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    /** From the launcher to the main screen of the first shop, logged in as its user or with login skipped. */
    fun mainScreen(logIn: Boolean = true): MainActivity {
        val login = loginScreen(0)
        if (logIn) login.logIn("anna@example.com", "sonne123") else login.findViewById<View>(R.id.skipLogin).performClick()
        return next(MainActivity::class.java).also { main ->
            waitUntil("bottom navigation") { main.findViewById<ListView>(R.id.drawer).adapter != null }
        }
    }
}
