// Stand-in for the Meldalin backend (not the real service): what each endpoint does.
package com.meldalin.backend

import java.security.SecureRandom
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** What each endpoint does; a "-for-multi-currency" form is its plain one for the caller's own fleetId only. */
internal class Endpoints(private val b: Backend) {

    private val random = SecureRandom()

    private val routes: Map<String, (Call) -> Answer> = mapOf(
        "POST user/login" to ::login,
        "POST app/config" to { _ -> Answer("Configuration", b.settings.deepCopy()) },
        "GET user/wallet" to ::wallet,
        "GET user/load-wallet" to ::loadWallet,
        "POST user/add-money" to { c -> pay(c, false) },
        "POST user/add-deposit-money" to { c -> pay(c, true) },
        "GET user/transactions-list" to ::transactions,
        "POST user/store-checkout-cards" to ::storeCard,
        "GET user/get-checkout-cards" to { c -> Answer("Cards", mapOf("cards" to c.me.checkoutCards)) },
        "POST s3/upload" to { c -> Answer("Upload URL", mapOf("pre_signed_url" to b.presign(c.str("fileName") ?: fail(400, "fileName is required")))) },
        "GET ride/live-ride" to ::liveRides,
        "POST ride/check-geo-fence" to ::checkGeoFence,
        "POST ride/end" to ::endRide,
    )

    /** The handler of "METHOD path", or null. */
    fun route(key: String): ((Call) -> Answer)? {
        val plain = routes[key.removeSuffix(MULTI)] ?: return null
        return if (!key.endsWith(MULTI)) plain else { c ->
            val fleetId = c.query["fleetId"] ?: c.str("fleetId")
            if (fleetId != c.me.fleetId) fail(400, "You are not a member of fleet $fleetId")
            plain(c)
        }
    }

    /** The third-party payment page of thirdPartyPaymentRedirectUrl: "Pay" takes the amount (minor units) and lands on ?result=success. */
    fun webPay(q: Map<String, String>): String {
        val u = b.users.find { it.token == q["userInfo"] } ?: return "<p>Unknown payer</p>"
        val amount = (q["amount"]?.toIntOrNull() ?: 0) / 100.0
        if (q["result"] != "success") return "<a href=\"pay?userInfo=${u.token}&amount=${q["amount"]}&result=success\">Pay ${u.money(amount)}</a>"
        u.balance += amount
        u.record("Top up", amount)
        return "<p>Paid ${u.money(amount)}</p>"
    }

    private fun login(c: Call): Answer {
        val u = b.users.find { it.email.equals(c.str("email")?.trim(), true) && it.password == c.str("password") }
            ?: fail(401, "Invalid email or password")
        if (!u.verified) fail(403, "Your account is not verified yet. Please open the link we emailed you.")
        return Answer("Logged in", mapOf("auth" to mapOf("token" to u.token, "isDepositPaid" to u.depositPaid, "userId" to u.id, "email" to u.email, "name" to u.name)))
    }

    private fun wallet(c: Call): Answer {
        val u = c.me
        val details = mapOf(
            "balance" to u.money(u.balance), "isDepositPaid" to u.depositPaid,
            "deposit" to u.money(if (u.depositPaid) u.deposit else 0.0), "rawDeposit" to if (u.depositPaid) u.deposit else 0.0,
            "organizationDeposit" to u.money(u.deposit), "rawOrganizationDeposit" to u.deposit,
            "minTopupAmount" to u.money(u.minTopup), "maxTopupAmount" to u.money(u.maxTopup),
            "rawMinTopupAmount" to u.minTopup, "rawMaxTopupAmount" to u.maxTopup, "paymentMethodId" to u.paymentMethodId,
        )
        return Answer("Wallet", mapOf(
            "wallet_details" to details, "payment_gateway_info" to mapOf("currency" to u.currency),
            "user_wallet_details" to listOf(mapOf("currencyCode" to u.currency, "balance" to u.money(u.balance), "fleetId" to u.fleetId)),
        ))
    }

