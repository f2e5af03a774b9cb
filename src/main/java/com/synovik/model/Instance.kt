/*
 * Holds the settings for one country and language: shop, register, password and privacy URLs, icon
 * names, colors, link lists and whether the skip-login button is hidden.
 */
package com.synovik.model

class Instance {
    var country_code = ""
    var country: String? = null
    var language: String? = null
    var language_code: String? = null
    var shop_url: String? = null
    var register_url: String? = null
    var forgot_password_url: String? = null
    var base_url: String? = null
    var settings_icon: String? = null
    var links_icon: String? = null
    var shop_icon: String? = null
    var deals_icon: String? = null
    var notifications_icon: String? = null
    var color: List<String>? = null
    var colorBackgroundNewsNew: String? = null
    var colorBackgroundNewsOld: String? = null
    var links: List<Link>? = null
    var social: List<Link>? = null
    var flag_image: String? = null
    var assets_url: String? = null
    var dataPrivacyUrl: String? = null
    var hidesSkipLoginButton = false

    data class Link(
        val title: String,
        val icon: String,
        val url: String,
        val url_type: String
    )

    /**
     * Joins assets_url and image with no separator, so any slash between them must already be in
     * one of the two.
     */
    fun getImageUrl(image: String): String {
        return "$assets_url$image"
    }
}
