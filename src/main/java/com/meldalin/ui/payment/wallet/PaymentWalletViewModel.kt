/*
 * Backs the payment wallet screen. It exposes the served button colours, parses colour strings and
 * builds gradient backgrounds. It turns the screen's deferred calls into observable results
 * through the base class's load. Clicks are passed on to the navigator when one is attached.
 */
package com.meldalin.ui.payment.wallet

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.lifecycle.LiveData
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.getGradientDrawable
import com.meldalin.sdk.ui.Wallet
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.Deferred
import retrofit2.Response

class PaymentWalletViewModel(application: Application, meldalinService: MeldalinService, session: Session) :
    BaseViewModel<PaymentWalletNavigator>(application, meldalinService, session) {

    /** The top-up and deposit button colours: the served theme's, else the app's own. */
    val wallet: Wallet
        get() = session.uiData?.wallet ?: Wallet()

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot read.
     */
    fun getColor(color: String): Int = Color.parseColor(color)

    fun getBackgroundDrawable(firstColor: Int, secondColor: Int): Drawable =
        getApplication<Application>().getGradientDrawable(firstColor, secondColor)

    /** Each call below is a Retrofit call whose answer (a BaseResponse) arrives as the Result's data. */
    fun getUserWallet(call: Deferred<Any>): LiveData<Result<Any>> = await(call)

    fun getTransactionsList(call: Deferred<Any>): LiveData<Result<Any>> = await(call)

    fun onAddDepositMoney(call: Deferred<Any>): LiveData<Result<Any>> = await(call)

    /**
     * The cast to Deferred<Response<Any>> is not checked at runtime, so the three public calls
     * accept any deferred value.
     */
    @Suppress("UNCHECKED_CAST")
    private fun await(call: Deferred<Any>): LiveData<Result<Any>> = load(call as Deferred<Response<Any>>)

    /**
     * The navigator is nullable, so a click with none attached does nothing.
     */
    fun onBackHandle() {
        navigator?.onBackHandle()
    }

    fun onAddMoneyHandle() {
        navigator?.onAddMoneyHandle()
    }
}
