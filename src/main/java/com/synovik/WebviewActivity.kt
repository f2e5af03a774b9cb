/*
 * Shows a web page inside a WebView with JavaScript enabled. The screen title and the page address
 * both come from intent extras. The first request carries three headers built from the app
 * version, the device ID and the push token. The client cancels any navigation the page starts
 * itself, so the view stays on the loaded page.
 */
package com.synovik

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import com.synovik.webrequests.WebRequest

class WebviewActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys that callers use to pass the address and the title to this activity.
         */
        const val URL = "URL"
        const val TITLE = "TITLE"
    }

    /**
     * These headers are sent only with the first loadUrl call below.
     */
    var headers = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val title = intent.getStringExtra(TITLE)
        setTitle(title)

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true stops the WebView from loading the clicked address, and nothing
                // here opens it anywhere else.
                return true
            }
        }
        headers.put("AppVersion", WebRequest.APP_VERSION.toString())
        headers.put("DeviceID", App.deviceId)
        headers.put("PushDeviceID", App.pushToken)

        val url = intent.getStringExtra(URL)
        // If the URL extra is missing, no page is loaded and the view stays empty.
        url?.let { findViewById<WebView>(R.id.webView).loadUrl(it, headers) }
    }
}
