/*
 * Reads and writes the user's birthday on the current shop over HTTPS. Each call builds a JSON
 * body with a pretty-printing Gson, wraps it in a JWT via createJwt, and posts it to the shop's
 * base_url plus an action path. It then blocks until the response code arrives, so it has to run
 * off the Android main thread. getBirthday hands the parsed result or error to an OnComplete
 * callback, while setBirthday only logs failures.
 */
package com.synovik.webrequests

import android.util.Log

import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_GET_BIRTHDAY
import com.synovik.ACTION_SET_BIRTHDAY

import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.net.ssl.HttpsURLConnection

class BirthdayRequest: WebRequest() {
    /**
     * getBirthday calls onSuccess for a 200 response, and onFailure for any other status or for
     * any exception, including parsing errors.
     */
    interface OnComplete {
        fun onSuccess(birthdayDTO: BirthdayDTO)
        fun onFailure(errorDTO: ErrorDTO)
    }

    /**
     * Loads the birthday from the webshop
     *
     * @param onComplete - receives the birthday or the error
     */
    fun getBirthday(onComplete: OnComplete) {
        try {
            val url = URL("${App.currentShopInstance.base_url}$ACTION_GET_BIRTHDAY")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            val gson = GsonBuilder().setPrettyPrinting().create()

            // The device id goes in the type field of RequestData.
            val sendData = RequestData(App.deviceId, APP_VERSION, DATA_VERSION)
            val arguments = gson.toJson(sendData)

            val postData = createJwt(arguments).toByteArray(StandardCharsets.UTF_8)

            val out = DataOutputStream(conn.outputStream)
            out.write(postData)
            out.flush()

            // Only 200 counts as success. Any other code, such as 201 or 204, takes the error
            // branch and is parsed as ErrorDTO.
            val success = conn.responseCode == 200

            val stream = getInputStream(conn, success)

            if (success) {
                // The response is parsed with the inherited gson, not the local pretty-printing
                // one, which only serializes the request.
                val response = this.gson.fromJson(stream, BirthdayDTO::class.java)

                onComplete.onSuccess(response)
            } else {
                val errorDTO = this.gson.fromJson(stream, ErrorDTO::class.java)

                onComplete.onFailure(errorDTO)
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "GET NOTIFICATION SETTINGS ERROR" + e.localizedMessage)

            // Exceptions such as a failed connection are turned into an ErrorDTO carrying the
            // exception message, so the caller learns of them through onFailure.
            onComplete.onFailure(ErrorDTO(e.localizedMessage))
        }
    }

    /**
     * Sends birthday to the webshop
     *
     * @param date - birthday date
     */
    fun setBirthday(date: String) {
        // Nothing reaches the caller: a non-200 reply is parsed only to log its errCode, and
        // exceptions are only logged.
        try {
            val url = URL("${App.currentShopInstance.base_url}$ACTION_SET_BIRTHDAY")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            val arguments = GsonBuilder().setPrettyPrinting()
                    .create()
                    .toJson(
                            SendBirthdayDTO(
                                    App.deviceId,
                                    APP_VERSION,
                                    DATA_VERSION,
                                    date
                            )
                    )

            val postData = createJwt(arguments).toByteArray(StandardCharsets.UTF_8)

            val out = DataOutputStream(conn.outputStream)
            out.write(postData)
            out.flush()

            val success = conn.responseCode == 200

            val stream = getInputStream(conn, success)

            if (!success) {
                val errorDTO = gson.fromJson(stream, ErrorDTO::class.java)

                Log.d(App.TAG, "Error sending birthday - ${errorDTO.errCode}")
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "SET BIRTHDAY ERROR" + e.localizedMessage)
        }
    }

    data class BirthdayDTO(val date: String)

    data class SendBirthdayDTO(
            val deviceid: String,
            val app_version: Int,
            val data_version: Int,
            val date: String
    )
}
