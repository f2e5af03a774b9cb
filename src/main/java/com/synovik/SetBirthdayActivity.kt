/*
 * Shows and edits the user's birthday. Each time the screen resumes, it fetches the stored date in
 * the background and shows a blocking loading dialog until the request reports back; a non-empty
 * result is set on the date picker. Saving reads the picker and formats it as dd.MM.yyyy. It then
 * sends the date on a background thread and closes the screen without waiting for the result.
 */
package com.synovik

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.synovik.utils.NetworkUtils
import com.synovik.utils.adaptStringAndStyle
import com.synovik.webrequests.BirthdayRequest
import com.synovik.webrequests.WebRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_set_birthday.*
import org.jetbrains.anko.doAsync

class SetBirthdayActivity : AppCompatActivity() {

    /**
     * Built in onCreate before onResume can call showLoadingDialog; not cancelable, so only the
     * request callbacks close it.
     */
    lateinit var loadingAlert: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_birthday)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = App.strings["settings_birthday_title"]?.value

        loadingAlert = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(R.layout.loading_dialog)
            .create()

        saveButton.adaptStringAndStyle("settings_birthday_save")

        saveButton.setOnClickListener { sendBirthday() }

        cancelButton.adaptStringAndStyle("settings_birthday_cancel")

        cancelButton.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to this screen fetches again and overwrites any
        // date picked but not yet saved.
        getUserBirthday()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            finish()

        return super.onOptionsItemSelected(item)
    }

    private fun getUserBirthday() {
        if (NetworkUtils.isNetworkAvailable()) {
            showLoadingDialog(true)

            doAsync {
                BirthdayRequest().getBirthday(object : BirthdayRequest.OnComplete {
                    override fun onSuccess(birthdayDTO: BirthdayRequest.BirthdayDTO) {
                        runOnUiThread {
                            showLoadingDialog(false)

                            // An empty date from the server leaves the picker as it is.
                            if (birthdayDTO.date.isEmpty()) return@runOnUiThread

                            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                            val calendar = Calendar.getInstance()

                            // For example "24.12.1990" gives the Calendar month 11 (zero-based),
                            // so updateDate(1990, 11, 24), matching the picker's own zero-based
                            // month.
                            val date = dateFormat.parse(birthdayDTO.date)
                            if (date != null) {
                                calendar.time = date
                                date_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                            }
                        }
                    }

                    override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                        runOnUiThread {
                            showLoadingDialog(false)

                            // The raw error code is shown as the toast text.
                            Toast.makeText(this@SetBirthdayActivity, errorDTO.errCode, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        } else {
            NetworkUtils.noNetwork(container, this)
        }
    }

    private fun sendBirthday() {
        if (NetworkUtils.isNetworkAvailable()) {
            doAsync {
                // Picker values such as 1990, 11, 24 format to "24.12.1990"; the current time of
                // day left in the calendar is dropped by the pattern.
                val calendar = Calendar.getInstance(Locale.GERMANY)
                calendar.set(Calendar.YEAR, date_picker.year)
                calendar.set(Calendar.MONTH, date_picker.month)
                calendar.set(Calendar.DAY_OF_MONTH, date_picker.dayOfMonth)

                val date = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(calendar.time)

                BirthdayRequest().setBirthday(date)
            }

            // Finishes at once after queuing the request, so any failure of setBirthday is not
            // shown here.
            finish()
        } else {
            NetworkUtils.noNetwork(container, this)
        }
    }

    fun showLoadingDialog(show: Boolean) {
        if (show) {
            loadingAlert.show()

            // The width is changed after show() and written back as the window attributes; the
            // value is in pixels.
            val layoutParams = loadingAlert.window?.attributes
            layoutParams?.width = 350
            loadingAlert.window?.attributes = layoutParams
        } else {
            loadingAlert.dismiss()
        }
    }
}