    /** The Stripe customer of the caller and an ephemeral key (a JSON text, as Stripe hands it out) for it. */
    private fun loadWallet(c: Call): Answer {
        val u = c.me
        c.query["apiVersion"] ?: fail(400, "apiVersion is required")
        val customer = "cus_${u.id}"
        // The key JSON holds only id, object, secret and associated_objects. A Stripe ephemeral
        // key also carries created, expires and livemode, which this stub leaves out.
        val key = mapOf("id" to "ephkey_${hex()}", "object" to "ephemeral_key", "secret" to "ek_test_${hex()}",
            "associated_objects" to listOf(mapOf("id" to customer, "type" to "customer")))
        return Answer("Ephemeral key", mapOf("ephemeralKey" to Backend.gson.toJson(key), "customerId" to customer))
    }

    /**
     * add-money and add-deposit-money. The flag picks the provider: a saved Stripe card or an
     * authorised Checkout card pays at once; Google Pay, iDEAL, Bancontact, YooMoney and Checkout
     * with settings.checkout3ds start a pending payment whose answer carries the app's next step.
     */
    private fun pay(c: Call, deposit: Boolean): Answer {
        val u = c.me
        val amount = if (deposit) {
            if (u.depositPaid) fail(400, "Your deposit is already paid")
            c.num("amount") ?: u.deposit
        } else {
            val amount = c.num("amount") ?: fail(400, "Please enter an amount")
            if (amount < u.minTopup || amount > u.maxTopup)
                fail(400, "The amount must be between ${u.money(u.minTopup)} and ${u.money(u.maxTopup)}")
            amount
        }
        val id = "pi_${hex()}"
        fun intent(method: String, status: String) =
            mapOf("id" to id, "client_secret" to "${id}_secret_${hex()}", "payment_method" to method, "status" to status)
        fun pending(via: String, answer: Map<String, Any>): Answer {
            u.payments += Payment(id, amount, deposit, via, "pending")
            return Answer("Please confirm the payment", answer)
        }
        fun paid(via: String, answer: Map<String, Any>): Answer {
            u.payments += Payment(id, amount, deposit, via, "paid")
            if (deposit) u.depositPaid = true else u.balance += amount
            u.record(if (deposit) "Deposit" else "Top up", amount)
            val done = if (deposit) "Your deposit of ${u.money(amount)} is paid" else "${u.money(amount)} added to your wallet"
            return Answer(done, answer + ("balance" to u.money(u.balance)))
        }
        val method = c.str("paymentMethodId")
        return when {
            c.flag("isCheckoutPayment") -> {
                val card = u.checkoutCards.find { it.id == c.str("checkoutSourceId") } ?: fail(400, "Unknown card, please add it again")
                if (b.settings["checkout3ds"]?.asBoolean == true)
                    pending("checkout", mapOf("confirmation" to "requires_confirmation",
                        "payment_intent_response" to intent(card.id, "Pending") + ("checkout_redirect_link" to "${b.url}checkout/3ds?id=$id")))
                else paid("checkout", mapOf("confirmation" to "not_required",
                    "payment_intent_response" to intent(card.id, "Authorized") + ("checkout_redirect_link" to "")))
            }
            c.flag("isYandex") -> {
                c.str("paymentToken") ?: fail(400, "The payment token is missing")
                pending("yoomoney", mapOf("payment_intent_response" to intent("yoo_money", "pending"),
                    "confirmation" to mapOf("confirmation_url" to "${b.url}yoomoney/3ds?id=$id")))
            }
            c.flag("isGooglePay") || c.flag("isIdealPaymentMethodType") || c.flag("isBancontactPayment") -> {
                val via = mapOf("isGooglePay" to "googlepay", "isIdealPaymentMethodType" to "ideal", "isBancontactPayment" to "bancontact")
                pending(via.entries.first { c.flag(it.key) }.value, mapOf("payment_intent_response" to intent("", "requires_payment_method")))
            }
            method != null -> {
                u.paymentMethodId = method
                if (b.settings["stripeConfirmation"]?.asString == "requires_confirmation")
                    paid("stripe", mapOf("payment_intent_response" to intent(method, "requires_confirmation")))
                else paid("stripe", mapOf("payment_id" to id))
            }
            else -> fail(400, "Please choose a payment method")
        }
    }

