/*
 * Fetches the app configuration from a fixed config host and stores it in the local database.
 * getConfig posts a JWT-wrapped basic request, parses a 200 reply as ConfigDTO, and runs
 * saveConfig before calling onSuccess, so observers read fresh data once notified. saveConfig
 * writes the app settings first. It then replaces instances, strings and styles by deleting and
 * reinserting them, and it may download fonts synchronously on the calling thread.
 */
package com.synovik.webrequests

import android.util.Log
import android.util.SparseArray

import com.google.gson.GsonBuilder
import com.synovik.App
import com.synovik.MENU_CONFIGURATION
import com.synovik.MENU_MORE
import com.synovik.MENU_NEWS
import com.synovik.MENU_PRODUCTS
import com.synovik.MENU_SHOP
import com.synovik.model.AppSettings
import com.synovik.model.Instance
import com.synovik.model.Strings
import com.synovik.model.Style
import com.synovik.utils.NetworkUtils
import com.synovik.webrequests.dto.ConfigDTO

import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.net.ssl.HttpsURLConnection

class GetConfigRequest : WebRequest() {

    companion object {
        /**
         * Throws if logo or bg_image is null. These checks run before any database write, so when
         * called from getConfig the exception becomes onFailure with nothing saved.
         */
        fun saveConfig(configDTO: ConfigDTO) {
            val appSettings = AppSettings()

            appSettings.logo = configDTO.logo!!
            appSettings.background = configDTO.bg_image!!
            appSettings.globalSubshopLogin = configDTO.globalSubshopLogin

            //Load fonts
            if (NetworkUtils.isNetworkAvailable()) {
                configDTO.font?.let {
                    DownloadFontsRequest().loadFonts(it)
                }
            }

            val settings = configDTO.settings
            if (settings != null) {
                // Maps each tab's position number from the config to its tab name. If two tabs
                // share a position, the later put wins: news and products both at 2 leaves
                // products.
                val tabSettings = SparseArray<String>()

                tabSettings.put(settings.menu.configuration, MENU_CONFIGURATION)
                tabSettings.put(settings.menu.more, MENU_MORE)
                tabSettings.put(settings.menu.news, MENU_NEWS)
                tabSettings.put(settings.menu.products, MENU_PRODUCTS)
                tabSettings.put(settings.menu.shop, MENU_SHOP)

                appSettings.menu = tabSettings
                appSettings.defaultMenu = settings.menu_default
                appSettings.notificationSettings = settings.notifications

                Log.d(App.TAG, tabSettings.toString())
            }

            App.database.appSettingsDao()
                    .saveAppSettings(appSettings)


            // Old instances are cleared before saving, so a config without instances leaves the
            // table empty.
            App.database.instanceDao()
                    .deleteInstances()

            val instances: List<Instance>? = configDTO.instances
            if (instances != null) {
                for (instance in instances) {
                    App.database.instanceDao()
                            .saveInstance(instance)
                }
            }

            // With no user token and no skipped login, the first listed instance becomes current.
            // This throws if instances is null or empty, and by then the settings and instances
            // have already been saved.
            if (App.userToken.isEmpty() && !App.skippedLogin) {
                App.currentInstanceCode = configDTO.instances!![0].country_code
            }

            val stylesList = mutableListOf<Style>()
            val stringsList = mutableListOf<Strings>()

            // Flattens every language's strings and styles into rows tagged with its
            // language_code. A null localisation leaves both lists empty, so the deletes below
            // clear the tables.
            val localization = configDTO.localisation
            if (localization != null) {
                for (localisation in localization) {
                    for (strings in localisation.strings) {
                        stringsList.add(Strings(strings, localisation.language_code))
                    }
                    for (style in localisation.style) {
                        stylesList.add(Style(style, localisation.language_code))
                    }
                }
            }
            App.database.stringDao().deleteStrings()
            App.database.stringDao().insertStrings(stringsList)

            App.database.styleDao().deleteStyles()
            App.database.styleDao().insertStyles(stylesList)
        }

    }

    fun getConfig(onComplete: OnComplete) {
        try {
            // The config comes from its own host, not the shop base_url, because no shop instance
            // may be chosen yet. The system property synovik.config.url overrides the address.
            val url = URL(System.getProperty("synovik.config.url", "https://api.example/_api/appdata/GetConfig"))

            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true

            val arguments = GsonBuilder().setPrettyPrinting().create().toJson(RequestData("basic", APP_VERSION, DATA_VERSION))

            val postData = createJwt(arguments).toByteArray(StandardCharsets.UTF_8)

            val out = DataOutputStream(conn.outputStream)
            out.write(postData)
            out.flush()

            // Only a 200 status is parsed as ConfigDTO; any other status is read as ErrorDTO.
            val success = conn.responseCode == 200

            val stream = getInputStream(conn, success)

            if (success) {
                val result = gson.fromJson(stream, ConfigDTO::class.java)

                saveConfig(result)

                onComplete.onSuccess()
            } else {
                val errorDTO = gson.fromJson(stream, ErrorDTO::class.java)

                onComplete.onFailure(errorDTO)
            }
        } catch (e: Exception) {
            // The log message falls back to the exception's toString when localizedMessage is
            // null.
            Log.d("GET CONFIG ERROR", e.localizedMessage ?: "$e")


            onComplete.onFailure(ErrorDTO(e.localizedMessage))
        }
    }

    data class RequestData(
            val type: String,
            val app_version: Int,
            val data_version: Int
    )
}
