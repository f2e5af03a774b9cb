/*
 * Shows and edits the user's push notification preferences. onCreate labels the views, shows each
 * of the three switches only when its flag in App.appSettings is set, and wires the buttons.
 * onResume checks whether system notifications are allowed and a user token exists; if both hold,
 * it loads the switch states from the server, otherwise it shows the no-account view. Each switch
 * change sends one setting to the server and flips the switch back on failure. The shared
 * userInput flag is cleared around every programmatic switch change, so those changes are not sent
 * back.
 */
package com.synovik

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.synovik.utils.NetworkUtils
import com.synovik.utils.adaptStringAndStyle
import com.synovik.webrequests.NotificationSettingsRequest
import com.synovik.webrequests.WebRequest
import kotlinx.android.synthetic.main.activity_push_settings.*
import org.jetbrains.anko.doAsync

class PushSettingsActivity : AppCompatActivity() {
    /**
     * Built in onCreate, which runs before onResume, so it exists whenever getNotificationSettings
     * calls showLoadingDialog.
     */
    lateinit var loadingAlert: AlertDialog
    private var systemNotificationEnabled = false
    /**
     * These ids are sent with a switch change and matched against the ids in the loaded settings,
     * so both directions must use the same strings.
     */
    val ID_DELIVERY = "delivery_notification"
    val ID_BIRTHDAY = "birthday_greetings"
    val ID_BASKET = "basket_reminder"
    /**
     * Any code that sets isChecked sets this to false first and back to true afterwards, because
     * checked-change listeners also fire on programmatic changes.
     */
    var userInput = true //Should events on switch buttons executed?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_settings)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = App.strings["settings_push_title"]?.value
        loadingAlert = AlertDialog.Builder(this).setCancelable(false).setView(R.layout.loading_dialog).create()
        val notificationTitle = findViewById<TextView>(R.id.notification_header)
        notificationTitle.adaptStringAndStyle("settings_push_title")
        val shopaccountHeader = findViewById<TextView>(R.id.shopaccount_header)
        shopaccountHeader.adaptStringAndStyle("settings_push_account_title")
        val switchesHeader = findViewById<TextView>(R.id.switches_header)
        switchesHeader.adaptStringAndStyle("settings_push_account_subtitle")
        val noPushInfotext = findViewById<TextView>(R.id.no_push_infotext)
        noPushInfotext.adaptStringAndStyle("settings_push_infotext")
        val ordersSwitch = findViewById<Switch>(R.id.orders_switch)
        ordersSwitch.adaptStringAndStyle("settings_push_account_switch1")

        // If appSettings or notificationSettings is null, the flag counts as false and the switch
        // is hidden.
        ordersSwitch.visibility = if (App.appSettings?.notificationSettings?.orders ?: false) View.VISIBLE else View.GONE

        // checked is the new state; the listener only sends it when the user made the change.
        ordersSwitch.setOnCheckedChangeListener { _, checked ->
            if(userInput) {
                sendNotificationSettings(ID_DELIVERY, checked, ordersSwitch)
            }
        }

        val birthdaySwitch = findViewById<Switch>(R.id.birthday_switch)
        birthdaySwitch.adaptStringAndStyle("settings_push_account_switch2")

        birthdaySwitch.visibility = if (App.appSettings?.notificationSettings?.birthday ?: false) View.VISIBLE else View.GONE

        birthdaySwitch.setOnCheckedChangeListener { _, checked ->
            if(userInput) {
                sendNotificationSettings(ID_BIRTHDAY, checked, birthdaySwitch)
            }
        }


        val shoppingcartSwitch = findViewById<Switch>(R.id.shoppingcart_switch)
        shoppingcartSwitch.adaptStringAndStyle("settings_push_account_switch3")

        shoppingcartSwitch.visibility = if (App.appSettings?.notificationSettings?.shoppingcart ?: false) View.VISIBLE else View.GONE

        shoppingcartSwitch.setOnCheckedChangeListener { _, checked ->
            if(userInput) {
                sendNotificationSettings(ID_BASKET, checked, shoppingcartSwitch)
            }
        }

        val birthdayButton = findViewById<Button>(R.id.change_birthday_button)
        birthdayButton.adaptStringAndStyle("settings_push_btn_birthday")
        birthdayButton.setOnClickListener {
            val intent = Intent(this, SetBirthdayActivity::class.java)
            startActivity(intent)
        }

