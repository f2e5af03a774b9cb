/*
 * Reads and writes the device's notification settings on the current shop instance. getSettings
 * and sendSetting share one path: build a request object with the device id and version numbers,
 * serialize it with Gson, pass it through createJwt, POST it, and treat only HTTP 200 as success.
 * The file's own OnComplete lets getSettings hand back the parsed settings, while sendSetting
 * reports success with no data. Both calls block the calling thread and report non-200 replies and
 * exceptions through onFailure.
 */
package com.synovik.webrequests

import android.util.Log
import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_GET_NOTIFICATION_SETTINGS
import com.synovik.ACTION_SET_NOTIFICATION_SETTINGS
import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

class NotificationSettingsRequest : WebRequest() {
    /**
     * onSuccess defaults its argument to null, so callers must handle a null DTO: getSettings
     * passes the parsed settings, and sendSetting passes nothing.
     */
    interface OnComplete {
        fun onSuccess(nsDTO: NotificationSettingsDTO? = null)
        fun onFailure(errorDTO: ErrorDTO)
    }
    fun getSettings(onComplete: OnComplete) {
        try {
            val httpsURLConnection = URL(App.currentShopInstance.base_url + ACTION_GET_NOTIFICATION_SETTINGS).openConnection() as HttpsURLConnection
            httpsURLConnection.requestMethod = "POST"
            httpsURLConnection.setRequestProperty(
                "Content-Type",
                "application/json"
            ) // The format of the content we're sending to the server
            httpsURLConnection.doOutput = true
            // Only the device id and the two version numbers go into this request, with no
            // settings data.
            val data = GsonBuilder().setPrettyPrinting().create().toJson(RequestData(
                App.deviceId,
                APP_VERSION,
                DATA_VERSION
            )
            )
            val jwt = createJwt(data)
            val wrOut = DataOutputStream(httpsURLConnection.outputStream)
            wrOut.write(jwt.toByteArray(StandardCharsets.UTF_8))
            wrOut.flush()

            val successfulRequest = httpsURLConnection.responseCode == 200
            val response = getInputStream(httpsURLConnection, successfulRequest)
            if (successfulRequest) {
                // The 200 body must hold a top-level settings array of objects with id and active,
                // which Gson maps into NotificationSettingsDTO.
                onComplete.onSuccess(gson.fromJson(response, NotificationSettingsDTO::class.java))
            } else {
                onComplete.onFailure(gson.fromJson(response, ErrorDTO::class.java))
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "GET NOTIFICATION SETTINGS ERROR" + e.localizedMessage)
            onComplete.onFailure(ErrorDTO(e.localizedMessage ?: e.toString()))
        }
    }

    /**
     * The whole list goes into one request body, and an empty list is still sent, as an empty
     * settings array.
     */
    fun sendSetting(settings: MutableList<NotificationSetting>, onComplete: OnComplete) {
        try {
            val httpsURLConnection = URL(App.currentShopInstance.base_url + ACTION_SET_NOTIFICATION_SETTINGS).openConnection() as HttpsURLConnection

            httpsURLConnection.requestMethod = "POST"
            httpsURLConnection.setRequestProperty(
                "Content-Type",
                "application/json"
            ) // The format of the content we're sending to the server
            httpsURLConnection.doOutput = true
            val data = GsonBuilder().setPrettyPrinting().create().toJson(SendData(
                App.deviceId,
                APP_VERSION,
                DATA_VERSION,
                settings
            ))
            val jwt = createJwt(data)
            val wrOut = DataOutputStream(httpsURLConnection.outputStream)
            wrOut.write(jwt.toByteArray(StandardCharsets.UTF_8))
            wrOut.flush()

            val successfulRequest = httpsURLConnection.responseCode == 200
            val response = getInputStream(httpsURLConnection, successfulRequest)
            if (successfulRequest) {
                // No reply data is read on success, so onSuccess gets its default null.
                onComplete.onSuccess()
            } else {
                onComplete.onFailure(gson.fromJson(response, ErrorDTO::class.java))
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "SET NOTIFICATION SETTINGS ERROR" + e.localizedMessage)
            onComplete.onFailure(ErrorDTO(e.localizedMessage ?: e.toString()))
        }
    }

    /**
     * One on/off flag per id, and the same shape is used both when reading settings and when
     * sending them.
     */
    data class NotificationSetting(
        val id: String, val active: Boolean
    )

    data class NotificationSettingsDTO(
        val settings: MutableList<NotificationSetting>
    )

    /**
     * Gson writes these property names as the JSON keys, so renaming one changes the request the
     * server receives.
     */
    data class SendData(
        val deviceid: String,
        val app_version: Int,
        val data_version: Int,
        val settings: MutableList<NotificationSetting>
    )
}
