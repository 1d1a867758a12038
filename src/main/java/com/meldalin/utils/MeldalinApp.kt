package com.meldalin.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import com.meldalin.App
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import com.meldalin.sdk.utils.ConnectionLiveData
import com.meldalin.sdk.utils.Session
import com.stripe.android.CustomerSession
import com.stripe.android.Stripe
import com.stripe.android.view.PaymentMethodsActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * App-wide payment state: the network state the screens reload on, and the user's saved payment
 * methods (Checkout cards for paymentType 4, the Stripe customer's cards otherwise).
 */
class MeldalinApp(application: Application, private val meldalinApi: MeldalinApi, private val session: Session) {

    val connectionLiveData = ConnectionLiveData(application)
    val paymentMethod = MutableLiveData<ArrayList<PaymentMethod>>()
    private var customerSession: CustomerSession? = null
    private val scope = MainScope()

    /** Loads the saved methods into [paymentMethod], then calls [onSuccess]; [onFailure] when they can't be had. */
    fun getPaymentMethodInit(onSuccess: () -> Unit, onFailure: () -> Unit) {
        scope.launch {
            val methods = if (session.config?.paymentType == 4) loadCheckoutCards() else loadStripeCards()
            if (methods == null) {
                onFailure()
            } else {
                paymentMethod.value = methods
                onSuccess()
            }
        }
    }

    private suspend fun loadCheckoutCards(): ArrayList<PaymentMethod>? {
        val response = (meldalinApi.getCheckoutCardsAsync().awaitResult() as? Result.Success)?.data
            ?.takeIf { it.code == 200 } ?: return null
        return response.data.cards.mapTo(ArrayList()) {
            PaymentMethod(it.id, "Checkout", it.cardType, it.cardNumber.takeLast(4))
        }
    }

    /** The Stripe customer comes from the ephemeral key that `user/load-wallet` issues. */
    private suspend fun loadStripeCards(): ArrayList<PaymentMethod>? {
        val call = if (session.config?.isMultiCurrency == 1) {
            meldalinApi.userLoadStripeWalletMultiCurrencyAsync(Stripe.API_VERSION, App.instance.currencyFleetId.toString())
        } else {
            meldalinApi.userLoadStripeWalletAsync(Stripe.API_VERSION)
        }
        val response = (call.awaitResult() as? Result.Success)?.data?.takeIf { it.code == 200 } ?: return null
        val customer = try {
            CustomerSession(response.data.asJsonObject["ephemeralKey"].asString)
        } catch (e: RuntimeException) {
            return null
        }
        customerSession = customer
        val cards = suspendCoroutine { continuation -> customer.retrieveCards { continuation.resume(it) } }
        return cards.mapTo(ArrayList()) { PaymentMethod(it.id, it.customerId, it.brand, it.last4) }
    }

    /** Opens Stripe's card selection with [paymentId] checked; the answer goes to [handleStripePaymentSessionData]. */
    @Suppress("DEPRECATION")
    fun presentPaymentMethodSelection(activity: ComponentActivity, paymentId: String) {
        activity.startActivityForResult(
            PaymentMethodsActivity.newIntent(activity, customerSession?.customerId.orEmpty(), paymentId),
            PaymentMethodsActivity.REQUEST_CODE
        )
    }

    /** Keeps the card picked in Stripe's selection as the session's method and reloads the list. */
    fun handleStripePaymentSessionData(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode != PaymentMethodsActivity.REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val card = PaymentMethodsActivity.getSelectedCard(data) ?: return
        session.paymentMethod = PaymentMethod(card.id, card.customerId, card.brand, card.last4)
        getPaymentMethodInit({}, {})
    }
}