        val accountButton = findViewById<Button>(R.id.button_set_account)
        accountButton.adaptStringAndStyle("settings_btn_login")
        accountButton.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            // The screen is closed, so pressing back from the login screen does not return here.
            finish()
        }
        val systemSettingsButton = findViewById<Button>(R.id.button_system_settings)
        systemSettingsButton.adaptStringAndStyle("settings_push_btn_system_notifications")
        systemSettingsButton.setOnClickListener {
            openSystemSettings()
        }

    }

    override fun onResume() {
        super.onResume()
        val notificationManager = NotificationManagerCompat.from(this)
        systemNotificationEnabled = notificationManager.areNotificationsEnabled()
        // This runs on every resume, so the indicator updates after the user returns from the
        // screen opened by openSystemSettings.
        notif_active_inidcator.adaptStringAndStyle(if(systemNotificationEnabled) "settings_push_system_active" else "settings_push_system_inactive")
        notif_active_inidcator.setTextColor(resources.getColor(if(systemNotificationEnabled) android.R.color.holo_green_dark else android.R.color.holo_red_dark))
        // Both checks must pass; for example, a logged-in user with notifications blocked in the
        // system still gets the no-account view, and no settings are loaded.
        if(App.userToken.isNotEmpty() && systemNotificationEnabled) {
            showNoAccountView(false)
            getNotificationSettings()
        }else{
            showNoAccountView(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                finish()
            }
        }
        // The super result is returned even after finish() handles the home button.
        return super.onOptionsItemSelected(item)
    }

    /**
     * view is the switch that changed and active is its new state, which the user already sees; on
     * any failure the switch is reverted to !active.
     */
    private fun sendNotificationSettings(id: String, active: Boolean, view: Switch){
        if(!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.noNetwork(container, this)
            // The listener is muted so that the revert on the next line does not start another
            // send.
            userInput = false
            view.isChecked = !active
            userInput = true
            return
        }

        // A list is built with exactly one entry, for the switch that changed.
        val settings = ArrayList<NotificationSettingsRequest.NotificationSetting>()
        settings.add(NotificationSettingsRequest.NotificationSetting(id, active))

        doAsync {
            NotificationSettingsRequest().sendSetting(settings, object : NotificationSettingsRequest.OnComplete {
                // Nothing is done on success, because the switch already shows the value that was
                // sent.
                override fun onSuccess(nsDTO: NotificationSettingsRequest.NotificationSettingsDTO?) {
                }

                override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                    // runOnUiThread makes the toast and the revert run on the main thread,
                    // whatever thread the callback arrives on.
                    runOnUiThread {
                        Toast.makeText(this@PushSettingsActivity, "Error - " + errorDTO.errCode, Toast.LENGTH_LONG).show()
                        userInput = false
                        view.isChecked = !active
                        userInput = true
                    }

                }
            })
        }
    }

    private fun showNoAccountView(show: Boolean){
        shopsettings_container.visibility = if(show) View.GONE else View.VISIBLE
        noaccount_container.visibility = if(show) View.VISIBLE else View.GONE
        // This button's visibility depends only on App.skippedLogin, not on show.
        button_set_account.visibility = if(App.skippedLogin) View.VISIBLE else View.GONE
    }

    private fun openSystemSettings(){
        val intent = Intent()
        // On O and later, the intent carries both this standard extra and the two string-keyed
        // extras added below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        else
        {
            // Below Lollipop, the app's general details screen opens instead, addressed by a
            // package: URI.
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + packageName)
        }
        startActivityForResult(intent, 1002)
    }

    private fun getNotificationSettings(){
        // Without a network, the switches keep their current states and no loading dialog appears.
        if(NetworkUtils.isNetworkAvailable()) {
            showLoadingDialog(true)
            doAsync {
            NotificationSettingsRequest().getSettings(object : NotificationSettingsRequest.OnComplete {
                override fun onSuccess(dto: NotificationSettingsRequest.NotificationSettingsDTO?) {
                    runOnUiThread {
                        // The dialog is dismissed before the switches are updated, on both the
                        // success and the failure path.
                        showLoadingDialog(false)
                        // A null dto leaves all switches unchanged, and settings with unknown ids
                        // are skipped. Listeners are muted, so loaded values are not sent back.
                        userInput = false
                        dto?.settings?.forEach { setting ->
                        when(setting.id) {
                            ID_BASKET -> shoppingcart_switch.isChecked = setting.active
                            ID_BIRTHDAY -> birthday_switch.isChecked = setting.active
                            ID_DELIVERY -> orders_switch.isChecked = setting.active
                        }
                    }
                        userInput = true
                    }
                }

                override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                    runOnUiThread {
                        showLoadingDialog(false)
                        // errCode is passed straight to the toast, without the "Error - " prefix
                        // used when sending fails.
                        Toast.makeText(this@PushSettingsActivity, errorDTO.errCode, Toast.LENGTH_LONG).show()
                    }
                }

            })
        }}else{
            NetworkUtils.noNetwork(container, this)
        }
    }

    /**
     * Shows or dismisses the single modal loading dialog built in onCreate; it cannot be cancelled
     * by the user, so every call with true must be followed by one with false.
     */
    fun showLoadingDialog(show: Boolean) {
        if (show) {
            loadingAlert.show()
            val layoutParams = loadingAlert.window?.attributes
            // The width is set after show() and applied by writing the attributes back; 350 is in
            // pixels, the unit of window layout params.
            layoutParams?.width = 350
            loadingAlert.window?.attributes = layoutParams
        } else {
            loadingAlert.dismiss()
        }
    }

}
