/*
 * Downloads each configured font over HTTPS into the app's data directory. The local paths of the
 * fonts that downloaded are then published in App.fonts, replacing its previous value.
 */
package com.synovik.webrequests

import com.synovik.App
import com.synovik.webrequests.dto.ConfigDTO

import java.io.File
import java.io.FileOutputStream

import java.net.URL

import javax.net.ssl.HttpsURLConnection

class DownloadFontsRequest : WebRequest() {
    private val storagePath: String = App.appContext().applicationInfo.dataDir

    fun loadFonts(fonts: List<ConfigDTO.Font>) {
        val fontsLocalPath = mutableListOf<String>()

        // Each font has its own try block, so a failed download is skipped without stopping the
        // rest. If every download fails, App.fonts becomes an empty array.
        fonts.forEach { font ->
            try {
                val url = URL(font.url)

                val conn = url.openConnection() as HttpsURLConnection

                conn.connectTimeout = 5000
                conn.connect()

                val inputStream = conn.inputStream
                val outputStream: FileOutputStream
                val file = File(storagePath, font.name)

                // Font names come from the config, so the target file is checked to stay under the
                // data directory.
                if (!isInsideStorage(file)) {
                    return@forEach
                }

                file.mkdir()
                if (file.exists()) {
                    file.delete()
                }

                file.createNewFile()
                outputStream = FileOutputStream(file)

                val data = ByteArray(4096)
                var count = inputStream.read(data)
                while (count != -1) {
                    outputStream.write(data, 0, count)
                    count = inputStream.read(data)
                }

                inputStream.close()
                outputStream.close()

                fontsLocalPath.add(file.absolutePath)
            } catch (ignored: Exception) {
                // A font that fails to download is skipped
            }
        }

        App.fonts = fontsLocalPath.toTypedArray()
    }

    private fun isInsideStorage(file: File): Boolean {
        val base = File(storagePath).canonicalPath
        // Compares canonical paths, so a name such as ../other resolves outside the directory and
        // fails. Appending the separator stops both a sibling directory that shares the prefix and
        // the data directory itself from passing.
        return file.canonicalPath.startsWith(base + File.separator)
    }

}
