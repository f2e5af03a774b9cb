/*
 * Shared compile-time constants: preference keys, relative server API paths, menu and item type
 * identifiers, intent extra keys and a file provider authority. Being const val, each is inlined
 * where it is used.
 */
package com.synovik

const val OSTYPE = 1
const val PREF_PUSH_TOKEN = "pushToken"
const val PREF_CURRENT_INSTANCE = "currentInstance"
/**
 * The stored key string differs from the constant name, and values saved earlier are found only
 * under this exact string, so changing it loses them.
 */
const val PREF_INSTANCE_BEFORE_UPGRADE = "LASTINSTANCE"
const val PREF_DEVICE_ID = "INSTALLATION"
const val PREF_LAST_NEWS_NNPID = "NEWS_LASTNNPID"
const val PREF_LAST_TEASER_NNPID = "TEASER_LASTNNPID"
const val PREF_USER_TOKEN = "TOKEN"
const val PREF_LOGIN_SKIPPED = "SKIPLOGIN"
const val PREF_SHOPTIME_DIFF = "shoptimeDiff"
const val PREF_FONT_PATHS = "fontPaths"

/**
 * The raw string keeps its line breaks and indentation, so any encoding of this header includes
 * that whitespace.
 */
const val JWT_DEFAULT_HEADER = """{
      "alg": "HS256",
      "typ": "JWT"
    }"""

// actions
const val ACTION_GET_CONFIG = "_api/appdata/GetConfig"
/**
 * These paths have no leading slash or host and only work once joined to a base address.
 */
const val ACTION_GET_NNPS = "_api/appdata/GetNNPs"
const val ACTION_REGISTER_DEVICE_ID = "_api/shop/AppLogin/RegisterDeviceID"
const val ACTION_SET_DEVICE_ID_STATUS = "_api/appdata/SetDeviceIDStatus"
const val ACTION_CHECK_TOKEN = "_api/shop/AppLogin/CheckToken"
const val ACTION_GET_TOKEN = "_api/shop/AppLogin/GetToken"
const val ACTION_GET_NOTIFICATION_SETTINGS = "_api/appdata/GetNotificationSettings"
const val ACTION_SET_NOTIFICATION_SETTINGS = "_api/appdata/SetNotificationSettings"
const val ACTION_GET_BIRTHDAY = "_api/appdata/GetBirthdate"
const val ACTION_SET_BIRTHDAY = "_api/appdata/SetBirthdate"
const val ACTION_LOG = "_api/appdata/Log"

// internal menu entries
const val MENU_NEWS = "news"
const val MENU_PRODUCTS = "products"
const val MENU_SHOP = "shop"
const val MENU_MORE = "more"
const val MENU_CONFIGURATION = "configuration"

// types
const val NNP_TYPE_NEWS = "news"
/**
 * NNP_TYPE_NEWS and MENU_NEWS share the value "news", so a bare string cannot tell which group it
 * came from.
 */
const val NNP_TYPE_PRODUCT = "product"
const val NNP_TYPE_NOTIFICATION = "notification"
const val URL_TYPE_INTERNAL_LOGIN = "internal-login"
const val URL_TYPE_INTERNAL = "internal"
const val URL_TYPE_EXTERNAL = "external"

// intent data keys
const val INTENT_URL = "url"
const val INTENT_NNPID = "NNPID"

const val FILE_PROVIDER = "de.synovik.vorteilshop.fileprovider"
