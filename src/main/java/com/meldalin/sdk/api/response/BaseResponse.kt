package com.meldalin.sdk.api.response

/**
 * Envelope of every own-API answer: [code] mirrors the HTTP status, [data] is the payload.
 */
data class BaseResponse<out T>(
    val code: Int = 0,
    val message: String = "",
    val status: Boolean = false,
    val data: T
)
