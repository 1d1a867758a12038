/*
 * The callbacks that the wallet view model passes its back and add-money clicks to.
 */
package com.meldalin.ui.payment.wallet

interface PaymentWalletNavigator {
    fun onBackHandle()
    fun onAddMoneyHandle()
}
