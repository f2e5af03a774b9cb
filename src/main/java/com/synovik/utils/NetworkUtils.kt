/*
 * Checks connectivity using the application context from App. It also shows a Snackbar that can
 * take the user to Wi-Fi settings. On API 23 and later it inspects the transports of the active
 * network; on older versions it falls back to the deprecated connected flag of NetworkInfo.
 */
package com.synovik.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.synovik.App

object NetworkUtils {
    /**
     * Only Wi-Fi, cellular or Ethernet transports count. A missing active network, missing
     * capabilities or any other transport, such as Bluetooth alone, gives false. The check looks
     * at transports, not at whether internet access is validated.
     */
    fun isNetworkAvailable():Boolean {
        val connectivityManager =
                App.appContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager?.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    ?: return false
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            @Suppress("DEPRECATION") val networkInfo =
                    connectivityManager?.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION") return networkInfo.isConnected
        }
    }

    fun noNetwork(view: View, context : Context) {
        // Shows fixed English text for LENGTH_LONG. Tapping Settings opens the Wi-Fi settings
        // screen from the given context.
        Snackbar.make(view, "No Network available", Snackbar.LENGTH_LONG)
                .setAction("Settings") {
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
                .show()
    }
}
