/*
 * Hosts the card payment form and either tokenises a new card and saves it to the backend or
 * completes a 3-D Secure redirect. It then reports RESULT_OK or RESULT_CANCELED to the caller and
 * finishes. onCreate sets up the form only when the session config holds a non-empty publishable
 * key. An empty or missing checkoutRedirectLink extra selects the save-card path through
 * mFormListener and saveCheckoutCard, and any other value selects the redirect path through
 * m3DSecureListener. Both listener fields are initialised at construction, so they already exist
 * when onCreate attaches them.
 */
package com.meldalin.ui.checkout

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import com.bugfender.sdk.Bugfender
import com.checkout.android_sdk.PaymentForm
import com.checkout.android_sdk.Response.CardTokenisationFail
import com.checkout.android_sdk.Response.CardTokenisationResponse
import com.checkout.android_sdk.Utils.Environment
import com.checkout.android_sdk.network.NetworkError
import com.google.gson.Gson
import com.google.gson.JsonObject
import android.widget.LinearLayout
import com.meldalin.R
import com.meldalin.base.BaseActivity
import com.meldalin.databinding.ActivityAddCheckoutPaymentBinding
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.dialog.AlertDialog
import org.koin.android.ext.android.inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddCheckoutPaymentActivity: BaseActivity() {
  private lateinit var binding: ActivityAddCheckoutPaymentBinding
  /**
   * This is set from the intent extra in onCreate, and a null or empty value means the form adds a
   * card instead of handling a redirect.
   */
  private  var checkoutRedirectLink : String? = null
  private var checkoutSuccessUrl : String? = null

  private var checkoutFailureUrl : String? = null

  private val session: Session by inject()
  private val meldalinService: MeldalinService by inject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    binding = ActivityAddCheckoutPaymentBinding.inflate(layoutInflater)
    setContentView(binding.root)
    checkoutRedirectLink = intent.getStringExtra("checkoutRedirectLink")



    if ("flavor_one" == "flavor_two"){
      checkoutSuccessUrl = "https://page.flavor-two.example/app/faq"
      checkoutFailureUrl = "https://page.flavor-two.example/app/support"
    }else{
      checkoutSuccessUrl = "https://checkout-result.example/success.html"
      checkoutFailureUrl = "https://checkout-result.example/failed.html"
    }


    // With no config or no non-empty key, the form gets no environment, key or listener, so none
    // of the callbacks below can run.
    session.config?.let { data ->
      data.checkoutPublishableKey?.let {
        if (it.isNotEmpty()) {
          var environment = Environment.SANDBOX
          if ("flavor_one" == "flavor_three" || "flavor_one" == "flavor_two" || "flavor_one" == "flavor_four") {
            environment = Environment.LIVE
          }

          binding.mPaymentForm.setEnvironment(environment).setKey(it)
          if (checkoutRedirectLink.isNullOrEmpty()) {
            //internal redirection.....
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The pay button is relabelled Save and stretched to fill its parent, and billing
            // fields are left out of the form.
            binding.mPaymentForm.setFormListener(mFormListener).setPayButtonText("Save").setPayButtonLayout(params).includeBilling(false)
          }
          else{

            //external redirection.....
            binding.mPaymentForm.set3DSListener(m3DSecureListener).handle3DS(checkoutRedirectLink,checkoutSuccessUrl, checkoutFailureUrl)
          }

        }
      }
    }

  }

  /**
   * Both outcomes close the screen with an empty result intent, and the token given to onSuccess
   * is not passed back to the caller.
   */
  private val m3DSecureListener: PaymentForm.On3DSFinished = object : PaymentForm.On3DSFinished {
    override fun onSuccess(token: String) {
      Bugfender.d("CheckoutPayment", "Successfully")
      setResult(Activity.RESULT_OK, Intent())
      finish()
    }

    override  fun onError(errorMessage: String) {
      Bugfender.d("CheckoutPayment", "errorMessage:$errorMessage")
      setResult(Activity.RESULT_CANCELED, Intent())
      finish()
    }
  }

  private val mFormListener: PaymentForm.PaymentFormCallback = object : PaymentForm.PaymentFormCallback {
    override  fun onFormSubmit() {
      binding.progressBar.visible()
    }

    // The progress bar shown by onFormSubmit stays visible until saveCheckoutCard gets a reply.
    override  fun onTokenGenerated(response: CardTokenisationResponse) {
      saveCheckoutCard(response)
    }

    // A tokenisation error only hides the progress bar and logs the failure, so unlike a network
    // error no dialog appears and the form stays open for another try.
    override  fun onError(response: CardTokenisationFail) {
      binding.progressBar.gone()
      Log.d("mytag", "onError::$response")

    }

    override  fun onNetworkError(error: NetworkError) {
      binding.progressBar.gone()
      Log.d("mytag", "onError::${Gson().toJson(error)}")
      error.message?.let { showDialog(it) }
    }

    override  fun onBackPressed() {
      binding.mPaymentForm.clearForm()
      finish()
    }
  }

  /**
   * Sends only the last four digits, the scheme (Visa when the response has none) and the token. A
   * reply code other than 200 shows the server message and keeps the form, and a transport failure
   * clears the form without any message.
   */
  private fun saveCheckoutCard(response: CardTokenisationResponse){
    binding.progressBar.visible()
    val cardType = response.scheme ?: "Visa"
    val jsonReq = JsonObject()
    jsonReq.addProperty("cardNumber", response.last4)
    jsonReq.addProperty("cardType", cardType)
    jsonReq.addProperty("checkoutPaymentToken", response.token)
    // Running on the main dispatcher lets the binding, setResult and finish calls below touch the
    // UI directly, and this scope is separate from the activity lifecycle.
    CoroutineScope(Dispatchers.Main).launch {
      when(val baseResponse = meldalinService.postCheckoutCards(jsonReq)){
        is Result.Success -> {
          if (baseResponse.data.code == 200) {
            binding.progressBar.gone()
            binding.mPaymentForm.clearForm()
            setResult(Activity.RESULT_OK, Intent())
            finish()
          } else {
            binding.progressBar.gone()
            showDialog(baseResponse.data.message)
          }
        }
        is Result.Failure -> {
          binding.progressBar.gone()
          binding.mPaymentForm.clearForm()
        }
      }
    }
  }

  /**
   * Shows a non-cancelable alert with an empty OK handler, so the activity does nothing further
   * once it is closed.
   */
  fun showDialog(message: String) {
    val dialog = AlertDialog.newInstance()
    dialog.session = session
    dialog.message = message
    dialog.okButton = getString(R.string.dialog_ok)
    dialog.isCancelable = false
    dialog.onListener = object : AlertDialog.OnListener {
      override fun onOkClick() {
      }
    }
    dialog.show(supportFragmentManager, "AlertDialog")
  }

}
