/*
 * Drives the Koin-resolved API client against the backend that BackendTest provides, and checks
 * each call through what that backend recorded: whether the body arrived encrypted, what it held
 * and which session token came with it. The service wraps answers in Result, and tests cast to
 * Result.Success wherever the call is expected to reach a response, even a refusal. Several tests
 * call requests.single() right after signIn(), so signing in leaves no recorded request behind.
 */
package com.meldalin.api

import com.google.gson.JsonObject
import com.meldalin.BackendTest
import com.meldalin.backend.Backend
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The Koin-built client against the stand-in: what goes on the wire encrypted, and what goes plain. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest : BackendTest() {

    /**
     * Both are getters, so Koin is queried on every access and each test gets whatever the global
     * context holds at that moment.
     */
    private val api get() = GlobalContext.get().get<MeldalinApi>()
    private val service get() = GlobalContext.get().get<MeldalinService>()
    private val login = JsonObject().apply {
        addProperty("email", Backend.RIDER)
        addProperty("password", "ride123")
    }

    @Test
    fun loginBodyGoesEncryptedAndArrivesWhole() = runBlocking {
        // The cast throws ClassCastException if the service returns Failure, so a transport error
        // fails the test here.
        val result = service.userLogin(login) as Result.Success
        assertEquals(backend.user(Backend.RIDER).token, result.data.data?.auth?.token)
        val sent = backend.requests.single()
        assertTrue(sent.encrypted)
        assertEquals(login, sent.body)
    }

    @Test
    fun bodyEncryptedWithAnotherKeyCannotBeRead() = runBlocking {
        // With a different key set before the call, the backend cannot read the body. The backend
        // still answers, so the call is a Result.Success and the refusal appears only as code 400
        // inside the response.
        System.setProperty("meldalin.encryptionKey", "another-key")
        val result = service.userLogin(login) as Result.Success
        assertEquals(400, result.data.code)
    }

    @Test
    fun bodylessGetGoesPlainWithTheSessionToken() = runBlocking {
        signIn()
        val wallet = api.userWalletAsync().await().body()!!
        assertEquals("€25.00", wallet.data.walletDetails.balance)
        val sent = backend.requests.single()
        assertFalse(sent.encrypted)
        assertNull(sent.body)
        assertEquals(backend.user(Backend.RIDER).token, sent.token)
    }

    @Test
    fun photoGoesToTheAmazonawsUrlUnencrypted() = runBlocking {
        signIn()
        val answer = service.getS3Upload(JsonObject().apply { addProperty("fileName", "park.jpg") }) as Result.Success
        // The pre-signed URL from the first call is passed to uploadAsset as is. The backend keeps
        // uploads keyed by the file name, so the bytes can be compared exactly.
        val url = answer.data.data.asJsonObject["pre_signed_url"].asString
        val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70)
        assertEquals(Result.Success("OK"), service.uploadAsset(url, jpeg.toRequestBody("image/jpeg".toMediaType())))
        assertArrayEquals(jpeg, backend.uploads["park.jpg"])
    }

    @Test
    fun answerThatIsNoBaseResponseIsAFailure() = runBlocking {
        signIn()
        // This address sits on backend.url but carries a signature the backend never issued. The
        // answer cannot be read as a BaseResponse, and uploadAsset must turn that into
        // Result.Failure.
        val forged = backend.url + "s3.amazonaws.com/uploads/park.jpg?X-Amz-Signature=forged"
        assertTrue(service.uploadAsset(forged, byteArrayOf(1).toRequestBody()) is Result.Failure)
    }
}
