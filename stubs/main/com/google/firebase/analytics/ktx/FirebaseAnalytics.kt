// Stand-in for Firebase Analytics (Google's service needs the maker's project keys and Google's
// servers): logEvent records each event with its parameters in `events`, nothing is sent.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.ktx.Firebase

class FirebaseAnalytics {
    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        synchronized(events) { events.add(name to Bundle(params)) }
    }

    companion object {
        val instance = FirebaseAnalytics()
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
