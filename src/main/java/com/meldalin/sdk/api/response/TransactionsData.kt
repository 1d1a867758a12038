/*
 * A list of transactions with a total; titles, amounts and dates arrive as text.
 */
package com.meldalin.sdk.api.response

data class TransactionsData(
    val transactions: List<Transactions> = emptyList(),
    val total: Int = 0
)

data class Transactions(
    val id: Int = 0,
    val title: String = "",
    val amount: String = "",
    val date: String = ""
)
