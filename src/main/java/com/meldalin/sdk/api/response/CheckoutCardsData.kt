/*
 * The payload postCheckoutCards returns: saved Checkout cards, each with an id, number and type.
 */
package com.meldalin.sdk.api.response

data class CheckoutCardsData(
    val cards: List<CheckoutCard> = emptyList()
)

data class CheckoutCard(
    val id: String = "",
    val cardNumber: String = "",
    val cardType: String = ""
)
