/*
 * Wallet payloads: the account's balance, deposits, top-up bounds and payment method, plus
 * per-currency wallets that WalletAdapter lists. Top-up bounds may be null; the other amounts
 * default to empty or zero.
 */
package com.meldalin.sdk.api.response

import java.io.Serializable

/**
 * Formatted amounts for display, raw ones for arithmetic and limits.
 */
data class WalletDetails(
    val balance: String = "",
    val deposit: String = "",
    val rawDeposit: Double = 0.0,
    val isDepositPaid: Boolean = false,
    val organizationDeposit: String = "",
    val rawOrganizationDeposit: Double = 0.0,
    val minTopupAmount: String? = null,
    val maxTopupAmount: String? = null,
    val rawMinTopupAmount: Double? = null,
    val rawMaxTopupAmount: Double? = null,
    val paymentMethodId: String? = null
) : Serializable

data class UserWalletDetails(
    val currencyCode: String = "",
    val balance: String = "",
    val fleetId: String? = null
) : Serializable
