/*
 * Builds the navigation action from the wallet screen to the currency-code screen, packing the
 * wallet details into the bundle the destination reads its argument from.
 */
package com.meldalin.ui.payment.wallet

import android.os.Bundle
import androidx.navigation.NavDirections
import com.meldalin.R
import com.meldalin.sdk.api.response.UserWalletDetails

/** The wallet screen's navigation with arguments (what Safe Args would generate). */
class PaymentWalletFragmentDirections private constructor() {

    private class ActionPaymentWalletFragmentToCurrencyCodeFragment(
        private val userWalletDetails: UserWalletDetails
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_paymentWalletFragment_to_currencyCodeFragment

        /**
         * The key "userWalletDetails" must match the argument name the destination reads back, and
         * the value goes in as a Serializable.
         */
        override fun getArguments(): Bundle = Bundle().apply { putSerializable("userWalletDetails", userWalletDetails) }
    }

    companion object {
        fun actionPaymentWalletFragmentToCurrencyCodeFragment(userWalletDetails: UserWalletDetails): NavDirections =
            ActionPaymentWalletFragmentToCurrencyCodeFragment(userWalletDetails)
    }
}
