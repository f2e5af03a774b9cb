package com.synovik.model

import android.util.SparseArray
import com.synovik.webrequests.dto.ConfigDTO

/**
 * Plain mutable holder; every field keeps its initial value, and notificationSettings stays null,
 * until assigned.
 */
class AppSettings {
    var id = 123
    var logo = ""
    var background = ""
    var defaultMenu = 0

    /**
     * Menu entries as a key,value SparseArray.
     */
    var menu = SparseArray<String>()

    /***
     * Notification settings
     */
    var notificationSettings: ConfigDTO.NotificationSettings? = null

    /**
     * sub shop global login
     */
    var globalSubshopLogin: Boolean = false
}
