/*
 * Gson model for the wallet payload that maps three snake_case JSON keys to properties;
 * paymentGatewayInfo is nullable and defaults to null only when the object is built in code.
 */
package com.meldalin.sdk.api.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WalletData(
    @SerializedName("wallet_details")
    val walletDetails: WalletDetails,
    @SerializedName("payment_gateway_info")
    val paymentGatewayInfo: PaymentGatewayInfo? = null,
    @SerializedName("user_wallet_details")
    val userWalletDetails: List<UserWalletDetails>
) : Serializable
