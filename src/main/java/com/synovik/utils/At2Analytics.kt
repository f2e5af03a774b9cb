/*
 * Sends tab-selection events to Firebase Analytics. The public companion tabSelected creates one
 * shared At2Analytics on first use. Its private tabSelected puts the menu item's title into a
 * Bundle under tab_name. That Bundle then goes through logEvent to logEventToFirebase under the
 * event name tab_selected.
 */
package com.synovik.utils

import android.os.Bundle
import android.view.MenuItem
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

// Wrapper for analytics.
class At2Analytics {
    private val firebaseLogger = Firebase.analytics

    private fun tabSelected(menuItem: MenuItem)
    {
        val params = Bundle()
        params.putString(PARAM_TAB_NAME, menuItem.title.toString())
        logEvent(EVENT_TAB_SELECTED,params)
    }

    /**
     * Every event passes through here unchanged before it reaches Firebase.
     */
    private fun logEvent(name : String, params: Bundle)
    {
        logEventToFirebase(name,params)
    }

    private fun logEventToFirebase(name : String, params: Bundle)
    {
        firebaseLogger.logEvent(name,params)
    }

    companion object
    {
        // The getter builds the instance on the first read and returns the same one afterwards, so
        // the Firebase logger is obtained on the first tabSelected call.
        private var instance:At2Analytics? = null
            get()
            {
                if(field == null)
                {
                    field = At2Analytics()
                }
                return field
            }

        //  Tab Selected Event
        const val EVENT_TAB_SELECTED = "tab_selected"
        const val PARAM_TAB_NAME = "tab_name"

        fun tabSelected(menuItem: MenuItem)
        {
            // The getter never returns null, so the safe call always goes through to the instance.
            instance?.tabSelected(menuItem)
        }
    }
}
