package com.synovik.database

import android.util.SparseArray
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.synovik.model.Instance
import com.synovik.model.NNP
import com.synovik.webrequests.dto.ConfigDTO

/**
 * Registered as Room type converters; each pair must read back what it writes.
 */
class Converter {

    @TypeConverter
    fun sparseArrayToString(data: SparseArray<String>): String {
        // SparseArray.toString gives the form "{3=foo, 7=bar}", which stringToSparseArray parses
        // back.
        return data.toString()
    }

    @TypeConverter
    fun stringToSparseArray(data: String): SparseArray<String> {
        val items = SparseArray<String>()
        // For example, "{3=foo, 7=bar}" yields the entries "3=foo" and "7=bar", giving key 3 ->
        // "foo" and key 7 -> "bar". Entries part only at a ", " followed by a key, and a key only
        // at the first "=", so a value may hold either.
        data.removeSuffix("}").removePrefix("{").split(Regex(", (?=-?\\d+=)")).forEach {
            // An empty array is stored as "{}" and leaves a single empty entry
            if (it.isEmpty()) return@forEach
            val listItems = it.split("=", limit = 2)
            items.put(listItems[0].toInt(), listItems[1])
        }

        return items
    }

    @TypeConverter
    fun stringToList(data: String): List<String> {
        // Expects a JSON array such as ["a","b"], as written by listToString.
        return Gson().fromJson(data, Array<String>::class.java).toList()
    }

    @TypeConverter
    fun listToString(data: List<String>): String {
        return Gson().toJson(data)
    }

    @TypeConverter
    fun stringToLinkList(data: String): List<Instance.Link> {
        return Gson().fromJson(data, Array<Instance.Link>::class.java).toList()
    }

    @TypeConverter
    fun linkListToString(data: List<Instance.Link>): String {
        return Gson().toJson(data)
    }

    @TypeConverter
    fun notificationSettingsToString(data: ConfigDTO.NotificationSettings): String {
        return Gson().toJson(data)
    }

    @TypeConverter
    fun stringToNotificationSettings(data: String): ConfigDTO.NotificationSettings {
        return Gson().fromJson(data, ConfigDTO.NotificationSettings::class.java)
    }

    @TypeConverter
    fun contentToString(content: NNP.Content): String {
        return Gson().toJson(content)
    }

    @TypeConverter
    fun stringToContent(content: String): NNP.Content {
        return Gson().fromJson(content, NNP.Content::class.java)
    }

}
