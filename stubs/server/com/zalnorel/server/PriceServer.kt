// Stand-in for the price server that the widgets' refresh actions post to, which can't be had
// here: it serves the three price endpoints on 127.0.0.1 for the tests and the start.
package com.zalnorel.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Answers POST {"token": ...} on /api/public/widget/{gold,pt,ag}-price: a token in [tokens] gets
 * {"code":0,"data":{"goldPrice":...,"updateTime":...}} from the price it holds for that metal,
 * any other token a non-zero code.
 */
class PriceServer(private val tokens: Set<String>) : AutoCloseable {
    /** The price and update time served for each metal: "gold", "pt" or "ag". */
    val prices = ConcurrentHashMap<String, Pair<String, String>>()
    private val requests = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        for (metal in METALS) {
            server.createContext("/api/public/widget/$metal-price") { exchange -> answer(metal, exchange) }
        }
        server.start()
    }

    fun url(metal: String) = "http://127.0.0.1:${server.address.port}/api/public/widget/$metal-price"

    /** How many requests reached the endpoint of [metal]. */
    fun requestCount(metal: String) = requests[metal]?.get() ?: 0

    /** Points the app's refresh actions at this server through their URL settings. */
    fun serveApp() = METALS.forEach { System.setProperty(urlSetting(it), url(it)) }

    private fun answer(metal: String, exchange: HttpExchange) {
        exchange.use {
            requests.computeIfAbsent(metal) { AtomicInteger() }.incrementAndGet()
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            val token = runCatching {
                JSONObject(exchange.requestBody.bufferedReader().readText()).optString("token")
            }.getOrDefault("")
            val price = prices[metal]
            val body = if (token in tokens && price != null) {
                JSONObject().put("code", 0)
                    .put("data", JSONObject().put("goldPrice", price.first).put("updateTime", price.second))
            } else {
                JSONObject().put("code", 401).put("msg", "unknown token")
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() {
        server.stop(0)
        METALS.forEach { System.clearProperty(urlSetting(it)) }
    }

    companion object {
        val METALS = listOf("gold", "pt", "ag")

        /** The app's setting for the URL of [metal]'s endpoint, such as zalnorel.goldPriceUrl. */
        private fun urlSetting(metal: String) = "zalnorel.${metal}PriceUrl"
    }
}
