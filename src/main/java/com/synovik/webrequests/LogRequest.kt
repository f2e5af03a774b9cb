/*
 * Sends one usage event to the shop server without blocking the caller. sendLog checks
 * connectivity first, then posts a JWT-wrapped JSON RequestData on a background thread via
 * doAsync. The outcome is never returned to the caller and is only written to the debug log.
 */
package com.synovik.webrequests

import android.util.Log
import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_LOG
import com.synovik.utils.NetworkUtils
import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import org.jetbrains.anko.doAsync

class LogRequest : WebRequest()
{
    /**
     * Constants are sent by type.name, so renaming one changes the string the server receives; for
     * example, callNnp is sent as "callNnp".
     */
    enum class LogType
    {
        teaser,
        shop,
        news,
        link,
        settings,
        callNnp,
        callLink,
        callShop
    }

    fun sendLog(type: LogType, value: String? = null)
    {
        // Calls made while offline are dropped, not queued.
        if (NetworkUtils.isNetworkAvailable())
        {
            Log.d(App.TAG, "sending log: ${type.name} - $value")

            doAsync {
                try
                {

                    with(URL("${App.currentShopInstance.base_url}$ACTION_LOG").openConnection() as HttpsURLConnection) {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                        // Gson omits null fields unless serializeNulls is set, so a null value
                        // leaves the value key out of the JSON.
                        val postData = createJwt(GsonBuilder().setPrettyPrinting().create()
                            .toJson(RequestData(App.deviceId, APP_VERSION, DATA_VERSION, type.name, value))).toByteArray(StandardCharsets.UTF_8)

                        val wr = DataOutputStream(outputStream)
                        wr.write(postData)
                        wr.flush()

                        val success = responseCode == 200

                        // The body is read in both cases but is only used to decode an ErrorDTO on
                        // failure.
                        val returnValue = getInputStream(this, success)

                        if (!success)
                        {
                            val returnJson = gson.fromJson(returnValue, ErrorDTO::class.java)

                            Log.d(App.TAG, "Error sending log - ${returnJson.errCode}")
                        }
                    }
                }
                catch (e: Exception)
                {
                    Log.d(App.TAG, "LOG ERROR${e.localizedMessage}")
                }
            }
        }
    }


    data class RequestData(
        val deviceid : String,
        val app_version: Int,
        val data_version: Int,
        val type: String,
        val value: String?
    )
}
