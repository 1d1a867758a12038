// Stand-in for Stripe's Android SDK (customers): not the vendor's code, written from the app's calls.
package com.stripe.android

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArrayList

/** A card saved for the Stripe customer [customerId]. */
data class Card(val id: String, val customerId: String, val brand: String, val last4: String) : Serializable

/**
 * A Stripe customer, reached through the ephemeral key the app's backend issued (Stripe's
 * ephemeral key JSON: the customer is its associated object of type "customer").
 */
class CustomerSession(ephemeralKey: String) {

    val customerId: String = Gson().fromJson(ephemeralKey, JsonObject::class.java)
        .getAsJsonArray("associated_objects").map { it.asJsonObject }
        .first { it["type"].asString == "customer" }["id"].asString

    /** Hands the customer's saved cards to [onResult] later on the main thread, as a network call would. */
    fun retrieveCards(onResult: (List<Card>) -> Unit) {
        val cards = cardsOf(customerId)
        Handler(Looper.getMainLooper()).post { onResult(cards) }
    }

    companion object {
        /** Every customer's saved cards; empty unless a test's own call adds some. */
        val savedCards: MutableList<Card> = CopyOnWriteArrayList()

        fun cardsOf(customerId: String): List<Card> = savedCards.filter { it.customerId == customerId }
    }
}
