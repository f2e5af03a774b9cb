/*
 * Small app-wide helpers. They read a stream into a UTF-8 string, cut a URL down to its host, add
 * a signed app token as a query parameter, format epoch seconds as a local date string and
 * register a notification channel. appendWebToken wraps App.userToken and App.currentTimeStamp in
 * a WebToken, turns it into JSON with Gson and passes that to WebRequest.createJwt.
 */
package com.synovik.utils

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.synovik.App
import com.synovik.webrequests.WebRequest
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads in chunks of 1024 characters and returns null on any read or decoding error. The stream is
 * closed in every case, including success, so callers must not reuse it.
 */
fun InputStream.readText(): String? {
    val writer = StringWriter()
    val buffer = CharArray(1024)
    try {
        val reader = BufferedReader(InputStreamReader(this, "UTF-8"))
        var n: Int
        while (reader.read(buffer).also { n = it } != -1) {
            writer.write(buffer, 0, n)
        }
    } catch (e: Exception) {
        return null
    } finally {
        close()
    }
    return writer.toString()
}

fun String.trimUrl():String {
    var str = replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)".toRegex(), "")

    val index = str.indexOf('/')
    if(index != -1)
    {
        str = str.substring(0,index)
    }
    return str
}

fun String.appendWebToken(): String {
    // With no user token, the URL is returned unchanged.
    if(App.userToken.isEmpty())
    {
        return this
    }
    val tokenObject = WebToken(
        token = App.userToken,
        timestamp = App.currentTimeStamp.toString()
    )
    // create the json object that we will send
    val tokenJson = Gson().toJson(tokenObject)
    val token = WebRequest.createJwt(tokenJson)

    // check if the url has query params
    val urlSeparator = if(contains('?')) '&' else '?'

    return "$this$urlSeparator" + "apptoken=${token}"
}

fun Long.formattedTimeString():String
{
    val sdf = SimpleDateFormat("dd. MMM yyyy   HH:mm:ss", Locale.getDefault())
    // Treats the receiver as seconds since the epoch, so it is multiplied by 1000 for Date. The
    // result is formatted in the default locale and time zone.
    val netDate = Date(this * 1000)
    return sdf.format(netDate)
}

fun Application.createNotificationChannel(
        id: String = NOTIFICATION_CHANNEL_ID,
        name: String = NOTIFICATION_CHANNEL_NAME,
        description: String? = null,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
                id, name, importance
        )
        // The description is set only when passed; it does not default to
        // NOTIFICATION_CHANNEL_DESCRIPTION.
        description?.also { channel.description = it }
        // Register the channel with the system
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.createNotificationChannel(channel)
    }
}

/**
 * The system identifies the channel by this id, so changing it creates a separate channel.
 */
const val NOTIFICATION_CHANNEL_ID = "de.synovik.vorteilshop.notification_cannel_id"
const val NOTIFICATION_CHANNEL_NAME = "Vorteilshop"
const val NOTIFICATION_CHANNEL_DESCRIPTION = "notification channel for: de.synovik.vorteilshop"
