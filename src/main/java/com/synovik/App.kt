/*
 * Holds process-wide state for the shop app: the Application object stores itself in a static
 * field, and the companion object exposes preference-backed settings, the Room database and the
 * selected shop's settings, styles and strings. initAppData fills those tables on a background
 * thread and reports back on the UI thread, so the lateinit fields must not be read before it has
 * finished. Style colours are resolved by looking up a style's colour index in the current shop
 * instance's colour list. Logout wipes user data and prefs, then restarts at the splash screen.
 */
package com.synovik

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.webkit.CookieManager
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.synovik.database.AppDatabase
import com.synovik.firebase.FirebaseService
import com.synovik.model.AppSettings
import com.synovik.model.Instance
import com.synovik.model.Strings
import com.synovik.model.Style
import com.synovik.utils.createNotificationChannel
import com.synovik.webrequests.PushRequest
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.UUID
import java.util.concurrent.Future

class App : Application() {

    /**
     * Runs before onCreate, so appContext, prefs and database work as soon as onCreate starts.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        appContext()

        //Init app data only if a shop has already been selected; waited for, since the first
        //activity of a recreated process reads it at once
        if (currentInstanceCode.isNotEmpty()) initAppData().get()
    }

    //Init app data for the selected shop
    fun initAppData(onComplete: OnComplete? = null): Future<Unit> {
        // The shop instance is loaded before styles and strings because both queries use its
        // language_code.
        return doAsync {
            //Load appSettings, current instance, styles and strings from the database
            appSettings = database.appSettingsDao().getAppSettings()
            currentShopInstance = database.instanceDao().getInstanceByCountryCode(currentInstanceCode)
            // Lists become maps keyed by name; if two rows share a name, the later one wins.
            styles = database.styleDao().getStylesForLanguage(currentShopInstance.language_code!!).map { it.name to it }.toMap()
            strings = database.stringDao().getStringsForLanguage(currentShopInstance.language_code!!).map { it.name to it }.toMap()

            // The callback always runs on the main thread, so callers may touch views or start
            // activities from it.
            runOnUiThread { onComplete?.finished() }
        }
    }

    interface OnComplete {
        fun finished()
    }

    companion object {

        const val TAG = "FATAL"

        //Table Data
        var appSettings: AppSettings? = null
        /**
         * Filled only by initAppData; reading before it completes throws
         * UninitializedPropertyAccessException.
         */
        lateinit var styles: Map<String, Style>
        lateinit var strings: Map<String, Strings>
        lateinit var currentShopInstance: Instance

        //Variables from preferences
        var skippedLogin: Boolean
            get() = prefs.getBoolean(PREF_LOGIN_SKIPPED, false)
            set(value) = prefEditor.putBoolean(PREF_LOGIN_SKIPPED, value).apply()

        var shoptimeDiff: Long //Difference Time with System
            get() = prefs.getLong(PREF_SHOPTIME_DIFF, 0)
            set(value) = prefEditor.putLong(PREF_SHOPTIME_DIFF, value).apply()
        /**
         * Seconds, not millis, shifted by the stored shop offset; e.g. 1_700_000_000_500 ms with
         * shoptimeDiff 30 gives 1_700_000_030.
         */
        val currentTimeStamp get() = (System.currentTimeMillis() / 1000) + shoptimeDiff

        /**
         * Empty until a shop is chosen; onCreate uses this to decide whether app data can be
         * loaded.
         */
        var currentInstanceCode: String //current instance country code
            get() = prefs.getString(PREF_CURRENT_INSTANCE, "")!!
            set(value) = prefEditor.putString(PREF_CURRENT_INSTANCE, value).apply()

        var userToken: String
            get() = prefs.getString(PREF_USER_TOKEN, "")!!
            set(value) = prefEditor.putString(PREF_USER_TOKEN,value).apply()

        var pushToken: String
            get() = prefs.getString(PREF_PUSH_TOKEN,"")!!
            set(value) = prefEditor.putString(PREF_PUSH_TOKEN,value).apply()

        var lastNewsNNPID: Int
            get() = prefs.getInt(PREF_LAST_NEWS_NNPID,0)
            set(value) = prefEditor.putInt(PREF_LAST_NEWS_NNPID,value).apply()

