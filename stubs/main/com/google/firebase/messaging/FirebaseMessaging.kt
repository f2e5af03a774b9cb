// Stand-in for Firebase Cloud Messaging's client (Google's push service needs the maker's project
// keys and Google's servers): it makes a token, keeps it until deleteToken, and hands a new one to
// the app's FirebaseMessagingService (the service registered for MESSAGING_EVENT) as onNewToken.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            var made: String? = null
            val value = synchronized(this) {
                current ?: UUID.randomUUID().toString().replace("-", "").also { current = it; made = it }
            }
            made?.let { newToken -> messagingService()?.onNewToken(newToken) }
            return Task(value)
        }

    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Task(null)
    }

    private fun messagingService(): FirebaseMessagingService? {
        val app = ActivityThread.currentApplication() ?: return null
        val intent = Intent(ACTION_MESSAGING_EVENT).setPackage(app.packageName)
        val info = app.packageManager.queryIntentServices(intent, 0).firstOrNull() ?: return null
        return (Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance() as FirebaseMessagingService)
            .also { it.attach(app) }
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        private val instance = FirebaseMessaging()

        /** The token handed out now, or null after deleteToken. */
        @Volatile
        var current: String? = null
            private set

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
