/*
 * Applies a server-driven theme to views. Styles and strings are looked up by key in App.styles
 * and App.strings. A style's color is an index into App.currentShopInstance.color, whose hex
 * entries get a '#' prefix before Color.parseColor. Text sizes are multiplied from the view's
 * current size, so calling a method twice on the same view compounds the scaling. The variants
 * that take a string resolve the string first and use the style it names.
 */
package com.synovik.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputLayout
import com.synovik.App

fun Window.adaptStatusBarColor()
{
    // The translucent flag must be cleared and system bar backgrounds enabled for statusBarColor
    // to take effect.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    statusBarColor = App.getStyleColor("main_accent")
}

fun View.adaptStyle(key: String)
{
    val style = App.styles[key]
    // If the style is missing, palette entry 0 is used.
    setBackgroundColor(Color.parseColor("#" + App.currentShopInstance.color?.get(style?.color ?: 0)))
}

fun Spinner.adaptStyle(key: String)
{
    val style = App.styles[key]
    setBackgroundColor(Color.parseColor("#" + App.currentShopInstance.color?.get(style?.color ?: 0)))
}

fun TextView.adaptStyle(key: String)
{
    val style = App.styles[key]
    // The size multiplier defaults to 1.0. For example, 40px text with a size of 1.5 becomes 60px.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (style?.size ?: 1.0f))
    setTextColor(Color.parseColor("#" + App.currentShopInstance.color?.get(style?.color ?: 0)))
    // The typeface changes only if the style names a font and App.getFont resolves it.
    style?.font?.let {
        App.getFont(it)?.let { tFont ->
            typeface = tFont
        }
    }
}

fun TextView.adaptStringAndStyle(key: String)
{
    val string = App.strings[key]
    // The style key comes from the string entry, so the text and its look are defined together.
    val style = App.styles[string?.style]
    text = string?.value
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (style?.size ?: 1.0f))
    // Unlike adaptStyle, the color comes from App.getStyleColor by style name. The key must exist
    // in App.strings with a style, otherwise !! throws after the text has already been set to
    // null.
    setTextColor(App.getStyleColor(string?.style!!))
    style?.font?.let {
        App.getFont(it)?.let { tFont ->
            typeface = tFont
        }
    }
}

fun Button.adaptStringAndStyle(key: String)
{
    val string = App.strings[key]
    val style = App.styles[string?.style]
    text = string?.value
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (style?.size ?: 1.0f))
    setTextColor(Color.parseColor("#" + App.currentShopInstance.color?.get(style?.color ?: 0)))
    style?.font?.let {
        App.getFont(it)?.let { tFont ->
            typeface = tFont
        }
    }

    // When the style has a backgroundColor, it is used as a palette index for the tint. Otherwise
    // the main_accent color is used.
    style?.backgroundColor?.toInt()?.let {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Color.parseColor("#" + App.currentShopInstance.color?.get(it))))
    } ?: kotlin.run {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(App.getStyleColor("main_accent")))
    }
}

fun EditText.adaptStyleAndString(key: String)
{
    val string = App.strings[key]
    val style = App.styles[string?.style]
    // The string becomes the hint, not the text.
    hint = string?.value
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (style?.size ?: 1.0f))
    setTextColor(App.getStyleColor(string?.style!!))
    style?.font?.let {
        App.getFont(it)?.let { tFont ->
            typeface = tFont
        }
    }
}

fun TextInputLayout.adaptStyleAndString(key: String)
{
    val string = App.strings[key]
    // Only the end icon is tinted. The key must exist in App.strings with a style, otherwise !!
    // throws.
    setEndIconTintList(ColorStateList.valueOf(App.getStyleColor(string?.style!!)))
}
