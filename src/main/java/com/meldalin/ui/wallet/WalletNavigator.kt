package com.meldalin.ui.wallet

/**
 * What the top-up screen's view model may ask of its screen; the screen handles its clicks itself.
 */
interface WalletNavigator
