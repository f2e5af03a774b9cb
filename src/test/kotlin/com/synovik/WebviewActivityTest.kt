/*
 * Starts WebviewActivity with title and URL extras. It checks that the title reaches both the
 * window and the action bar, and that the page is loaded with the AppVersion, DeviceID and
 * PushDeviceID headers.
 */
package com.synovik

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    @Test
    fun showsTitleAndLoadsUrlWithAppHeaders() {
        // App.pushToken is set before the activity is built, because the PushDeviceID header is
        // expected to carry it.
        App.pushToken = "push-1"
        val intent = Intent(Host.app, WebviewActivity::class.java)
            .putExtra(WebviewActivity.TITLE, "Privacy").putExtra(WebviewActivity.URL, "https://de.shop.example/privacy")
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()

        assertEquals("Privacy", activity.title)
        assertEquals("Privacy", activity.supportActionBar!!.title)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("https://de.shop.example/privacy", web.lastLoadedUrl)
        assertEquals(mapOf("AppVersion" to "1", "DeviceID" to App.deviceId, "PushDeviceID" to "push-1"), web.lastAdditionalHttpHeaders)
    }
}
