/*
 * Shows the current shop's page in one shared WebView and hands file downloads to the system
 * download manager. The companion keeps a single fragment and its inflated view across
 * recreations. As a result, onCreateView reuses the view, and onActivityCreated sets up the
 * WebView and loads the start page only once until destroyInstance resets that state. Link loads
 * either stay in the WebView, with the app headers sent only to the current shop, or go out to
 * another app. A download that lacks storage permission is saved as a DownloadTask and replayed
 * once permission is granted.
 */
package com.synovik.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.synovik.App
import com.synovik.MainActivity
import com.synovik.R
import com.synovik.utils.DownloadCompleteReceiver
import com.synovik.utils.appendWebToken
import com.synovik.webrequests.WebRequest

import kotlinx.android.synthetic.main.web_view_fragment.view.*

class WebViewFragment : Fragment() {

    // Set in initCookieSettings, which runs in onActivityCreated; downloadContent reads it, so it
    // must be set before any download.
    lateinit var cookieManager: CookieManager

    // Filled in initWebViewSetting and sent with start-page loads, and through headersFor only to
    // URLs of the current shop.
    var headers: HashMap<String, String> = HashMap()

    // Holds at most one download waiting for permission; a second request before the answer
    // replaces the first.
    var downloadTask: DownloadTask? = null

    var downloadId: Long = 0
    lateinit var downloadManager: DownloadManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning the cached view keeps the same WebView, with its loaded page, when the
        // fragment's view is created again.
        return if (instanceView != null) {
            instanceView
        } else {
            inflater.inflate(R.layout.web_view_fragment, container, false).also {
                instanceView = it
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initialized starts true and is cleared here, so settings, cookies and the first load run
        // once; destroyInstance sets it back to true.
        if (initialized) {
            initialized = false
            initWebViewSetting()
            initCookieSettings()
            // If shop_url is null, nothing is loaded.
            App.currentShopInstance.shop_url?.appendWebToken()?.let {
                requireView().webView.loadUrl(it, headers)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().webView.onPause()
    }

    override fun onResume() {
        requireView().webView.onResume()
        super.onResume()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebViewSetting() {
        requireView().webView.settings.javaScriptEnabled = true
        requireView().webView.settings.domStorageEnabled = true
        requireView().webView.settings.allowFileAccess = false
        requireView().webView.settings.allowUniversalAccessFromFileURLs = false
        // Compatibility mode lets some non-HTTPS content load inside HTTPS pages.
        requireView().webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        requireView().webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        requireView().webView.settings.setSupportMultipleWindows(true)
        requireView().webView.settings.javaScriptCanOpenWindowsAutomatically = true
        headers["AppVersion"] = WebRequest.APP_VERSION.toString()
        headers["DeviceID"] = App.deviceId
        headers["PushDeviceID"] = App.pushToken
        requireView().webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // URLs that URLUtil accepts load in this WebView; other schemes go to an external
                // app through ACTION_VIEW, with a toast when no app can open them. Returning true
                // marks the load as handled here.
                if (URLUtil.isValidUrl(url)) {
                    requireView().webView.loadUrl(url!!, headersFor(url))
                } else {
                    try {
                        view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        Toast.makeText(view?.context, "No application found", Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }
        }
        requireView().webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Open links that request a new window in an external app
                view?.hitTestResult?.extra?.let { href ->
                    view.context?.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(href))
                    )
                }
                // The target comes from hitTestResult, the last touched element. Returning false
                // tells the WebView that no new window was created.
                return false
            }
        }
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type.
        requireView().webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
            if (haveStoragePermission()) {
                downloadContent(url, filename, mimetype)
            } else {
                // Without permission, the download is saved and started from
                // onRequestPermissionsResult.
                downloadTask = DownloadTask(url, filename, mimetype)
                getStoragePermission()
            }
        }
    }

    private fun downloadContent(url: String, filename: String, mimeType: String) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        request.setMimeType(mimeType)
        // Passing the WebView's cookies lets the download use the same session as the page.
        request.addRequestHeader("Cookie", cookieManager.getCookie(url))
        downloadManager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)
        // A new receiver is registered for each download, with the manager and activity it needs.
        activity?.registerReceiver(
            DownloadCompleteReceiver(downloadManager, requireActivity()),
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        context?.let {
            Toast.makeText(it, "Downloading File", Toast.LENGTH_LONG).show()
        }
    }

    private fun haveStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun getStoragePermission() {
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_RQ
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            STORAGE_RQ -> {
                // A cancelled request gives empty grantResults and is treated as a denial. On
                // denial, downloadTask is not cleared and is replaced by the next download.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadTask?.let {
                        downloadContent(it.url, it.filename, it.mimeType)
                    }
                    downloadTask = null
                } else {
                    context?.let {
                        Toast.makeText(it, "Permission needed to download files!", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }


    private fun initCookieSettings() {
        cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(requireView().webView, true)
    }

    // Reloads the shop start page with the token and app headers; does nothing when shop_url is
    // null.
    fun toStartPage() {
        val url = App.currentShopInstance.shop_url?.appendWebToken()
        url?.let { requireView().webView.loadUrl(it, headers) }
    }

    fun goToUrl(url: String, token: Boolean = false) {
        // Headers are chosen from the URL before any token is appended.
        requireView().webView.loadUrl(if (token) url.appendWebToken() else url, headersFor(url))
    }

    // the app's headers go only to the current shop, not to outside sites
    private fun headersFor(url: String) = if ((activity as? MainActivity)?.isCurrentShopUrl(url) == true) headers else HashMap()

    // False when the fragment has no view, or the view has no webView.
    fun isWebviewAvailable(): Boolean {
        return view?.webView != null
    }

    companion object {
        /**
         * Request code that ties the permission result back to this request.
         */
        private const val STORAGE_RQ = 12321

        private var instance: WebViewFragment? = null
        private var instanceView: View? = null
        private var initialized: Boolean = true

        /**
         * Creates the fragment on first use, then returns the same instance every time.
         */
        fun getInstance(): WebViewFragment {
            if (instance == null) {
                synchronized(WebViewFragment::class) {
                    instance = WebViewFragment()
                }
            }
            return instance!!
        }

        /**
         * Clears all three fields, so the next getInstance gives a new fragment, a new view and a
         * full setup again.
         */
        fun destroyInstance() {
            instance = null
            instanceView = null
            initialized = true
        }
    }

    // Arguments kept for a later downloadContent call.
    data class DownloadTask(val url: String, val filename: String, val mimeType: String)
}
