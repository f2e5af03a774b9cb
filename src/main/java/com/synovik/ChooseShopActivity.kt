/*
 * Lets the user pick a shop: all shop instances are read from the database on a background thread
 * and then shown in a spinner. The screen's text and colours are taken from App's current styles
 * and shop instance, so App data must already be loaded. Pressing next stores the chosen country
 * code, reloads App data for that shop and only then opens the login screen and closes this one.
 */
package com.synovik

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.synovik.adapter.InstanceSpinnerAdapter
import com.synovik.model.Instance
import com.synovik.utils.adaptStatusBarColor
import com.synovik.utils.adaptStringAndStyle
import com.synovik.utils.adaptStyle
import org.jetbrains.anko.doAsync

class ChooseShopActivity : AppCompatActivity() {

    lateinit var instances: List<Instance>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_shop)

        window.adaptStatusBarColor()

        doAsync {
            // Assigned off the main thread; updateUI reads it only after this completes, through
            // runOnUiThread.
            instances = App.database.instanceDao().getAllInstances()
            runOnUiThread { updateUI() }
        }
    }

    private fun updateUI() {
        //load logo
        Glide.with(this).load(App.appSettings?.logo).placeholder(R.drawable.app_logo).into(findViewById<ImageView>(R.id.appLogo))

        //Set Layout Text
        findViewById<TextView>(R.id.titleTextView).adaptStringAndStyle("shop_select_title")

        //Set Spinner data
        val instanceSpinner = findViewById<Spinner>(R.id.instanceSpinner)
        instanceSpinner.adapter = InstanceSpinnerAdapter(this, instances)

        //Set styles
        instanceSpinner.adaptStyle("main_accent")
        val styleLogin = App.styles["settings_btn_login"]
        // Uses the login button style's colour index, or index 0 when that style or its index is
        // missing.
        val colorLogin = App.currentShopInstance.color?.get(styleLogin?.color ?: 0)
        // The # is always prepended here, unlike App.getStyleColor, so stored colours are expected
        // without it.
        findViewById<ImageView>(R.id.instanceSpinnerArrow).background.setTint(Color.parseColor("#${colorLogin}"))

        //Set text button
        val nextButton = findViewById<Button>(R.id.nextButton)
        nextButton.adaptStringAndStyle("btn_next")

        //Listeners
        nextButton.setOnClickListener {
            // Saved first, because initAppData reads currentInstanceCode to pick the shop.
            App.currentInstanceCode = (instanceSpinner.selectedItem as Instance).country_code
            App.instance?.initAppData(object : App.OnComplete {
                override fun finished() {
                    // Waits for initAppData so the login screen sees the new shop's styles and
                    // strings.
                    startActivity(Intent(this@ChooseShopActivity, LoginActivity::class.java))
                    finish()
                }
            })
        }
    }
}
