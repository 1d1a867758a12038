// Stand-in for the Meldalin backend (not the real service): the state it keeps per user.
package com.meldalin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

class Transaction(val id: Int, val title: String, val amount: String, val date: String)

class CheckoutCard(val id: String, val cardNumber: String, val cardType: String)

/** A live ride; [geoChecked] is set once `ride/check-geo-fence` found it inside the zone. */
class Ride(
    val id: String, val lockType: String?, val vehicleType: String, val name: String,
    var latitude: Double, var longitude: Double, val cost: Double,
) {
    var geoChecked = false
}

/** A payment taken or started; [status] is "paid" or "pending" (awaiting the provider's step). */
class Payment(val id: String, val amount: Double, val deposit: Boolean, val via: String, var status: String)

/** One rider of users.json, live: the endpoints change it and tests read or change it. */
class User(j: JsonObject) {
    val id: String = j["id"].asString
    val email: String = j["email"].asString
    val password: String = j["password"].asString
    val name: String = j["name"].asString
    val verified: Boolean = j["verified"].asBoolean
    val fleetId: String = j["fleetId"].asString
    val currency: String = j["currency"].asString
    val currencySymbol: String = j["currencySymbol"].asString
    val token: String = "tk_" + UUID.randomUUID().toString().replace("-", "")
    var depositPaid: Boolean = j["depositPaid"].asBoolean
    var balance: Double = j["balance"].asDouble
    val deposit: Double = j["deposit"].asDouble
    val minTopup: Double = j["minTopup"].asDouble
    val maxTopup: Double = j["maxTopup"].asDouble
    /** The Stripe method last paid with; the wallet answers it as `paymentMethodId`. */
    var paymentMethodId: String? = j["paymentMethodId"]?.takeUnless { it.isJsonNull }?.asString
    val transactions: MutableList<Transaction> = list(j, "transactions")
    val checkoutCards: MutableList<CheckoutCard> = list(j, "checkoutCards")
    val rides: MutableList<Ride> = list(j, "rides")
    val payments = mutableListOf<Payment>()

    fun money(value: Double) = (if (value < 0) "-" else "") + currencySymbol + String.format(Locale.US, "%.2f", abs(value))

    /** Writes a transaction with the next id and today's date. */
    fun record(title: String, amount: Double) {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        transactions += Transaction((transactions.maxOfOrNull { it.id } ?: 0) + 1, title, money(amount), date)
    }

    private inline fun <reified T> list(j: JsonObject, key: String): MutableList<T> =
        j[key]?.let { Gson().fromJson<MutableList<T>>(it, object : TypeToken<MutableList<T>>() {}.type) } ?: mutableListOf()
}
