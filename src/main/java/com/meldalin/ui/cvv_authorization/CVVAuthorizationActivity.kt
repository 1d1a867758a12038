/*
 * Reads the CVV, builds a JSON request from the intent extras and picks one of four endpoints by
 * deposit or top-up and by single or multi-currency config. It runs the call in the lifecycle
 * scope and either finishes with RESULT_OK or shows a non-cancelable message box.
 */
package com.meldalin.ui.cvv_authorization

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.base.BaseActivity
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.dialog.AlertDialog
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Pays with a saved Checkout card once the rider typed its CVV. Extras: `last4Digit` (shown),
 * `isCheckoutPayment`, `checkoutSourceId` and `amount` (sent with the CVV), and `type`: 0 pays
 * the deposit, anything else (or none) tops up. A 200 ends with RESULT_OK; any other answer is
 * shown and the rider may try again.
 */
class CVVAuthorizationActivity : BaseActivity() {

    private val session: Session by inject()
    private val meldalinApi: MeldalinApi by inject()

    private lateinit var tILCvv: TextInputLayout
    private lateinit var etCvv: TextInputEditText
    private lateinit var btnPay: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cvv_authorization)
        tILCvv = findViewById(R.id.tILCvv)
        etCvv = findViewById(R.id.etCvv)
        btnPay = findViewById(R.id.btnPay)
        progressBar = findViewById(R.id.progressBar)
        // The deposit route passes no last four digits: the line is left out then.
        val last4 = intent.getStringExtra("last4Digit")
        findViewById<TextView>(R.id.txtCardNumber).apply {
            // The view's text is set only when digits are present; otherwise the line is hidden.
            if (last4.isNullOrEmpty()) gone() else text = getString(R.string.cvv_card_ending, last4)
        }
        // Together with disabling the button while the call runs, the debounce keeps a quick
        // double tap from sending two payments.
        btnPay.clickWithDebounce { onPay() }
    }

    private fun onPay() {
        val cvv = etCvv.text.toString().trim()
        // Only an empty CVV is rejected here; its length and digits are not checked before
        // sending.
        if (cvv.isEmpty()) {
            tILCvv.error = getString(R.string.cvv_required)
            return
        }
        // Clears an earlier error once the CVV is present.
        tILCvv.error = null
        val jsonObject = JsonObject().apply {
            addProperty("isCheckoutPayment", intent.getBooleanExtra("isCheckoutPayment", false))
            // When the extra is absent, Gson's addProperty writes a JSON null for this key.
            addProperty("checkoutSourceId", intent.getStringExtra("checkoutSourceId"))
            // The amount is sent only when the caller passed it, so a missing extra never goes out
            // as 0.0.
            if (intent.hasExtra("amount")) addProperty("amount", intent.getDoubleExtra("amount", 0.0))
            addProperty("cvv", cvv)
        }
        // A missing type defaults to 1, which means top-up; only an explicit 0 pays the deposit.
        val isDeposit = intent.getIntExtra("type", 1) == 0
        // A missing config counts as single-currency. Multi-currency requests also carry the fleet
        // id as a string.
        val call = if (session.config?.isMultiCurrency == 1) {
            jsonObject.addProperty("fleetId", App.instance.currencyFleetId.toString())
            if (isDeposit) meldalinApi.userAddDepositMoneyMultiCurrencyAsync(jsonObject)
            else meldalinApi.userAddMoneyMultiCurrencyAsync(jsonObject)
        } else {
            if (isDeposit) meldalinApi.userAddDepositMoneyAsync(jsonObject)
            else meldalinApi.userAddMoneyAsync(jsonObject)
        }
        btnPay.disable()
        progressBar.visible()
        // lifecycleScope cancels the coroutine if the activity is destroyed, so no result is
        // handled afterwards.
        lifecycleScope.launch {
            val result = call.awaitResult()
            progressBar.gone()
            // The button is enabled again before the outcome is handled, so the rider can retry
            // after a failure.
            btnPay.enable()
            when (result) {
                is Result.Success -> {
                    if (result.data.code == 200) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        showDialog(result.data.message)
                    }
                }
                is Result.Failure -> showDialog(result.exception?.message ?: getString(R.string.there_is_some_issue_with_payment))
            }
        }
    }

    private fun showDialog(message: String) {
        // The false makes the box non-cancelable, so the rider must press the button.
        AlertDialog.show(supportFragmentManager, session, getString(R.string.app_name), message, getString(R.string.dialog_ok), false)
    }
}
