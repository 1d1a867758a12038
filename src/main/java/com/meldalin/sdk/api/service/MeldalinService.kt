/*
 * Each method passes its arguments to the matching MeldalinApi call and awaits it, so network and
 * parse errors come back as Failure instead of throwing. An error body that parses as the envelope
 * still comes back as Success, so callers test BaseResponse.code.
 */
package com.meldalin.sdk.api.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.CheckoutCardsData
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import okhttp3.RequestBody

/**
 * The calls the view models make, each awaited and turned into a [Result].
 */
class MeldalinService(private val meldalinApi: MeldalinApi) {

    suspend fun userLogin(jsonObject: JsonObject): Result<BaseResponse<UserDetails?>> =
        meldalinApi.userLoginAsync(jsonObject).awaitResult()

    suspend fun userConfiguration(jsonObject: JsonObject): Result<BaseResponse<Config?>> =
        meldalinApi.userConfigurationAsync(jsonObject).awaitResult()

    /**
     * The payload stays raw JSON for the caller to read.
     */
    suspend fun getS3Upload(jsonObject: JsonObject): Result<BaseResponse<JsonElement>> =
        meldalinApi.getS3UploadAsync(jsonObject).awaitResult()

    /**
     * Unlike the others, its answer is plain text read by the scalars converter, with no
     * BaseResponse envelope.
     */
    suspend fun uploadAsset(uploadUrl: String, file: RequestBody): Result<String> =
        meldalinApi.uploadAssetAsync(uploadUrl, file).awaitResult()

    suspend fun postCheckoutCards(jsonObject: JsonObject): Result<BaseResponse<CheckoutCardsData>> =
        meldalinApi.postCheckoutCardsAsync(jsonObject).awaitResult()
}
