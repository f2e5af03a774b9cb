// Stand-in for Firebase Cloud Messaging's service base class (see FirebaseMessaging.kt).
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
    internal fun attach(context: Context) = attachBaseContext(context)
}