    private fun transactions(c: Call): Answer {
        val u = c.me
        val limit = c.query["limit"]?.toInt() ?: 10
        val offset = c.query["offset"]?.toInt() ?: 0
        val sorted = when (c.query["orderField"] ?: "id") {
            "id" -> u.transactions.sortedBy { it.id }
            "date" -> u.transactions.sortedBy { it.date }
            else -> fail(400, "Unknown orderField ${c.query["orderField"]}")
        }.let { if (c.query["orderDir"].equals("desc", true)) it.reversed() else it }
        return Answer("Transactions", mapOf("transactions" to sorted.drop(offset).take(limit), "total" to u.transactions.size))
    }

    /** Keeps a Checkout card; the token must be one Checkout's tokeniser issued ("tok_…"). */
    private fun storeCard(c: Call): Answer {
        val token = c.str("checkoutPaymentToken")
        if (token == null || !token.startsWith("tok_")) fail(400, "The card could not be verified, please try again")
        val last4 = c.str("cardNumber") ?: fail(400, "cardNumber is required")
        c.me.checkoutCards += CheckoutCard("src_${hex()}", last4, c.str("cardType") ?: "")
        return Answer("Card saved", mapOf("cards" to c.me.checkoutCards))
    }

    private fun liveRides(c: Call) = Answer("Live rides", mapOf("rides" to c.me.rides.map {
        mapOf("id" to it.id, "rideData" to mapOf("lockType" to it.lockType, "latitude" to it.latitude, "longitude" to it.longitude,
            "vehicleInfo" to mapOf("vehicleType" to it.vehicleType, "name" to it.name)))
    }))

    private fun ride(c: Call): Ride = c.me.rides.find { it.id == c.str("rideId") } ?: fail(404, "No live ride ${c.str("rideId")}")

    /** Inside when the ride's position lies within settings.geofence (centre and radius in metres). */
    private fun checkGeoFence(c: Call): Answer {
        val ride = ride(c)
        val zone = b.settings.getAsJsonObject("geofence")
        val dLat = Math.toRadians(ride.latitude - zone["latitude"].asDouble)
        val dLng = Math.toRadians(ride.longitude - zone["longitude"].asDouble)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(ride.latitude)) * cos(Math.toRadians(zone["latitude"].asDouble)) * sin(dLng / 2).pow(2)
        if (2 * 6_371_000 * asin(sqrt(h)) > zone["radius"].asDouble) fail(400, "Please park inside the zone", mapOf("isInside" to false))
        ride.geoChecked = true
        return Answer("Inside the zone", mapOf("isInside" to true))
    }

    /**
     * Ends a live ride: its cost leaves the balance and a "Ride" transaction is written. With
     * imageVerificationParking 1, a ride not found inside the zone needs a photo's name (the app
     * sends it while the photo's upload may still be under way).
     */
    private fun endRide(c: Call): Answer {
        val u = c.me
        val ride = ride(c)
        if (b.settings["imageVerificationParking"]?.asInt == 1 && !ride.geoChecked && c.str("photoFileName") == null)
            fail(400, "Please take a photo of the parked vehicle")
        u.rides -= ride
        u.balance -= ride.cost
        u.record("Ride", -ride.cost)
        return Answer("Ride ended", mapOf("rideId" to ride.id, "cost" to u.money(ride.cost), "balance" to u.money(u.balance)))
    }

    private fun hex() = ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val MULTI = "-for-multi-currency"
    }
}
