/*
 * Shared base for the app's HTTPS requests. The companion holds the version constants and
 * createJwt, which signs a JSON string into a dot-joined token. Instances provide a Gson and
 * getInputStream, which reads a response body into a string. Subclasses such as PushRequest sign,
 * send, read and parse failures as ErrorDTO.
 */
package com.synovik.webrequests

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.synovik.JWT_DEFAULT_HEADER
import com.synovik.utils.Base64Helper
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection

open class WebRequest {

    companion object {
        const val DATA_VERSION = 1
        const val APP_VERSION = 1

        // Builds an HS256 JWT: base64(header).base64(payload).signature
        fun createJwt(json: String): String {
            val header: String = JWT_DEFAULT_HEADER
            // The signature is computed over the joined header and payload, so both must be final
            // before signing.
            var token = Base64Helper.encodeBase64(header) + "." + Base64Helper.encodeBase64(json)
            val secret = "YOUR_JWT_SECRET"
            val key = Base64Helper.encodeHS256Base64(token, secret)
            token += "." + key
            return token
        }
    }

    data class RequestData(val deviceid: String, val app_version: Int, val data_version: Int)

    val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    data class ErrorDTO(val errCode: String)

    @Throws(IOException::class)
    fun getInputStream(connection: HttpsURLConnection, success: Boolean): String {
        val sb = StringBuilder()
        /**
         * On a non-200 reply the body arrives on errorStream, which is why the caller passes
         * success.
         */
        val `in` = BufferedInputStream(
            if (success)
                connection.inputStream
            else
                connection.errorStream)
        val reader = BufferedReader(InputStreamReader(`in`))
        /**
         * readLine drops line terminators, so a multi-line body is returned joined without
         * newlines. An empty body gives an empty string.
         */
        do {
            val line = reader.readLine()
            line?.let { sb.append(line) }
        } while (line != null)
        return sb.toString()
    }


    interface OnComplete {
        fun onSuccess()
        fun onFailure(errorDTO: ErrorDTO)
    }
}
