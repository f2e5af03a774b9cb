/*
 * Runs the login screen. It styles its texts from app-wide strings and sends either the entered
 * credentials or a device-only registration on a background thread. Every request follows the same
 * path: showLoadingDialog(true), then a LoginRequest call off the UI thread, then the callback
 * switches back with runOnUiThread and dismisses the dialog. After that it either fetches a token,
 * starts a background GetNNPs request, opens MainActivity and finishes, or routes the server error
 * to a field or the banner. loadingAlert is shared by all of these steps and must be built in
 * onCreate before any of them run.
 */
package com.synovik

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import com.bumptech.glide.Glide
import com.synovik.firebase.FirebaseService
import com.synovik.utils.NetworkUtils
import com.synovik.utils.adaptStatusBarColor
import com.synovik.utils.adaptStringAndStyle
import com.synovik.utils.adaptStyleAndString
import com.synovik.webrequests.GetNNPsRequest
import com.synovik.webrequests.LoginRequest
import com.synovik.webrequests.WebRequest
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.doAsync

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; calling showLoadingDialog before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingAlert: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        window.adaptStatusBarColor()
        // Not cancelable, so the user cannot close it while a request is running; only
        // showLoadingDialog(false) in the callbacks dismisses it.
        loadingAlert = AlertDialog.Builder(this)
            .setCancelable(false)
            .setView(R.layout.loading_dialog)
            .create()

        // The bundled logo is shown as a placeholder while the configured logo loads.
        Glide.with(this)
            .load(App.appSettings?.logo)
            .placeholder(R.drawable.app_logo)
            .into(appLogo)

        loginTitle.adaptStringAndStyle("login_title")
        loginDesc.adaptStringAndStyle("login_description")
        mailInput.adaptStyleAndString("username")
        passInput.adaptStyleAndString("password")
        // Pressing Done on the keyboard runs the same login() as the button. Returning true
        // consumes that action, and false lets other IME actions keep their default handling.
        passInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        passInputContainer.adaptStyleAndString("password")
        loginButton.adaptStringAndStyle("btn_login")
        loginButton.setOnClickListener {
            login()
        }
        forgetPassword.adaptStringAndStyle("btn_forgot_pw")
        forgetPassword.setOnClickListener {
            openPasswordReset()
        }
        privacy.adaptStringAndStyle("btn_privacy")
        privacy.setOnClickListener {
            openPrivacyStatement()
        }
        newAccount.adaptStringAndStyle("btn_register")
        newAccount.setOnClickListener {
            openRegister()
        }

        skipLogin.adaptStringAndStyle("btn_skip_login")

        // GONE removes the skip button from the layout, so newAccount loses whatever it was
        // positioned against.
        if (App.currentShopInstance.hidesSkipLoginButton) {
            skipLogin.visibility = View.GONE

            // Anchor the register link to the container's end once the skip button is gone
            val set = ConstraintSet()
            // Cloning the container's current constraints means applyTo changes only newAccount's
            // END link and leaves the rest of the layout as it was.
            set.clone(container)
            set.connect(
                R.id.newAccount,
                ConstraintSet.END,
                R.id.container,
                ConstraintSet.END
            )
            set.applyTo(container)
        }

        skipLogin.setOnClickListener {
            skipLogin()
        }

        // Any keystroke clears an error that showErrorMessage put on this field, so a stale
        // message does not stay next to edited input.
        mailInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                mailInputContainer.error = null
            }
        })
        passInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                passInputContainer.error = null
            }
        })
    }

    /**
     * A tap outside the focused EditText clears focus and hides the keyboard. getGlobalVisibleRect
     * and rawX/rawY are both in screen coordinates, so they compare directly. The event still goes
     * to super, so the tapped view also gets it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun login() {
        // The network check comes first; without a connection nothing is validated or sent.
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.noNetwork(container, this)
            return
        } else {
            val email = mailInput.text
            // An empty email or password returns silently, with no message and no dialog.
            if (email.isNullOrEmpty()) {
                return
            }
            val pass = passInput.text
            if (pass.isNullOrEmpty()) {
                return
            }

            // Hides the generic banner left by an earlier failed attempt before a new try.
            if (errorMessage.visibility == View.VISIBLE)
                errorMessage.visibility = View.GONE

            // Both texts are copied to Strings on the UI thread, so the background task never
            // reads the views.
            val user = mailInput.text.toString()
            val secret = passInput.text.toString()

            showLoadingDialog(true)
            doAsync {
                LoginRequest().login(
                    user,
                    secret,
                    object : WebRequest.OnComplete {
                        override fun onSuccess() {
                            // The callback may not run on the UI thread, so view and dialog work
                            // is posted back to it.
                            runOnUiThread {
                                showLoadingDialog(false)
                                FirebaseService.getToken()
                                doAsync {
                                    // Fired in its own background task and not awaited; this
                                    // activity finishes right after.
                                    GetNNPsRequest().getNNPs()
                                }

                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                // finish() removes the login screen from the back stack, so Back
                                // from MainActivity does not return here.
                                finish()
                            }
                        }

                        override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                            runOnUiThread {
                                showLoadingDialog(false)
                                showErrorMessage(errorDTO)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Follows the same flow as login() but registers only the device id. App.skippedLogin is set
     * before MainActivity starts.
     */
    private fun skipLogin() {
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.noNetwork(container, this)
            return
        } else {
            showLoadingDialog(true)
            doAsync {
                LoginRequest().registerDeviceId(
                    object : WebRequest.OnComplete {
                        override fun onSuccess() {
                            runOnUiThread {
                                showLoadingDialog(false)
                                FirebaseService.getToken()
                                App.skippedLogin = true
                                doAsync {
                                    GetNNPsRequest().getNNPs()
                                }

                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                finish()
                            }
                        }

                        override fun onFailure(errorDTO: WebRequest.ErrorDTO) {
                            runOnUiThread {
                                showLoadingDialog(false)
                                showErrorMessage(errorDTO)
                            }
                        }
                    }
                )
            }
        }
    }

    private fun openPasswordReset() {
        // A null or empty forgot_password_url falls back to base_url, which the !! below requires
        // to be non-null in that case.
        val url = App.currentShopInstance.forgot_password_url.takeIf { !it.isNullOrEmpty() }
            ?: App.currentShopInstance.base_url

        openWebView(forgetPassword.text.toString(), url!!)
    }

    private fun openRegister() {
        // Same fallback as the password reset, using register_url.
        val url = App.currentShopInstance.register_url.takeIf { !it.isNullOrEmpty() }
            ?: App.currentShopInstance.base_url

        openWebView(newAccount.text.toString(), url!!)
    }

    private fun openPrivacyStatement() {
        // Without a privacy URL the link is hidden only when tapped. INVISIBLE keeps its space, so
        // the surrounding layout does not shift.
        if (App.currentShopInstance.dataPrivacyUrl != null) {
            openWebView(privacy.text.toString(), App.currentShopInstance.dataPrivacyUrl!!)
        } else {
            privacy.visibility = View.INVISIBLE
        }
    }

    private fun openWebView(title: String, url: String) {
        // The title is the tapped link's visible text, passed with the URL under WebviewActivity's
        // own extra keys.
        val i = Intent(this, WebviewActivity::class.java)
        i.putExtra(WebviewActivity.TITLE, title)
        i.putExtra(WebviewActivity.URL, url)
        startActivity(i)
    }

    internal fun showErrorMessage(errorDTO: WebRequest.ErrorDTO) {
        // errCode arrives as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        when (Integer.parseInt(errorDTO.errCode)) {
            // For example, code 2009 puts the username message under the email field. If that
            // string key is missing, nothing at all is shown.
            2009 -> {
                // username is invalid
                App.strings["login_error_username"]?.value?.let {
                    mailInputContainer.error = it
                    // Clearing the error icon leaves only the text message on the field.
                    mailInputContainer.errorIconDrawable = null
                }
            }
            2008 -> {
                // password is invalid
                App.strings["login_error_password"]?.value?.let {
                    passInputContainer.error = it
                    passInputContainer.errorIconDrawable = null
                }
            }
            else -> {
                App.strings["login_error_msg"]?.value?.let {
                    errorMessage.text = it
                    errorMessage.visibility = View.VISIBLE
                }
            }
        }
    }

    internal fun showLoadingDialog(show: Boolean) {
        if (show) {
            loadingAlert.show()

            // The width is set after show(), once the dialog window exists.
            // WindowManager.LayoutParams.width is in pixels, so 350 is not density-scaled.
            val lp = loadingAlert.window?.attributes
            lp?.width = 350
            loadingAlert.window?.attributes = lp
        } else
            loadingAlert.dismiss()
    }
}
