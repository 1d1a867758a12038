/*
 * Shows the currency code and balance of the UserWalletDetails passed as an argument, with a back
 * button that pops the navigation stack.
 */
package com.meldalin.ui.currency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.meldalin.R
import com.meldalin.sdk.api.response.UserWalletDetails
import com.meldalin.sdk.extensions.popBackStackSafe

/** One currency wallet, as passed in "userWalletDetails": its currency and balance. */
class CurrencyCodeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_currency_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument is required: without it requireArguments or the cast throws.
        @Suppress("DEPRECATION")
        val userWalletDetails = requireArguments().getSerializable("userWalletDetails") as UserWalletDetails
        view.findViewById<View>(R.id.imgCurrencyBack).setOnClickListener { findNavController().popBackStackSafe() }
        view.findViewById<TextView>(R.id.txtCurrencyCode).text = userWalletDetails.currencyCode
        // The balance is shown as the string it arrives as, with no formatting here.
        view.findViewById<TextView>(R.id.txtCurrencyBalance).text = userWalletDetails.balance
    }
}
