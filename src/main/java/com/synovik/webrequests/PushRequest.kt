/*
 * Reports this device's push registration state to the current shop's server. Each public method
 * builds a RequestData and hands it to send. send serialises it to JSON, signs it with createJwt
 * and POSTs the token on a background thread. Failures are only logged, so callers get no result.
 */
package com.synovik.webrequests

import android.util.Log
import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_SET_DEVICE_ID_STATUS
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import org.jetbrains.anko.doAsync

class PushRequest: WebRequest() {
    fun sendId(id: String) {
        // push_deviceid is set only when activating. Gson leaves null fields out by default, so
        // deactivate and delete bodies omit it.
        RequestData(App.deviceId, APP_VERSION, DATA_VERSION, id, PushState.activate.name).send()
    }
    fun disablePush() {
        RequestData(App.deviceId, APP_VERSION, DATA_VERSION, null, PushState.deactivate.name).send()
    }

    fun unregisterId() {
        RequestData(App.deviceId, APP_VERSION, DATA_VERSION, null, PushState.delete.name).send()
    }

    /**
     * This is an extension on RequestData, so this@send is the payload. doAsync runs the block off
     * the calling thread, so the public methods return before the request completes.
     */
    private fun RequestData.send() = this@PushRequest.doAsync {
        try {

            val url = URL(App.currentShopInstance.base_url + ACTION_SET_DEVICE_ID_STATUS)
            val connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            val body = GsonBuilder().setPrettyPrinting().create().toJson(this@send)
            // The request body is the signed JWT carrying the JSON payload
            val authToken = createJwt(body)

            val os = DataOutputStream(connection.outputStream)
            os.write(authToken.toByteArray(charset = StandardCharsets.UTF_8))
            os.flush()

            // Reading responseCode waits for the reply. Only 200 counts as success, and any other
            // code makes getInputStream read the error stream.
            val success: Boolean = connection.responseCode == HttpURLConnection.HTTP_OK
            val data = getInputStream(connection, success)

            if(!success) {
                val errorDTO = gson.fromJson(data, ErrorDTO::class.java)
                Log.d(App.TAG, "Error sending push id - ${errorDTO.errCode}")
            }

        } catch (e: Exception) {
            Log.d(App.TAG, "PUSH ERROR" + e.localizedMessage)
        }
    }


    /**
     * The three public methods construct this nested class, which adds push_deviceid and state to
     * the outer fields.
     */
    data class RequestData(val deviceid: String, val app_version: Int, val data_version: Int, val push_deviceid: String?, val state: String)
    enum class PushState {
        activate, deactivate, delete
    }
}
