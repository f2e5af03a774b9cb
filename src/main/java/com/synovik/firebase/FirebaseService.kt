/*
 * Handles Firebase Cloud Messaging: the companion fetches, renews or deletes the push token,
 * caching each new token in App.pushToken and sending it through PushRequest, while the service
 * reacts to token changes and incoming messages. Every received message triggers a reload of NNPs
 * and shows a notification that opens MainActivity, carrying any NNP id or URL from the message
 * data as extras. Token work runs off the calling thread through doAsync.
 */
package com.synovik.firebase

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.synovik.App
import com.synovik.INTENT_NNPID
import com.synovik.INTENT_URL
import com.synovik.MainActivity
import com.synovik.R
import com.synovik.utils.NOTIFICATION_CHANNEL_ID
import com.synovik.webrequests.GetNNPsRequest
import com.synovik.webrequests.PushRequest
import org.jetbrains.anko.doAsync

class FirebaseService : FirebaseMessagingService() {

    companion object {
        /**
         * Set while getNewToken replaces the token and cleared only in its success listener, after
         * the new token has been sent.
         */
        var refreshToken = false

        fun getNewToken() {
            doAsync {
                refreshToken = true
                // The current token is deleted first, and the deletion awaited, so Firebase issues a
                // different one.
                Tasks.await(FirebaseMessaging.getInstance().deleteToken())
                FirebaseMessaging.getInstance().token.addOnSuccessListener {
                    Log.d(App.TAG, "Firebase refreshToken: $it")
                    App.pushToken = it
                    PushRequest().sendId(it)

                    refreshToken = false
                }
            }
        }

        fun getToken() {
            doAsync {
                FirebaseMessaging.getInstance().token.addOnSuccessListener {
                    Log.d(App.TAG, "Firebase getToken: $it")
                    App.pushToken = it
                    PushRequest().sendId(it)
                }
            }
        }

        /**
         * Unlike getNewToken, the deletion is not awaited and no new token is requested here.
         */
        fun deleteToken() {
            doAsync {
                FirebaseMessaging.getInstance().deleteToken()
            }
        }
    }

    /**
     * Firebase calls this when a token is issued or replaced; caching and sending run off the
     * calling thread.
     */
    override fun onNewToken(token: String) {
        doAsync {
            Log.d(App.TAG, "Firebase onNewToken: $token")
            App.pushToken = token
            PushRequest().sendId(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(App.TAG, "Firebase onMessageReceived: $remoteMessage")

        // Called before the notification is built, so stored NNPs are refreshed for every message,
        // whether or not it carries data.
        GetNNPsRequest().getNNPs()


        val remoteData = remoteMessage.data

        // Prepare intent which is triggered if the
        // notification is tapped:
        val intent = Intent(App.appContext(), MainActivity::class.java)
        if(remoteData.isNotEmpty() && remoteData.containsKey(INTENT_NNPID)) intent.putExtra(INTENT_NNPID, remoteData[INTENT_NNPID])
        if(remoteData.isNotEmpty() && remoteData.containsKey(INTENT_URL)) intent.putExtra(INTENT_URL, remoteData[INTENT_URL])

        // Android 12 and later require an explicit mutability flag. On older versions,
        // FLAG_ONE_SHOT lets the intent be sent only once. FLAG_UPDATE_CURRENT puts this message's
        // extras into a pending intent still kept from an earlier one.
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        else
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // Build notification and issue it:
        val builder = NotificationCompat.Builder(
            this,
            NOTIFICATION_CHANNEL_ID
        )
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.notification_icon)
            .setAutoCancel(true)
            .setContentIntent(pIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Tracks whether the title slot is taken: a body alone becomes the title, so a body-only
        // message still shows a headline; with both, the body becomes the text.
        var setTitle = false

        if (remoteMessage.notification?.title != null) {
            setTitle = true
            builder.setContentTitle(remoteMessage.notification!!.title)
        }

        if (remoteMessage.notification?.body != null) {
            if (setTitle) builder.setContentText(remoteMessage.notification!!.body)
            else builder.setContentTitle(remoteMessage.notification!!.body)
        }

        // The fixed id makes each new notification replace the previous one instead of stacking.
        NotificationManagerCompat.from(this).notify(34543, builder.build())
    }

}
