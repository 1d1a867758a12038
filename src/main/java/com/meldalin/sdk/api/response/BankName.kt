package com.meldalin.sdk.api.response

import java.io.Serializable

/**
 * iDEAL banks; [displayName] is what Stripe's iDEAL confirmation takes as the bank.
 */
enum class BankName(val displayName: String) : Serializable {
    ABN_AMRO("abn_amro"),
    ASN_BANK("asn_bank"),
    BUNQ("bunq"),
    ING("ing"),
    KNAB("knab"),
    RABOBANK("rabobank"),
    REGIOBANK("regiobank"),
    SNS_BANK("sns_bank"),
    TRIODOS_BANK("triodos_bank"),
    VAN_LANSCHOT("van_lanschot")
}
