/*
 * Sends the two sign-in requests to the current shop instance: one registers the device without
 * credentials, the other logs in with email and password. Both build a request object, serialize
 * it with Gson, pass the JSON through createJwt and POST the result. Only HTTP 200 counts as
 * success. Login also reads the reply and stores the token and the shop clock offset on App before
 * calling onSuccess. Both calls block the calling thread, and a non-200 reply or any thrown
 * exception is reported through onFailure.
 */
package com.synovik.webrequests

import android.util.Log
import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.ACTION_GET_TOKEN
import com.synovik.ACTION_REGISTER_DEVICE_ID
import com.synovik.OSTYPE
import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

class LoginRequest : WebRequest() {
    fun registerDeviceId(
        onComplete: OnComplete
    ) {
        try {
            val httpsURLConnection = URL(App.currentShopInstance.base_url + ACTION_REGISTER_DEVICE_ID).openConnection() as HttpsURLConnection
            httpsURLConnection.requestMethod = "POST"
            httpsURLConnection.setRequestProperty(
                "Content-Type",
                "application/json"
            ) // The format of the content we're sending to the server
            httpsURLConnection.doOutput = true
            val data = GsonBuilder().setPrettyPrinting().create().toJson(RequestDataSkip(
                App.deviceId,
                OSTYPE,
                APP_VERSION,
                DATA_VERSION
            )
            )
            // The JSON is not written directly: the string returned by createJwt is the body,
            // encoded as UTF-8 bytes.
            val jwt = createJwt(data)
            val wrOut = DataOutputStream(httpsURLConnection.outputStream)
            wrOut.write(jwt.toByteArray(StandardCharsets.UTF_8))
            wrOut.flush()

            // Reading responseCode completes the request, and any status other than 200, including
            // other 2xx codes, takes the failure branch.
            val successfulRequest = httpsURLConnection.responseCode == 200
            val response = getInputStream(httpsURLConnection, successfulRequest)
            Log.d(App.TAG, response)
            if (successfulRequest) {
                onComplete.onSuccess()
            } else {
                // Non-200 bodies are expected to be ErrorDTO JSON, and a body Gson cannot parse
                // throws and is reported by the catch block instead.
                onComplete.onFailure(gson.fromJson(response, ErrorDTO::class.java))
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "Skip login error: ${e.localizedMessage}")
            // localizedMessage can be null, so the exception's toString, which includes its class
            // name, is used then.
            onComplete.onFailure(ErrorDTO(e.localizedMessage ?: e.toString()))
        }
    }
    fun login(
        email: String,
        pw: String,
        onComplete: OnComplete
    ) {
        try {
            val httpsURLConnection = URL(App.currentShopInstance.base_url + ACTION_GET_TOKEN).openConnection() as HttpsURLConnection
            httpsURLConnection.requestMethod = "POST"
            httpsURLConnection.setRequestProperty(
                "Content-Type",
                "application/json"
            ) // The format of the content we're sending to the server
            httpsURLConnection.doOutput = true
            val data = GsonBuilder().setPrettyPrinting().create().toJson(RequestDataLogin(
                App.deviceId,
                email,
                pw,
                OSTYPE,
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
                val loginDTO = gson.fromJson(response, LoginDTO::class.java)
                // The token is stored before shopTime is parsed, so it stays set on App even when
                // that parse throws and onFailure follows.
                App.userToken = loginDTO.token
                // Offset between the shop's time and the local clock, in seconds
                App.shoptimeDiff = loginDTO.shopTime.toInt() - (System.currentTimeMillis() / 1000)
                onComplete.onSuccess()
            } else {
                onComplete.onFailure(gson.fromJson(response, ErrorDTO::class.java))
            }
        } catch (e: Exception) {
            Log.d(App.TAG, "Login error: ${e.localizedMessage}")
            onComplete.onFailure(ErrorDTO(e.localizedMessage ?: e.toString()))
        }
    }

    /**
     * Gson uses these property names as the JSON keys, so renaming one changes what the server
     * receives.
     */
    data class RequestDataSkip(
        val deviceid: String,
        val ostype: Int,
        val app_version: Int,
        val data_version: Int
        )

    data class LoginDTO(
        val token: String,
        val shopTime: String
    )

    /**
     * Same key rule as RequestDataSkip, plus the email and password exactly as the caller passed
     * them.
     */
    data class RequestDataLogin(
        val deviceid: String,
        val email: String,
        val password: String,
        val ostype: Int,
        val app_version: Int,
        val data_version: Int
    )


}
