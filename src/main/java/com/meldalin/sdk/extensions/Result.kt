package com.meldalin.sdk.extensions

import com.google.gson.Gson
import com.meldalin.sdk.api.response.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.HttpException
import retrofit2.Response

sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Failure<out T : Any>(val exception: Exception?) : Result<T>()
}

/**
 * Awaits a Retrofit call. A body, or an error body that reads as a [BaseResponse], is a
 * [Result.Success] whatever the HTTP code (callers test `code`); anything else is a failure.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T : Any> Deferred<Response<T>>.awaitResult(): Result<T> = try {
    val response = await()
    val body = response.body()
    if (body != null) {
        Result.Success(body)
    } else {
        val error = response.errorBody()?.string()
        val envelope = error?.let { runCatching { Gson().fromJson(it, BaseResponse::class.java) }.getOrNull() }
        if (envelope != null && envelope.code != 0) Result.Success(envelope as T)
        else Result.Failure(HttpException(response))
    }
} catch (e: Exception) {
    Result.Failure(e)
}
