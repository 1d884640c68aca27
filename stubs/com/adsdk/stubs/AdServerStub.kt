/*
 * Stand-in for the SDK's ad server, for the tests and the example only; it is not the real
 * service. It speaks ApiClient's protocol in both modes on 127.0.0.1 at a free port, answers from
 * ad-server.json beside it, keeps every event and bid batch it receives, and serves the
 * server-rendered creatives' assets over HTTPS on localhost with a certificate it makes at start.
 */
package com.adsdk.stubs

import com.adsdk.network.ApiClient
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection

class AdServerStub : AutoCloseable {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val assets = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val issuedRewardTokens = ConcurrentHashMap<String, String>()

    val baseUrl = "http://${api.address.address.hostAddress}:${api.address.port}"
    val assetsUrl = "https://localhost:${assets.address.port}"
    private val data = JsonParser.parseString(
        javaClass.getResource("/ad-server.json")!!.readText().replace("{assets}", assetsUrl)
    ).asJsonObject

    val initRequests = AtomicInteger()
    val eventBatches = CopyOnWriteArrayList<JsonObject>()
    val bidBatches = CopyOnWriteArrayList<JsonObject>()
    val assetRequests = CopyOnWriteArrayList<String>()
    /** When set, every signed answer carries a signature that does not match its body. */
    @Volatile var tamperSignature = false

    fun start(): AdServerStub {
        api.createContext("/") { exchange -> exchange.use { handleApi(it) } }
        assets.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        assets.createContext("/") { exchange -> exchange.use { handleAsset(it) } }
        api.start()
        assets.start()
        return this
    }

    /**
     * Lets HttpsURLConnection, which the SDK downloads creatives with, trust the assets' certificate.
     * Robolectric gives each sandbox its own stand-in but shares HttpsURLConnection, so the
     * certificates of every stand-in in this JVM are kept in the system properties and all trusted.
     */
    fun trustAssetsCertificate() {
        @Suppress("UNCHECKED_CAST")
        val trusted = System.getProperties().computeIfAbsent(TRUSTED_CERTIFICATES) { CopyOnWriteArrayList<X509Certificate>() }
            as MutableList<X509Certificate>
        trusted += certificate.certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().apply { trusted.forEach(::addTrustedCertificate) }.build().sslSocketFactory()
        )
    }

    fun events(): List<JsonObject> = eventBatches.flatMap { batch -> batch["events"].asJsonArray.map { it.asJsonObject } }

    fun shownRecords(): List<JsonObject> = bidBatches.flatMap { batch -> batch["bids"].asJsonArray.map { it.asJsonObject } }

    override fun close() {
        api.stop(0)
        assets.stop(0)
    }

    private fun handleApi(exchange: HttpExchange) {
        val appKey = data["apps"].asJsonObject[exchange.requestHeaders.getFirst("X-App-Id").orEmpty()]?.asString
            ?: return reply(exchange, 401, error(401, "Unknown appId").toString())
        val encrypted = exchange.requestHeaders.getFirst(ApiClient.MODE_HEADER) == ApiClient.ENCRYPTED
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching {
            JsonParser.parseString(if (encrypted) ApiClient.decrypt(body, appKey) else body).asJsonObject
        }.getOrNull() ?: return reply(exchange, 400, error(400, "Unreadable request").toString())
        val answer: JsonElement = when (exchange.requestURI.path) {
            "/v1/init" -> {
                initRequests.incrementAndGet()
                if (request["appKey"]?.asString != appKey) return reply(exchange, 401, error(401, "Wrong appKey").toString())
                data["init"]
            }
            "/v1/ad" -> ad(request)
            "/v1/events" -> JsonObject().also { eventBatches += request }
            "/v1/bids" -> JsonObject().also { bidBatches += request }
            "/v1/reward/verify" -> verifyReward(request)
            else -> return reply(exchange, 404, error(404, "Unknown path").toString())
        }
        val plain = answer.toString()
        val signature = ApiClient.sign(plain, appKey).let { if (tamperSignature) it.reversed() else it }
        reply(exchange, 200, if (encrypted) ApiClient.encrypt(plain, appKey) else plain, signature)
    }

    private fun ad(request: JsonObject): JsonObject {
        val placementId = request["placementId"]?.asString
        val placement = data["init"].asJsonObject["placements"].asJsonArray
            .map { it.asJsonObject }.firstOrNull { it["placementId"].asString == placementId }
            ?: return error(404, "Unknown placement $placementId")
        val floorPrice = request["floorPrice"]?.asDouble ?: 0.0
        val bids = JsonArray()
        data["bids"].asJsonObject[placementId]?.asJsonArray?.forEach { offered ->
            val bid = offered.deepCopy().asJsonObject
            if (bid["price"].asDouble < floorPrice) bid.addProperty("status", "no_bid")
            bids.add(bid)
        }
        return JsonObject().apply {
            addProperty("requestId", request["requestId"]?.asString)
            addProperty("auctionId", UUID.randomUUID().toString())
            addProperty("decisionId", UUID.randomUUID().toString())
            addProperty("ttl", 1800)
            add("s2sBids", bids)
            if (placement["adFormat"].asString == "rewarded") {
                val token = UUID.randomUUID().toString()
                issuedRewardTokens[token] = placementId!!
                // A placement's reward entry may set verifyMode and serverGrantOnly; else the server grants.
                add("rewardPolicy", reward(placementId).apply {
                    if (!has("verifyMode")) addProperty("verifyMode", "server")
                    addProperty("rewardToken", token)
                    if (!has("serverGrantOnly")) addProperty("serverGrantOnly", true)
                })
            }
        }
    }

    /** Grants a token's reward once; a token never issued, or already granted, is refused. */
    private fun verifyReward(request: JsonObject): JsonObject {
        val placementId = request["rewardToken"]?.asString?.let { issuedRewardTokens.remove(it) }
            ?: return JsonObject().apply {
                addProperty("granted", false)
                addProperty("rewardType", "")
                addProperty("rewardAmount", 0)
                addProperty("message", "Unknown or already granted reward token")
            }
        return reward(placementId).apply { addProperty("granted", true) }
    }

    private fun reward(placementId: String): JsonObject = data["rewards"].asJsonObject[placementId].deepCopy().asJsonObject

    private fun handleAsset(exchange: HttpExchange) {
        assetRequests += exchange.requestURI.path
        val (type, body) = when (exchange.requestURI.path) {
            "/image.png" -> "image/png" to placeholderPng()
            "/page.html" -> "text/html; charset=utf-8" to
                "<html><body style=\"background:#1e3a5f;color:#fff\"><a href=\"$assetsUrl/click\">Stand-in ad</a></body></html>".toByteArray()
            "/video.mp4" -> "video/mp4" to "stand-in video placeholder".toByteArray()
            else -> "text/plain" to "ok".toByteArray()
        }
        exchange.responseHeaders["Content-Type"] = listOf(type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun placeholderPng(): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(0x1E, 0x3A, 0x5F); fillRect(0, 0, 32, 32); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private companion object {
        const val TRUSTED_CERTIFICATES = "adsdk.stub.trustedCertificates"
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String, signature: String? = null) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        signature?.let { exchange.responseHeaders[ApiClient.SIGN_HEADER] = listOf(it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
