/*
 * Models a configuration payload: nullable, mutable top-level fields that stay null until set,
 * plus nested immutable data classes for fonts, settings, menu, notification flags and
 * per-language styles and strings. @Keep on the class and most fields tells code shrinkers to
 * retain them and their names.
 */
package com.synovik.webrequests.dto

import androidx.annotation.Keep
import com.synovik.model.Instance

@Keep
class ConfigDTO {

    @Keep
    var version : Int? = null

    @Keep
    var logo : String? = null

    @Keep
    var bg_image : String? = null

    @Keep
    var font : List<Font>? = null

    @Keep
    var settings : Settings? = null

    @Keep
    var instances : List<Instance>? = null

    @Keep
    var localisation : List<Localisation>? = null

    var globalSubshopLogin = false;


    data class Font(
        val name : String,
        val url : String
    )

    data class Settings(
        val menu : Menu,
        val menu_default : Int,
        val notifications : NotificationSettings
    )

    data class Menu(
        val shop : Int,
        val products : Int,
        val news : Int,
        val more : Int,
        val configuration : Int,
    )

    data class NotificationSettings(
        val orders : Boolean,
        val birthday : Boolean,
        val shoppingcart : Boolean
    )

    data class Localisation(
        val language_code : String,
        val style : List<Style>,
        val strings : List<Strings>
    )

    data class Style(
        val name : String,
        val font : Int,
        val color : Int,
        val size : Float,
        val backgroundColor : Int? = null
    )

    data class Strings(
        val name : String,
        val default : String?,
        val value : String,
        val style : String
    )
}
