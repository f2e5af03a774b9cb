// Stand-in for the shop backend (the maker's servers can't be reached from here): a small HTTPS
// server on localhost, with a certificate made at start by the JDK's keytool, serving the app's
// endpoints, font and images from the data files in stubs/server-data and keeping what the app
// sends per device id.
// Each request body is a JWT; its payload is read as the JSON request. Errors are
// {"errCode": "..."} with status 400.
package com.synovik.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.nio.file.Files
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class StubServer(private val dataDir: File, port: Int = 0) {

    /** What one device id has sent. */
    class Device {
        var registered = false
        var token: String? = null
        var user: String? = null
        var pushId: String? = null
        // read by tests while the server adds to them: lists that can be read during a write
        val pushStates = CopyOnWriteArrayList<String>()
        val pushState: String? get() = pushStates.lastOrNull()
        var birthday = ""
        val notificationSettings = linkedMapOf<String, Boolean>()
        val log = CopyOnWriteArrayList<Pair<String, String?>>()
    }

    private val gson = Gson()
    private val password = "stubpass".toCharArray()
    private val keyStore = makeKeyStore()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val devices = mutableMapOf<String, Device>()
    val baseUrl: String get() = "https://localhost:${server.address.port}/"
    val configUrl: String get() = baseUrl + "_api/appdata/GetConfig"

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, """{"errCode":"500"}""")
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The host's part: this JVM trusts the server's certificate. */
    fun trustOnThisJvm() {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    fun device(id: String): Device = synchronized(devices) { devices.getOrPut(id) { Device() } }

    private fun makeKeyStore(): KeyStore {
        val file = File(Files.createTempDirectory("stub-cert").toFile(), "stub.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password)).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val folder = when {
            path.startsWith("/fonts/") -> dataDir
            path.contains("/assets/") -> File(dataDir, "assets")
            else -> null
        }
        if (folder != null) {
            val file = File(folder, path.substringAfterLast('/'))
            if (!file.isFile) return reply(exchange, 404, "")
            return reply(exchange, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        }
        val action = path.substringAfter("_api/", "")
        if (action.isEmpty()) return reply(exchange, 404, "")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val parts = body.split('.')
        if (parts.size != 3) return error(exchange, "1000")
        val request = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).asJsonObject
        val shop = path.removePrefix("/").substringBefore("/_api")
        if (action == "appdata/GetConfig") {
            return reply(exchange, 200, File(dataDir, "config.json").readText().replace("{base}", baseUrl))
        }
        val device = device(request.get("deviceid")?.asString ?: return error(exchange, "1001"))
        synchronized(device) {
            when (action) {
                "shop/AppLogin/RegisterDeviceID" -> device.registered = true
                "shop/AppLogin/GetToken" -> return login(exchange, device, shop, request)
                "appdata/GetNNPs" -> return nnps(exchange, request)
                "appdata/SetDeviceIDStatus" -> {
                    device.pushStates.add(request.get("state").asString)
                    device.pushId = if (device.pushState == "delete") null else request.get("push_deviceid")?.asString ?: device.pushId
                }
                "appdata/GetNotificationSettings" -> {
                    if (device.token == null) return error(exchange, "2010")
                    return reply(exchange, 200, gson.toJson(mapOf("settings" to device.notificationSettings.map { mapOf("id" to it.key, "active" to it.value) })))
                }
                "appdata/SetNotificationSettings" -> {
                    if (device.token == null) return error(exchange, "2010")
                    val settings = request.getAsJsonArray("settings").map { it.asJsonObject }
                    if (settings.any { it.get("id").asString !in device.notificationSettings }) return error(exchange, "2011")
                    settings.forEach { device.notificationSettings[it.get("id").asString] = it.get("active").asBoolean }
                }
                "appdata/GetBirthdate" -> {
                    if (device.token == null) return error(exchange, "2010")
                    return reply(exchange, 200, gson.toJson(mapOf("date" to device.birthday)))
                }
                "appdata/SetBirthdate" -> {
                    if (device.token == null) return error(exchange, "2010")
                    val date = request.get("date").asString
                    val format = SimpleDateFormat("dd.MM.yyyy").apply { isLenient = false }
                    if (runCatching { format.parse(date) }.isFailure) return error(exchange, "2012")
                    device.birthday = date
                }
                "appdata/Log" -> device.log.add(request.get("type").asString to request.get("value")?.asString)
                else -> return reply(exchange, 404, """{"errCode":"404"}""")
            }
        }
        reply(exchange, 200, "{}")
    }

    private fun login(exchange: HttpExchange, device: Device, shop: String, request: JsonObject) {
        val users = JsonParser.parseString(File(dataDir, "users.json").readText()).asJsonArray.map { it.asJsonObject }
        val email = request.get("email").asString
        val user = users.firstOrNull { it.get("email").asString.equals(email, true) && it.get("shop").asString == shop }
            ?: return error(exchange, "2009")
        if (user.get("password").asString != request.get("password").asString) return error(exchange, "2008")
        device.user = email
        device.token = UUID.randomUUID().toString()
        device.birthday = user.get("birthdate").asString
        user.getAsJsonObject("notifications").entrySet().forEach { device.notificationSettings[it.key] = it.value.asBoolean }
        reply(exchange, 200, gson.toJson(mapOf("token" to device.token, "shopTime" to (System.currentTimeMillis() / 1000).toString())))
    }

    private fun nnps(exchange: HttpExchange, request: JsonObject) {
        val lastId = request.get("lastNNPID").asInt
        val all = JsonParser.parseString(File(dataDir, "nnps.json").readText().replace("{base}", baseUrl)).asJsonArray.map { it.asJsonObject }
        val newer = all.filter { it.get("NNPID").asInt > lastId }.sortedBy { it.get("NNPID").asInt }.take(request.get("maxEntries").asInt)
        reply(exchange, 200, gson.toJson(mapOf("NNPs" to newer)))
    }

    private fun error(exchange: HttpExchange, code: String) = reply(exchange, 400, gson.toJson(mapOf("errCode" to code)))

    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
