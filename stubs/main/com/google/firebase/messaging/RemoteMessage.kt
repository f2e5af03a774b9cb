// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessaging.kt): its data map and
// its optional notification title and body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)

    override fun toString() = "RemoteMessage(data=$data)"
}
