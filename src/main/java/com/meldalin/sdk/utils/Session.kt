/*
 * Stores the signed-in user's token, flags and response objects in one private preferences file.
 * Plain values are read and written directly, while objects go through read and write as Gson JSON
 * strings. Each getter reads afresh, so a changed object persists only when it is assigned back.
 */
package com.meldalin.sdk.utils

import android.content.Context
import com.google.gson.Gson
import com.meldalin.sdk.api.response.Auth
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.ui.UIData

/**
 * The signed-in user's state, kept in SharedPreferences; objects are stored as JSON.
 */
class Session(context: Context) {

    private val preferences = context.getSharedPreferences("meldalin_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * An empty string stands for no token; LoginActivity checks isNotEmpty against it.
     */
    var token: String
        get() = preferences.getString(KEY_TOKEN, "") ?: ""
        set(value) = preferences.edit().putString(KEY_TOKEN, value).apply()

    /**
     * Setters use apply(), so the in-memory value changes at once and the disk write happens
     * later.
     */
    var isDepositPaid: Boolean
        get() = preferences.getBoolean(KEY_DEPOSIT_PAID, false)
        set(value) = preferences.edit().putBoolean(KEY_DEPOSIT_PAID, value).apply()

    var showTutorial: Boolean
        get() = preferences.getBoolean(KEY_SHOW_TUTORIAL, false)
        set(value) = preferences.edit().putBoolean(KEY_SHOW_TUTORIAL, value).apply()

    var config: Config?
        get() = read(KEY_CONFIG, Config::class.java)
        set(value) = write(KEY_CONFIG, value)

    var uiData: UIData?
        get() = read(KEY_UI_DATA, UIData::class.java)
        set(value) = write(KEY_UI_DATA, value)

    var walletData: WalletData?
        get() = read(KEY_WALLET_DATA, WalletData::class.java)
        set(value) = write(KEY_WALLET_DATA, value)

    var paymentMethod: PaymentMethod?
        get() = read(KEY_PAYMENT_METHOD, PaymentMethod::class.java)
        set(value) = write(KEY_PAYMENT_METHOD, value)

    var auth: Auth?
        get() = read(KEY_AUTH, Auth::class.java)
        set(value) = write(KEY_AUTH, value)

    /**
     * A missing key yields null; otherwise a new object is parsed on every read.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let { gson.fromJson(it, type) }

    /**
     * Writing null puts a null string, which SharedPreferences treats as removing the key, so a
     * later read gives null.
     */
    private fun write(key: String, value: Any?) =
        preferences.edit().putString(key, value?.let { gson.toJson(it) }).apply()

    /**
     * These are the stored key names, so renaming one leaves any value already saved under the old
     * name unread.
     */
    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_DEPOSIT_PAID = "isDepositPaid"
        private const val KEY_SHOW_TUTORIAL = "showTutorial"
        private const val KEY_CONFIG = "config"
        private const val KEY_UI_DATA = "uiData"
        private const val KEY_WALLET_DATA = "walletData"
        private const val KEY_PAYMENT_METHOD = "paymentMethod"
        private const val KEY_AUTH = "auth"
    }
}
