package com.synovik

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.synovik.utils.NetworkUtils
import com.synovik.utils.readText
import com.synovik.webrequests.GetConfigRequest
import com.synovik.webrequests.GetNNPsRequest
import com.synovik.webrequests.WebRequest
import com.synovik.webrequests.dto.ConfigDTO
import java.util.Calendar
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.doAsync

/**
 * This activity is shown while the application is loading and requesting the app configuration.
 * Afterwards it navigates to the MainActivity, ChooseShopActivity or LoginActivity
 */
class SplashActivity : AppCompatActivity() {

    /**
     * The time (when the activity was created) in ms since January 1, 1970
     * It is used to determine how much time passed while the app was loading. If the app loads faster than a second, it waits for the rest of that second.
     */
    var startTime = Calendar.getInstance().timeInMillis

    /**
     * True if no user token is saved and the login was not skipped
     */
    var firstStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Decides both the offline fallback and where the splash navigates at the end.
        firstStart = App.userToken.isEmpty() && !App.skippedLogin

        if (NetworkUtils.isNetworkAvailable()) {
            updateAppConfig()
        } else {
            if (firstStart) {
                importInitialConfig()
            } else {
                loadingFinished()
            }
        }
    }

    /**
     * Imports the initial configuration (inital_configuration in raw folder).
     * Used on first start when the configuration can't be retrieved.
     */
    fun importInitialConfig() {
        // If no text is read, the method returns and nothing leaves the splash from here.
        val text = resources.openRawResource(R.raw.inital_configuration)?.readText() ?: return
        val config = Gson().fromJson(text, ConfigDTO::class.java)

        doAsync {
            GetConfigRequest.saveConfig(config)
            // Called on a background thread; loadingFinished does its view work through
            // runOnUiThread.
            loadingFinished()
        }
    }

    /**
     * Retrieves the current app configuration (GetConfigRequest)
     */
    private fun updateAppConfig() {
        doAsync {
            GetConfigRequest().getConfig(object : WebRequest.OnComplete {
                override fun onSuccess() {
                    // Also runs off the main thread, which loadingFinished allows.
                    loadingFinished()
                }

                override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                    runOnUiThread {
                        if (firstStart)
                            importInitialConfig()
                        else
                            loadingFinished()
                    }
                }
            })
        }
    }

    /**
     * Once the application finished loading, it waits until at least a second has passed since the start,
     * animates the logo and navigates to the MainActivity or starts the login process.
     */
    fun loadingFinished() {
        // A later start with no current instance code takes it from the stored instances at index
        // "LASTINSTANCE" (default 0). loadingFinished then runs again on the UI thread and skips
        // this branch once the code is set.
        if (!firstStart && App.currentInstanceCode.isEmpty()) {
            doAsync {
                val instances = App.database.instanceDao().getAllInstances()
                App.currentInstanceCode = instances[App.prefs.getInt(PREF_INSTANCE_BEFORE_UPGRADE, 0)].country_code

                runOnUiThread {
                    loadingFinished()
                }
            }
            return
        }

        val now = Calendar.getInstance().timeInMillis
        //Decide whether to wait if the app start was too fast
        val pessimisticStartSpan = 1000
        // Pads the splash to at least 1000 ms. If startTime is 0 and now is 300, the wait is 700
        // ms. After 1500 ms it would be -500, which is then clamped to 0.
        var delayTime: Long = pessimisticStartSpan - (now - startTime)

        Log.d(App.TAG, "startTime = $startTime, now = $now, delayTime = $delayTime")
        if (delayTime < 0) delayTime = 0

        // The task runs on the timer thread, so all view work goes through runOnUiThread. The
        // timer is one-shot and ends its thread once the task has run.
        val timer = Timer("TIMER_START", false)
        timer.schedule(timerTask {
            timer.cancel()
            runOnUiThread {
                App.instance?.initAppData()
                loading_spinner.visibility = View.GONE

                val logoAnim = AnimationUtils.loadAnimation(this@SplashActivity, R.anim.logo_start_anim)
                logoAnim.setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // Navigation waits for the logo animation to end.
                        if (firstStart) {
                            startLoginProcess()
                        } else {
                            doAsync{
                                GetNNPsRequest().getNNPs() //Preload all NNPs
                            }

                            val i = Intent(this@SplashActivity, MainActivity::class.java)
                            // Passes "url" and "NNPID" on from the launching intent so
                            // MainActivity receives them.
                            if (intent.hasExtra(INTENT_URL))
                                i.putExtra(INTENT_URL, intent.getStringExtra(INTENT_URL))
                            if (intent.hasExtra(INTENT_NNPID))
                                i.putExtra(INTENT_NNPID, intent.getStringExtra(INTENT_NNPID))

                            startActivity(i)
                            finish()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                })

                appLogo.startAnimation(logoAnim)
            }
        }, delayTime)
    }

    /**
     * Called on first start (no user token saved and login not skipped)
     * Navigates to the ChooseShopActivity or LoginActivity if only one instance is available
     */
    fun startLoginProcess() {
        doAsync {
            val db = App.database
            val instances = db.instanceDao().getAllInstances()

            runOnUiThread {
                // With more than one instance the user picks a shop. Otherwise the first instance
                // becomes current before login.
                if (instances.size > 1) {
                    startActivity(Intent(this@SplashActivity, ChooseShopActivity::class.java))
                } else {
                    App.currentInstanceCode = instances[0].country_code
                    App.instance?.initAppData()

                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                }

                // Removes the splash from the back stack in both branches.
                finish()
            }
        }
    }
}
