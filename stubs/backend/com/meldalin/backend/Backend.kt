// Stand-in for the Meldalin backend (not the real service): a small HTTP server on 127.0.0.1
// for runs and tests. It unwraps the app's encrypted bodies and keeps users, wallets and rides.
package com.meldalin.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** One request as it arrived; [body] is the decrypted JSON, [encrypted] whether it came wrapped. */
data class Request(
    val path: String, val method: String, val query: Map<String, String>,
    val token: String?, val body: JsonObject?, val encrypted: Boolean,
)

/** A refusal: answered with HTTP status [code] and a BaseResponse carrying [message]. */
internal class Refused(val code: Int, message: String, val data: Any = JsonObject()) : Exception(message)

internal fun fail(code: Int, message: String, data: Any = JsonObject()): Nothing = throw Refused(code, message, data)

/** What a handler got: the caller (null on public paths), the JSON body and the query. */
internal class Call(val user: User?, val body: JsonObject, val query: Map<String, String>) {
    val me: User get() = user!!
    fun str(name: String): String? = body[name]?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotEmpty() }
    fun num(name: String): Double? = body[name]?.takeUnless { it.isJsonNull }?.asDouble
    fun flag(name: String): Boolean = body[name]?.takeUnless { it.isJsonNull }?.asBoolean == true
}

/** A 200 answer. */
internal class Answer(val message: String, val data: Any = JsonObject())

class Backend private constructor(private val key: String, dataDir: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    /** The `app/config` answer; a relative thirdPartyPaymentRedirectUrl is made absolute on this server. */
    val settings: JsonObject = read(dataDir, "config.json").asJsonObject.apply {
        val redirect = get("thirdPartyPaymentRedirectUrl")?.asString
        if (redirect != null && !redirect.contains("://")) addProperty("thirdPartyPaymentRedirectUrl", url + redirect)
    }
    internal val users = read(dataDir, "users.json").asJsonArray.map { User(it.asJsonObject) }
    val uploads: MutableMap<String, ByteArray> = ConcurrentHashMap()
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    /** Paths whose answer breaks off after its headers, as when the connection drops. */
    val dropped: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val endpoints = Endpoints(this)

    fun user(email: String): User = users.first { it.email == email }

    /** The pre-signed upload URL for [fileName]: its path holds "s3.amazonaws.com", the signature is checked on PUT. */
    internal fun presign(fileName: String) = "${url}$S3$fileName?X-Amz-Signature=${sign(fileName)}"

    /**
     * The signature is an HMAC-SHA256 of the file name alone, with no date or expiry, so a
     * presigned URL stays valid here indefinitely. In S3, presigned URLs are signed with Signature
     * Version 4 over the request and expire after X-Amz-Expires seconds.
     */
    private fun sign(fileName: String): String = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        .doFinal(fileName.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val raw = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("x-auth-token")
        if (path.startsWith(S3)) {
            requests += Request(path, ex.requestMethod, query, token, null, false)
            val name = path.removePrefix(S3)
            // A refused upload gets a plain-text body here, whereas S3 answers 403 with an XML
            // Error document whose Code is SignatureDoesNotMatch.
            if (ex.requestMethod != "PUT" || query["X-Amz-Signature"] != sign(name)) return send(ex, 403, "SignatureDoesNotMatch", "text/plain")
            uploads[name] = raw
            return send(ex, 200, "OK", "text/plain")
        }
        if (path == "web/pay") return send(ex, 200, endpoints.webPay(query), "text/html; charset=utf-8")
        var code = 200
        var message: String
        var data: Any
        try {
            val (body, encrypted) = unwrap(raw)
            requests += Request(path, ex.requestMethod, query, token, body, encrypted)
            if (path in dropped) { ex.sendResponseHeaders(200, 0); throw IOException("dropped: $path") }
            val route = endpoints.route("${ex.requestMethod} $path") ?: fail(404, "Not found: ${ex.requestMethod} /$path")
            val user = users.find { it.token == token }
            if (user == null && path !in PUBLIC) fail(401, "Unauthorized: log in again")
            val answer = route(Call(user, body ?: JsonObject(), query))
            message = answer.message
            data = answer.data
        } catch (e: Refused) {
            code = e.code; message = e.message!!; data = e.data
        } catch (e: RuntimeException) {
            code = 400; message = "Bad request: ${e.message}"; data = JsonObject()
        }
        val envelope = mapOf("code" to code, "message" to message, "status" to (code == 200), "data" to data)
        send(ex, code, gson.toJson(envelope), "application/json; charset=utf-8")
    }

    /** `{"request": Base64(Base64NoWrap(IV + AES-CBC(json)))}` → the JSON; any other body is taken as sent. */
    private fun unwrap(raw: ByteArray): Pair<JsonObject?, Boolean> {
        if (raw.isEmpty()) return null to false
        val json = try { gson.fromJson(String(raw, Charsets.UTF_8), JsonElement::class.java) } catch (e: RuntimeException) { null }
        val wrapped = json?.takeIf { it.isJsonObject && it.asJsonObject.size() == 1 }?.asJsonObject?.get("request")
            ?: return json?.takeIf { it.isJsonObject }?.asJsonObject to false
        val plain = try {
            val ivAndCipher = Base64.getDecoder().decode(Base64.getMimeDecoder().decode(wrapped.asString))
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                val aesKey = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
                init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(ivAndCipher, 0, 16))
                String(doFinal(ivAndCipher, 16, ivAndCipher.size - 16), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            fail(400, "The request could not be decrypted")
        }
        return (if (plain.isBlank()) null else gson.fromJson(plain, JsonObject::class.java)) to true
    }

    private fun send(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val DEFAULT_KEY = "meldalin-request-key"
        const val RIDER = "rider@meldalin.test"
        const val NEW_RIDER = "newrider@meldalin.test"
        const val UNVERIFIED = "unverified@meldalin.test"
        private const val S3 = "s3.amazonaws.com/uploads/"
        private val PUBLIC = setOf("user/login", "app/config")
        internal val gson = GsonBuilder().disableHtmlEscaping().create()

        private fun read(dir: File, name: String) = gson.fromJson(File(dir, name).readText(), JsonElement::class.java)

        /** Starts a backend on a free port of 127.0.0.1 with the users and settings of [dataDir]. */
        fun start(key: String = DEFAULT_KEY, dataDir: File = File("stubs/data")): Backend =
            Backend(key, dataDir).apply {
                server.createContext("/") { handle(it) }
                server.start()
            }
    }
}