        var lastTeaserNNPID: Int
            get() = prefs.getInt(PREF_LAST_TEASER_NNPID,0)
            set(value) = prefEditor.putInt(PREF_LAST_TEASER_NNPID,value).apply()

        /**
         * Stored as a JSON array of file paths under one preference key.
         */
        var fonts: Array<String>?
            get() = Gson().fromJson(prefs.getString(PREF_FONT_PATHS, ""), Array<String>::class.java)
            set(value) = prefEditor.putString(PREF_FONT_PATHS, Gson().toJson( value)).apply()
        fun getFont(index: Int) : Typeface? {
            // A bad path or an index outside the array is caught, logged and returned as null
            // instead of throwing.
            return if (fonts == null) null else try { Typeface.createFromFile(File(fonts!![index])) } catch (e: Exception) { Log.d("TYPEFACE_ERROR", "No valid font file"); null }
        }

        //Get Application context
        fun appContext() : Context = instance!!.applicationContext

        //Instance
        var instance : App? = null
            private set

        //Get android shared preferences for storage small data
        val prefs : SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(instance!!)

        //Get preferences editor
        val prefEditor get() = PreferenceManager.getDefaultSharedPreferences(instance!!).edit()

        //Get room database
        val database get() = AppDatabase.getInstance(instance!!.applicationContext)!!

        //Generation of deviceId - Creating new UUID and Saving it permanent to SharedPrefs
        val deviceId: String get() {
            var idValue = prefs.getString(PREF_DEVICE_ID,"")
            // Created lazily and saved, so the id stays the same until deleteUserData blanks it;
            // the next read then makes a new UUID.
            if (idValue.isNullOrEmpty()) {
                idValue = UUID.randomUUID().toString()
                prefEditor.putString(PREF_DEVICE_ID, idValue).apply()
            }
            return idValue
        }

        //Style color functions
        fun getStyleColor(key: String) : Int {
            // The style's color field is an index into the shop's colour list; a missing style,
            // colour index or list throws.
            val colorStr = currentShopInstance.color?.get(styles[key]?.color!!)!!
            // A leading # is added when absent, e.g. "FF0000" becomes "#FF0000" for
            // Color.parseColor.
            return Color.parseColor(if (!colorStr.startsWith("#")) "#$colorStr" else colorStr)
        }
        fun getColorBackgroundNewsNew() : Int {
            // Falls back to the shop's first colour when no dedicated news colour is set; the
            // old-news variant below does the same.
            val colorStr = if (currentShopInstance.colorBackgroundNewsNew != null) currentShopInstance.colorBackgroundNewsNew!! else currentShopInstance.color?.get(0)!!
            return Color.parseColor(if (!colorStr.startsWith("#")) "#$colorStr" else colorStr)
        }
        fun getColorBackgroundNewsOld() : Int {
            val colorStr = if (currentShopInstance.colorBackgroundNewsOld != null) currentShopInstance.colorBackgroundNewsOld!! else currentShopInstance.color?.get(0)!!
            return Color.parseColor(if (!colorStr.startsWith("#")) "#$colorStr" else colorStr)
        }

        //Logout
        fun logout(context: Context) {
            deleteUserData(object : OnComplete {
                override fun finished() {
                    // The caller must pass a MainActivity, since the context is cast to it to
                    // finish the current screen.
                    context.startActivity(Intent(context, SplashActivity::class.java)); (context as MainActivity).finish()
                }
            })
        }

        //Delete UserData
        fun deleteUserData(onComplete: OnComplete) {
            CookieManager.getInstance().removeAllCookies {}
            // Preference resets happen at once on the calling thread, before the background work
            // starts.
            userToken = ""//Delete user token
            shoptimeDiff = 0 //Reset shoptime
            lastNewsNNPID = 0 //reset nnp ids
            lastTeaserNNPID = 0

            doAsync {
                // Network and database steps run off the main thread in this order; the push
                // unregister is done before the stored device id is blanked.
                database.nnpDao().clearNNPs()
                PushRequest().unregisterId() //Unregister push id
                prefEditor.putString(PREF_DEVICE_ID,"").apply()
                FirebaseService.deleteToken()

                // Called only after every background step has run.
                uiThread { onComplete.finished() }
            }
        }
    }
}
