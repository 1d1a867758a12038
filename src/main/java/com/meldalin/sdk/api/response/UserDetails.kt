/*
 * The log-in payload userLogin returns: an optional Auth with token, deposit flag and user
 * identity.
 */
package com.meldalin.sdk.api.response

import java.io.Serializable

data class UserDetails(
    val auth: Auth? = null
) : Serializable

data class Auth(
    val token: String? = null,
    val isDepositPaid: Boolean = false,
    val userId: String? = null,
    val email: String? = null,
    val name: String? = null
) : Serializable
