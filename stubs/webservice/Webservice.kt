/*
 * Stand-in for the site's webservice at https://news.example, which can't be had here: it answers
 * the repositories' calls from a data folder, and keeps push tokens and subscriptions in memory.
 */
package stubs.webservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class Webservice(private val data: File) : AutoCloseable {
    private val root = "/tncms/webservice/v1"
    private val subscriptions = HashMap<String, MutableSet<String>>() // registered token -> topic ids
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val basic = exchange.requestHeaders.getFirst("Authorization")?.startsWith("Basic ") == true
        val (status, body) = if (basic) respond(exchange) else 401 to ""
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun respond(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val form = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().decodeToString() else null
        val params = listOfNotNull(exchange.requestURI.rawQuery, form).flatMap { it.split("&") }.filter { "=" in it }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }
        if (path == "$root/app/notification") return notification(params)
        if (exchange.requestMethod != "GET") return 404 to ""
        return when (path) {
            "$root/app/profile" -> {
                val dir = File(data, "profile/${params["id"]}")
                val version = params["version"] ?: dir.list()?.mapNotNull { it.removeSuffix(".json").toIntOrNull() }?.maxOrNull()
                file(File(dir, "$version.json"))
            }
            "$root/video/get_recent_markers" ->
                json("markers.json").optJSONArray(params["authtoken"].orEmpty())?.let { 200 to it.toString() } ?: (401 to "")
            "$root/weather/forecast" -> {
                val entries = json("weather.json").optJSONObject(params["zipcode"].orEmpty())?.optJSONArray(params["type"].orEmpty())
                    ?: return 404 to ""
                val period = minOf(params.getValue("period").toInt(), entries.length())
                200 to JSONArray((0 until period).map { entries.get(it) }).toString()
            }
            else -> file(File(data, path))
        }
    }

    private fun notification(params: Map<String, String>): Pair<Int, String> {
        val token = params["token"].orEmpty()
        val topics = JSONArray(File(data, "topics.json").readText()).let { array -> List(array.length()) { array.getJSONObject(it) } }
        val subscribed = subscriptions[token]
        val topic = params["topic"].takeIf { id -> topics.any { it.getString("id") == id } }
        val success = when (params["action"]) {
            "register" -> if (token.isNotEmpty()) { subscriptions.getOrPut(token) { mutableSetOf() }; true } else false
            "token_refresh" -> {
                val moved = subscriptions.remove(params["old_token"])
                if (moved != null) subscriptions[params["new_token"].orEmpty()] = moved
                moved != null
            }
            "subscribe" -> if (subscribed != null && topic != null) { subscribed.add(topic); true } else false
            "unsubscribe" -> subscribed?.remove(params["topic"]) == true
            "topics" -> return 200 to JSONArray(topics.filter { it.getString("id") in subscribed.orEmpty() }).toString()
            else -> return 404 to ""
        }
        return 200 to JSONObject().put("success", success).toString()
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun json(name: String) = JSONObject(File(data, name).readText())

    private fun file(file: File) = if (file.isFile) 200 to file.readText() else 404 to ""
}
