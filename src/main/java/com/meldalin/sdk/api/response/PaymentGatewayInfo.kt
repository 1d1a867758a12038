/*
 * Gson model holding the single currency value read from the "currency" key.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

data class PaymentGatewayInfo(
    @SerializedName("currency")
    val currency: String
)
