/*
 * Builds the settings screen, which styles its texts through adaptStringAndStyle, offers
 * notification settings and login or logout, and lets the user switch between shop instances. The
 * instances are read from the database on a background thread. The spinner is filled on the UI
 * thread, and only then does this fragment start listening for selections. Picking a different
 * instance stores its country code in App, reloads app data, and then either refetches NNPs and
 * recreates MainActivity or deletes user data and opens LoginActivity.
 */
package com.synovik.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.synovik.App
import com.synovik.LoginActivity
import com.synovik.MainActivity
import com.synovik.PushSettingsActivity
import com.synovik.R
import com.synovik.SplashActivity
import com.synovik.adapter.InstanceSpinnerAdapter
import com.synovik.model.Instance
import com.synovik.utils.adaptStringAndStyle
import com.synovik.utils.adaptStyle
import com.synovik.webrequests.GetNNPsRequest

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class SettingsFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Assigned on the background thread, and read by onItemSelected only after initSpinner has
     * attached the listener, which happens after the assignment.
     */
    private lateinit var instances: List<Instance>

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val container = requireView().findViewById<ConstraintLayout>(R.id.container)
        container.setBackgroundColor(Color.parseColor("#${App.currentShopInstance.color?.get(0)}"))

        val notificationTitle = requireView().findViewById<TextView>(R.id.notificationTitle)
        notificationTitle.adaptStringAndStyle("settings_notifications_title")

        val notificationBody = requireView().findViewById<TextView>(R.id.notificationBody)
        notificationBody.adaptStringAndStyle("settings_notifications_body")

        val openSettings = requireView().findViewById<Button>(R.id.openNotificationSettings)
        openSettings.adaptStringAndStyle("settings_btn_notifications")

        val accountTitle = requireView().findViewById<TextView>(R.id.accountTitle)
        accountTitle.adaptStringAndStyle("settings_account_title")

        val accountButton = requireView().findViewById<Button>(R.id.accountButton)
        // The label reflects the token when the screen is built, while the click handler checks
        // the token again at click time.
        accountButton.adaptStringAndStyle(if (App.userToken.isEmpty()) { "settings_btn_login" } else { "settings_btn_logout" })

        val shopSelectTitle = requireView().findViewById<TextView>(R.id.shopSelectTitle)
        shopSelectTitle.adaptStringAndStyle("shop_select_title")

        doAsync {
            instances = App.database.instanceDao().getAllInstances()

            context?.runOnUiThread {
                // the screen may have been left while the instances were read
                view ?: return@runOnUiThread
                initSpinner(instances)

                // With zero or one instance there is nothing to choose, so both the title and the
                // spinner are hidden.
                if (instances.size <= 1) {
                    requireView().findViewById<TextView>(R.id.shopSelectTitle).isVisible = false
                    requireView().findViewById<Spinner>(R.id.shopSelectSpinner).isVisible = false
                }
            }
        }

        requireView().findViewById<Button>(R.id.openNotificationSettings).setOnClickListener {
            val intent = Intent(context, PushSettingsActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.accountButton).setOnClickListener {
            // Without a token, skippedLogin is reset, the splash screen is started and the host is
            // finished. The cast assumes this fragment is hosted by MainActivity.
            if (App.userToken.isEmpty()) {
                App.skippedLogin = false
                startActivity(Intent(context, SplashActivity::class.java))
                (context as MainActivity).finish()
            } else {
                App.logout(requireContext())
            }
        }
    }

    private fun initSpinner(instances: List<Instance>) {
        requireView().findViewById<Spinner>(R.id.shopSelectSpinner).adapter = InstanceSpinnerAdapter(requireContext(), instances)
        requireView().findViewById<Spinner>(R.id.shopSelectSpinner).adaptStyle("main_accent")
        // The arrow tint takes its index into the shop's color list from the color of the
        // "settings_btn_login" style, falling back to index 0.
        requireView().findViewById<ImageView>(R.id.shopSelectSpinnerArrow).background.setTint(Color.parseColor("#${App.currentShopInstance.color?.get(App.styles["settings_btn_login"]?.color ?: 0)}"))

        // Preselects the entry whose country_code matches the current one, stopping at the first
        // match; for codes [de, at] with current at, position 1 is selected.
        for (i in instances.indices) {
            if (instances[i].country_code == App.currentInstanceCode) {
                requireView().findViewById<Spinner>(R.id.shopSelectSpinner).setSelection(i)
                break
            }
        }

        // The listener is attached after preselection, and a selection event for the current entry
        // is caught by the guard in onItemSelected.
        requireView().findViewById<Spinner>(R.id.shopSelectSpinner).onItemSelectedListener = this
    }


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Choosing the instance that is already active does nothing, which also absorbs the
        // selection event from preselection.
        if (instances[position].country_code == App.currentInstanceCode) {
            return
        }

        // The new code is stored before initAppData is called.
        App.currentInstanceCode = instances[position].country_code
        App.instance?.initAppData(object : App.OnComplete {
            override fun finished() {
                // With global subshop login, the session is kept, NNPs are cleared and fetched
                // again off the UI thread, and the activity is recreated. Otherwise user data is
                // deleted and the user must log in again.
                if (App.appSettings!!.globalSubshopLogin) {
                    // clear NNPs and reload them (for global login)
                    doAsync {
                        App.database.nnpDao().clearNNPs()
                        GetNNPsRequest().getNNPs()
                        this@SettingsFragment.context?.runOnUiThread {
                            (this@SettingsFragment.context as MainActivity).recreate()
                        }
                    }
                } else {
                    App.deleteUserData(object : App.OnComplete {
                        override fun finished() {
                            startActivity(Intent(context, LoginActivity::class.java))
                            (context as MainActivity).finish()
                        }
                    })
                }

            }
        })
    }

    /**
     * Losing the selection needs no action.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
