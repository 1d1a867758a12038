/*
 * Rewrites outgoing OkHttp request bodies into an encrypted JSON envelope. intercept reads the
 * body as UTF-8 text, and encrypt passes that text to CryptLib with the key given at construction,
 * then Base64-encodes the result. The new body {"request": "<encoded>"} replaces the original,
 * keeping the same HTTP method and media type. Requests whose URL contains either of the two
 * excluded host substrings, and requests without a body, pass through unchanged.
 */
package com.meldalin.sdk.api

import android.util.Base64

import com.meldalin.sdk.utils.CryptLib

import java.io.IOException
import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

import org.json.JSONObject

class EncryptionInterceptor(private val publicKey: String): Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()
        // Requests to third-party services are sent as they are; only own API bodies get encrypted
        if (!originalRequest.url.toString().contains("api.veriff.me") && !originalRequest.url.toString()
                .contains("amazonaws.com")
        ) {
            // run only executes when a body exists, so bodiless GET and DELETE calls reach
            // chain.proceed untouched.
            originalRequest.body?.run {
                var requestString = requestBodyToString(this)
                requestString = encrypt(requestString, publicKey)
                val json = JSONObject()
                json.put("request", requestString)
                val requestBody: RequestBody = json.toString().toRequestBody(contentType())
                // Content-Length is reset because the envelope's byte size differs from the
                // original body's.
                originalRequest = originalRequest.newBuilder()
                    .header("Content-Type", "${requestBody.contentType()}")
                    .header("Content-Length", "${requestBody.contentLength()}")
                    .method(originalRequest.method, requestBody)
                    .build()
            }
        }
        return chain.proceed(originalRequest)
    }

    private fun requestBodyToString(requestBody: RequestBody?): String {
        val buffer = Buffer()
        if (requestBody != null)
            requestBody.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun encrypt(plainText: String, publicKey: String): String {
        val cryptLib = CryptLib()
        val encrypted = cryptLib.encryptPlainTextWithRandomIV(plainText, publicKey)
        return encrypted.encode()
    }

    /**
     * Base64.DEFAULT breaks long output into lines; JSONObject escapes those newlines inside the
     * "request" string.
     */
    fun String.encode(): String {
        val bytes: ByteArray = toByteArray(Charset.forName("UTF-8"))
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

}
