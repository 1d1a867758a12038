/*
 * Tops up the user's wallet. It loads the current balance and top-up limits, checks the typed
 * amount, and sends a top-up request whose shape depends on the `type` argument: Stripe card,
 * Google Pay or iDEAL bank, a third-party web page, Checkout card, Bancontact, or by default a
 * tokenize flow from the kassa Checkout SDK. Every wallet load ends in `walletDataObserver`, which
 * enables the add button and stores the limits that `isValid` reads. Requests go through
 * `userAddMoney`, and a 200 reply goes to `onAddMoneySuccess`, which reads
 * `payment_intent_response` to pick any further confirmation step. The activity result launchers
 * and Google Pay callbacks bring those steps back, and successful paths end in
 * `onSuccessfullyDialog`.
 */
package com.meldalin.ui.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.bugfender.sdk.Bugfender
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.ActivityWalletBinding
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.popBackStackSafe
import com.meldalin.sdk.utils.memoized
import com.meldalin.sdk.view.applyClickShrink
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.utils.Constant
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.RideCacheData
import com.meldalin.utils.StripeHelper
import com.meldalin.utils.ViewModelProviderFactory
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import org.koin.android.ext.android.inject
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod
import java.util.Currency

/**
 * Acts as the view model's `WalletNavigator`, registered in onCreate.
 */
class WalletFragment : BaseFragment<ActivityWalletBinding, WalletViewModel>(), WalletNavigator {

    companion object {
        /**
         * Process-wide flag shared by all instances. In this class it is only read and cleared in
         * `onResume`, where the exact value "ThirdPartyPaymentSuccess" triggers the success
         * dialog.
         */
        var isThirdPartyPaymentSuccess = ""
    }

    /**
     * Assigned in `onViewCreated`. Being lateinit, any use before that throws, so click handlers
     * and observers may only run after the view exists.
     */
    private lateinit var binding: ActivityWalletBinding
    /**
     * Assigned only inside the first lambda given to `getPaymentMethodInit`. `onAddMoneySuccess`
     * uses it to present Google Pay for a payment intent.
     */
    private lateinit var googlePayLauncher: GooglePayLauncher
    /**
     * Set only by `onGooglePayReady`. While it is false, the Google Pay route shows the
     * payment-issue dialog instead of sending a request.
     */
    private var isGooglePayAvailable = false
    /**
     * The last wallet returned with code 200. `isValid` reads its raw min and max top-up amounts,
     * so no bound checks apply before the first successful load.
     */
    private var walletData: WalletData? = null

    private val factory: ViewModelProviderFactory by inject()

    /**
     * The view model is built through the injected factory and scoped to this fragment.
     */
    override val viewModel: WalletViewModel by lazy {
        ViewModelProvider(this, factory)[WalletViewModel::class.java]
    }
    override val bindingVariable: Int by lazy {
        BR.viewModel
    }
    override val layoutId: Int by lazy {
        R.layout.activity_wallet
    }
    override val isStatusBar: Boolean by lazy {
        false
    }

    /**
     * Lazy because `requireActivity()` only works once the fragment is attached. It is first used
     * when a reply needs Stripe confirmation, or in onActivityResult.
     */
    private val stripeHelper: StripeHelper by lazy {
        StripeHelper(requireActivity())
    }

    /**
     * Bank chosen for iDEAL. In the Stripe branch it selects the iDEAL request when no
     * `paymentMethod` was passed, and its `displayName` is later sent to `confirmIdealPayment`.
     */
    private var selectedBank: BankName? by memoized {
        requireArguments().getSerializable("selectedBank") as BankName?
    }

    /**
     * Chooses the payment flow. `getString` falls back to "Stripe" when the key is absent. Any
     * value other than the four names handled by `onAddMoneyHandle` takes its kassa tokenize
     * branch.
     */
    private var type: String by memoized {
        requireArguments().getString("type", "Stripe")
    }

    /**
     * Saved method from the arguments. An id of "GooglePay" marks the Google Pay route; any other
     * id is sent as `paymentMethodId` (Stripe) or `checkoutSourceId` (Checkout).
     */
    private val paymentMethod: PaymentMethod? by memoized {
        requireArguments().getParcelable("paymentMethod")
    }

    private val meldalinApp by inject<MeldalinApp>()
    private val meldalinApi by inject<MeldalinApi>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hands this fragment to the view model as navigator before `onViewCreated` starts any
        // wallet request.
        viewModel.setNavigator(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = getViewDataBinding()
        binding.imageView2.applyClickShrink()
        binding.btnAddMoney.applyClickShrink()
        // Tints the segmented control with the colour that the view model resolves from
        // `addMoney.segmentControlColor`.
        binding.segmented3.setTintColor(viewModel.getColor(viewModel.addMoney.segmentControlColor))
        val config = viewModel.session.config
        // The quick buttons keep their layout labels unless the config supplies amounts. When it
        // does, entries 0, 1 and 2 are trimmed and shown on btn5, btn10 and btn15 in that order.
        if (config != null && config.quickTopupAmounts != null && config.quickTopupAmounts.isNotEmpty()) {
            binding.btn5.text = config.quickTopupAmounts[0].trim()
            binding.btn10.text = config.quickTopupAmounts[1].trim()
            binding.btn15.text = config.quickTopupAmounts[2].trim()
        }
        binding.imageView2.clickWithDebounce {
            findNavController().popBackStackSafe()
        }
        // Each quick button copies its own label into the amount field. An entry such as " 20 "
        // therefore arrives as "20", and `isValid` still checks it when adding.
        binding.btn5.clickWithDebounce {
            binding.etAmount.setText(binding.btn5.text.toString())
        }
        binding.btn10.clickWithDebounce {
            binding.etAmount.setText(binding.btn10.text.toString())
        }
        binding.btn15.clickWithDebounce {
            binding.etAmount.setText(binding.btn15.text.toString())
        }
        binding.btnAddMoney.clickWithDebounce {
            onAddMoneyHandle()
        }
        // Stays disabled until `walletDataObserver` gets a 200 wallet reply, so no top-up can
        // start before the min and max limits are known.
        binding.btnAddMoney.disable()

        // The observer is removed with the view, and `isAdded` skips reloading once
        // the fragment is detached. When `isMultiCurrency` is 1, the fleet-scoped endpoint is used
        // with `currencyFleetId`.
        meldalinApp.connectionLiveData.observe(viewLifecycleOwner) {
            if (isAdded) {
                val call = if (viewModel.session.config?.isMultiCurrency == 1)
                    meldalinApi.userWalletMultiCurrencyAsync(App.instance.currencyFleetId.toString())
                else
                    meldalinApi.userWalletAsync()

                // Each emission subscribes `walletDataObserver` to the LiveData returned for this
                // call, so a connection change triggers a fresh balance load.
                viewModel.getUserWallet(call).observe(viewLifecycleOwner, walletDataObserver)
            }
        }

        // The first lambda builds the Google Pay launcher. The second lambda passed here is empty.
        meldalinApp.getPaymentMethodInit({
            // Configure the Google Pay
            val googlePayEnvironment = if ("fleetapp" == "baseapp") {
                GooglePayEnvironment.Test
            } else {
                GooglePayEnvironment.Production
            }
            // Configures the launcher with GB as the merchant country. Readiness and payment
            // results go to the two callback objects, which are given this fragment.
            val googlePayConfig = GooglePayLauncher.Config(
                environment = googlePayEnvironment,
                merchantCountryCode = "GB",
                merchantName = "fleetapp"
            )
            googlePayLauncher = GooglePayLauncher(this@WalletFragment,
                googlePayConfig, WalletFragmentReadyCallback(this@WalletFragment), WalletFragmentResultCallback(this@WalletFragment)
            )
        }) {
        }

        meldalinApp.connectionLiveData.observe(viewLifecycleOwner) {
            if (isAdded) {
                val call = if (viewModel.session.config?.isMultiCurrency == 1)
                    meldalinApi.userWalletMultiCurrencyAsync(App.instance.currencyFleetId.toString())
                else
                    meldalinApi.userWalletAsync()

                viewModel.getUserWallet(call).observe(viewLifecycleOwner, walletDataObserver)
            }
        }
    }

    /**
     * Shared by every wallet load, both the connection-driven ones and the reload after CVV. A 200
     * reply stores the wallet here and in the session, shows its balance and enables adding. A
     * non-200 reply, or a failure that carries an exception, goes to `handleError`. A failure with
     * a null exception changes nothing.
     */
    private val walletDataObserver = Observer<Result<BaseResponse<WalletData>>> { result: Result<BaseResponse<WalletData>> ->
        when (result) {
            is Result.Success -> {
                if (result.data.code == 200) {
                    walletData = result.data.data
                    binding.btnAddMoney.enable()
                    viewModel.session.walletData = result.data.data
                    binding.txtWalletBalance.text = result.data.data.walletDetails.balance
                } else {
                    handleError(result.data.message)
                }
            }
            is Result.Failure -> {
                result.exception?.let { exception ->
                    handleError(exception.message.orEmpty())
                }
            }
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires. After the CVV screen returns OK, the balance is
     * reloaded using the same endpoint choice as onViewCreated. Other results, or a detached
     * fragment, do nothing.
     */
    private val cvvAuthorizationActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (isAdded) {
            if (it.resultCode == Activity.RESULT_OK) {
                val call = if (viewModel.session.config?.isMultiCurrency == 1)
                    meldalinApi.userWalletMultiCurrencyAsync(App.instance.currencyFleetId.toString())
                else
                    meldalinApi.userWalletAsync()

                viewModel.getUserWallet(call).observe(viewLifecycleOwner, walletDataObserver)
            }
        }
    }

    /**
     * Posts the top-up body built by `onAddMoneyHandle` or by the tokenize result. For
     * multi-currency configs, `fleetId` is added to the caller's own object before the call, so
     * that object carries it afterwards.
     */
    private fun userAddMoney(jsonObject: JsonObject) {
        // The payment token is left out of the log
        Log.d("my_tag", "userAddMoney jsonObject:: ${Gson().toJson(jsonObject.deepCopy().apply { remove("paymentToken") })}")
        val call = if (viewModel.session.config?.isMultiCurrency == 1) {
            jsonObject.addProperty("fleetId", App.instance.currencyFleetId.toString())
            meldalinApi.userAddMoneyMultiCurrencyAsync(jsonObject)
        } else
            meldalinApi.userAddMoneyAsync(jsonObject)

        // On a 200 reply, control moves to `onAddMoneySuccess`, which may start a confirmation
        // step. On any other reply, or a failure with an exception, the add button is re-enabled
        // for a retry and the message is logged to Bugfender and shown.
        viewModel.onAddMoney(call).observe(viewLifecycleOwner) {
            when (it) {
                is Result.Success -> {
                    if (it.data.code == 200) {
                        onAddMoneySuccess(it.data)
                    } else {
                        Bugfender.d("", "add money fail -- ${it.data.message}")
                        binding.btnAddMoney.enable()
                        handleError(it.data.message)
                    }
                }
                is Result.Failure -> {
                    it.exception?.let { exception ->
                        Bugfender.d("", "add money fail -- ${exception.message}")
                        binding.btnAddMoney.enable()
                        handleError(exception.message.orEmpty())
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless `isValid` accepts the amount; that check also rewrites the field to its
     * cleaned text. Each branch then reads the field again and parses it. Most branches disable
     * the add button before starting a request, and the result handlers enable it again.
     */
    private fun onAddMoneyHandle() {
        if (isValid()) {
            when (type) {
                "Stripe" -> {
                    val amount = binding.etAmount.text.toString().trim().toFloat()
                    // Without config, the Stripe branch returns before disabling the button, so
                    // the user can tap again.
                    if (viewModel.session.config == null) return
                    // A passed payment method takes priority over a selected bank. With neither,
                    // no request is sent.
                    if (paymentMethod != null) {
                        if (paymentMethod?.id == "GooglePay") {
                            // Only the amount and `isGooglePay` go to the server here. The Google
                            // Pay sheet appears later, when the reply's intent still needs a
                            // payment method.
                            if (isGooglePayAvailable) {
                                binding.btnAddMoney.disable()
                                val jsonObject = JsonObject().apply {
                                    addProperty("amount", amount)
                                    addProperty("isGooglePay", true)
                                }
                                userAddMoney(jsonObject)
                            } else {
                                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
                            }
                        } else {
                            binding.btnAddMoney.disable()
                            val jsonObject = JsonObject().apply {
                                addProperty("amount", amount)
                                addProperty("paymentMethodId", paymentMethod?.id)
                            }
                            userAddMoney(jsonObject)
                        }
                    } else if (selectedBank != null) {
                        binding.btnAddMoney.disable()
                        val jsonObject = JsonObject().apply {
                            addProperty("amount", amount)
                            addProperty("isIdealPaymentMethodType", true)
                        }
                        userAddMoney(jsonObject)
                    }
                }
                "ThirdParty" -> {
                    val config = viewModel.session.config ?: return
                    // A null or empty redirect URL ends this branch without any message.
                    val thirdPartyPaymentRedirectUrl = config.thirdPartyPaymentRedirectUrl ?: return
                    if (thirdPartyPaymentRedirectUrl.isNotEmpty()) {
                        val amount = binding.etAmount.text.toString().trim().toFloat()
                        // The query is appended straight to the configured URL, so that URL must
                        // already end in "?" or "&". Quotes are removed from the session token,
                        // and the amount is sent in minor units: 12.5 becomes (12.5 * 100).toInt()
                        // = 1250.
                        val url = "${thirdPartyPaymentRedirectUrl}userInfo=${viewModel.session.token.replace("\"", "")}&amount=${(amount * 100).toInt()}"

                        val bundle = Bundle().apply {
                            putString("title", getString(R.string.payment_title))
                            putString("url", url)
                        }
                        // This branch sends no top-up request itself. The only success handling
                        // this class has for it is the flag check in onResume.
                        findNavController().navigateSafe(R.id.action_walletActivity_to_webFragment, bundle)
                    }
                }
                "Checkout" -> {
                    // Checkout parses the amount as Double rather than Float, and neither of its
                    // sub-branches disables the add button.
                    val amount = binding.etAmount.text.toString().trim().toDouble()
                    val bundle = Bundle().apply {
                        putDouble("amount", amount)
                        putBoolean("isCheckoutPayment", true)
                        putString("checkoutSourceId", paymentMethod?.id)
                        putString("last4Digit", paymentMethod?.last4)
                    }
                    val config = viewModel.session.config
                    if (config != null) {
                        // When the config requires CVV, the bundle built above goes to the CVV
                        // screen, and its result returns through
                        // `cvvAuthorizationActivityResultLauncher`. Otherwise the source id and
                        // amount are posted directly.
                        if (config.isCheckoutCvvRequired == 1) {
                            val intent = Intent(requireContext(), CVVAuthorizationActivity::class.java).putExtras(bundle)
                            cvvAuthorizationActivityResultLauncher.launch(intent)
                        } else {
                            val jsonObject = JsonObject().apply {
                                addProperty("isCheckoutPayment", true)
                                addProperty("amount", amount)
                                addProperty("checkoutSourceId", paymentMethod?.id)
                            }
                            userAddMoney(jsonObject)
                        }
                    }
                }
                "BanContact" -> {
                    // Bancontact sends only its flag and the amount. Confirming the returned
                    // intent happens in `onAddMoneySuccess` through `confirmBanContactPayment`.
                    val amount = binding.etAmount.text.toString().trim().toFloat()
                    binding.btnAddMoney.disable()
                    val jsonObject = JsonObject().apply {
                        addProperty("isBancontactPayment", true)
                        addProperty("amount", amount)
                    }
                    userAddMoney(jsonObject)
                }
                else -> {
                    // Default branch: tokenizes the amount in RUB with the kassa Checkout SDK,
                    // using the shop id and client key from the config (empty strings when null)
                    // and with saving the method turned off. The button is disabled before the
                    // config check runs.
                    binding.btnAddMoney.disable()
                    val config = viewModel.session.config
                    if (config != null) {
                        val amount = Amount(
                            value = binding.etAmount.text.toString().trim().toBigDecimal(),
                            currency = Currency.getInstance("RUB")
                        )
                        val paymentParameters = PaymentParameters(
                            amount = amount,
                            title = getString(R.string.topup),
                            subtitle = getString(R.string.please_proceed_with_top_up),
                            clientApplicationKey = config.yandexSecretKey ?: "",
                            shopId = config.yandexShopId ?: "",
                            savePaymentMethod = SavePaymentMethod.OFF,
                            paymentMethodTypes = Constant.PAYMENTMETHODTYPES
                        )
                        // With no activity attached, no tokenize intent is launched.
                        lifecycleActivity?.let {
                            val intent = Checkout.createTokenizeIntent(it, paymentParameters)
                            yandexPaymentConfirmationActivityResult.launch(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns from AddCheckoutPaymentActivity, which is started for a Checkout redirect link. The
     * button is re-enabled for any result. OK shows the success dialog; dismissing it marks the
     * wallet as changed and leaves the screen.
     */
    private val checkoutPaymentActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        binding.btnAddMoney.enable()
        if (it.resultCode == Activity.RESULT_OK) {
            onShowDialog(getString(R.string.app_name), getString(R.string.yandex_success_msg), getString(R.string.dialog_ok)) {
                RideCacheData.instance.walletDataAdded = true
                findNavController().popBackStackSafe()
            }
        } else {
            onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
        }
    }

    /**
     * Returns from the tokenize screen. On OK, the first component of the tokenization result is
     * sent as `paymentToken`, flagged `isYandex`, with the amount read again from the field.
     * Result codes other than OK and CANCELED are ignored.
     */
    private val yandexPaymentConfirmationActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode) {
            Activity.RESULT_OK -> {
                val (token) = Checkout.createTokenizationResult(it.data!!)
                val amount = binding.etAmount.text.toString().trim().toDouble()
                binding.btnAddMoney.disable()
                val jsonObject = JsonObject().apply {
                    addProperty("paymentToken", token)
                    addProperty("isYandex", true)
                    addProperty("amount", amount)
                    addProperty("isIdealPayment", false)
                }
                userAddMoney(jsonObject)
            }
            Activity.RESULT_CANCELED -> {
                binding.btnAddMoney.enable()
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
            }
        }
    }

    /**
     * Returns from the 3-D Secure screen started in `onAddMoneySuccess` for a pending payment. OK
     * is shown as success; cancel and error re-enable the button and show the payment-issue
     * dialog.
     */
    private val yandexPayment3DConfirmationActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode) {
            Activity.RESULT_OK -> {
                onSuccessfullyDialog(getString(R.string.yandex_success_msg))
            }
            Activity.RESULT_CANCELED -> {
                binding.btnAddMoney.enable()
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
            }
            // 3-D Secure confirmation error
            Activity.RESULT_FIRST_USER -> {
                binding.btnAddMoney.enable()
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
            }
        }
    }

    /**
     * Stores the reported Google Pay readiness. `onAddMoneyHandle` checks this value before
     * sending a Google Pay top-up.
     */
    fun onGooglePayReady(isReady: Boolean) {
        Log.d("my_tag", "isReady :: $isReady")
        this.isGooglePayAvailable = isReady
    }

    /**
     * Handles the outcome of `presentForPaymentIntent` called in `onAddMoneySuccess`. Completion
     * ends in the success dialog; cancel or failure re-enable the button and show the same
     * payment-issue dialog.
     */
    fun onGooglePayResult(result: GooglePayLauncher.Result) {
        Log.d("my_tag", "onGooglePayResult : $result")
        when (result) {
            is GooglePayLauncher.Result.Completed -> {
                onSuccessfullyDialog(getString(R.string.yandex_success_msg))
            }
            GooglePayLauncher.Result.Canceled -> {
                // User canceled the operation
                binding.btnAddMoney.enable()
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
            }
            is GooglePayLauncher.Result.Failed -> {
                // Operation failed; inspect `result.error` for the exception
                binding.btnAddMoney.enable()
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) { }
            }
        }
    }

    /**
     * Decides what follows a 200 top-up reply, reading its `data` object. Without
     * `payment_intent_response`, the top-up counts as finished. With it, `type` and the intent
     * `status` choose the next step. Any exception while reading the JSON, such as a missing field
     * or a wrong type, reaches the catch and also shows the success dialog with the server
     * message.
     */
    private fun onAddMoneySuccess(data: BaseResponse<JsonElement>) {
        try {
            var confirmation = ""
            // `confirmation` is kept only when it is a plain value. In the kassa flow it is an
            // object, which is read again in the pending branch, so here it stays empty.
            if (data.data.asJsonObject.has("confirmation") && !data.data.asJsonObject.get("confirmation").isJsonObject) {
                confirmation = data.data.asJsonObject.get("confirmation").asString
            }
            if (data.data.asJsonObject.has("payment_intent_response")) {
                val paymentIntentResponse = data.data.asJsonObject.getAsJsonObject("payment_intent_response")
                val clientSecret = paymentIntentResponse.get("client_secret").asString
                // This local string shadows the fragment's `paymentMethod` property. The
                // `requires_confirmation` branch uses this value from the reply, while the Google
                // Pay check uses `this.paymentMethod` explicitly.
                val paymentMethod = paymentIntentResponse.get("payment_method").asString
                val status = paymentIntentResponse.get("status").asString
                // A missing redirect link becomes empty, which rules out the Checkout redirect
                // case below.
                val checkoutRedirectLink = if (paymentIntentResponse.has("checkout_redirect_link")) paymentIntentResponse.get("checkout_redirect_link").asString else ""

                if (type == "Stripe") {
                    when (status) {
                        "requires_payment_method", "requires_source" -> {
                            if (this.paymentMethod?.id == "GooglePay") {
                                googlePayLauncher.presentForPaymentIntent(clientSecret)
                            } else {
                                viewModel.session.auth?.let { auth ->
                                    stripeHelper.confirmIdealPayment(
                                        viewModel.session.config?.stripePublishableKey,
                                        clientSecret,
                                        auth,
                                        selectedBank?.displayName!!,
                                        object : StripeHelper.OnListener {
                                            override fun onSuccess() {
                                                onSuccessfullyDialog(data.message)
                                            }

                                            override fun onFailure(message: String) {
                                                binding.btnAddMoney.enable()
                                                onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) { }
                                            }

                                            override fun onIdealPaymentSuccess(token: String) {

                                            }
                                        })
                                }
                            }
                        }
                        "requires_confirmation" -> {
                            // `confirmPayment` receives the `payment_method` id taken from the
                            // reply, together with the status and client secret.
                            paymentMethod?.let {
                                stripeHelper.confirmPayment(
                                    viewModel.session.config?.stripePublishableKey,
                                    status,
                                    it,
                                    clientSecret,
                                    object : StripeHelper.OnListener {
                                        override fun onSuccess() {
                                            onSuccessfullyDialog(data.message)
                                        }

                                        override fun onFailure(message: String) {
                                            binding.btnAddMoney.enable()
                                            onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) { }
                                        }

                                        override fun onIdealPaymentSuccess(token: String) {

                                        }
                                    })
                            }
                        }
                        else -> {
                            // Any other status is taken as a completed top-up.
                            onSuccessfullyDialog(data.message)
                        }
                    }
                } else if (type == "BanContact") {
                    // Bancontact mirrors the Stripe case: an intent still needing a method is
                    // confirmed with the session auth, and every other status counts as success.
                    when (status) {
                        "requires_payment_method", "requires_source" -> {
                            viewModel.session.auth?.let { auth ->
                                stripeHelper.confirmBanContactPayment(
                                    viewModel.session.config?.stripePublishableKey,
                                    clientSecret,
                                    auth,
                                    object : StripeHelper.OnListener {
                                        override fun onSuccess() {
                                            onSuccessfullyDialog(data.message)
                                        }

                                        override fun onFailure(message: String) {
                                            binding.btnAddMoney.enable()
                                            onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) { }
                                        }

                                        override fun onIdealPaymentSuccess(token: String) {

                                        }
                                    })
                            }
                        }
                        else -> {
                            onSuccessfullyDialog(data.message)
                        }
                    }
                } else if (type == "Checkout") {
                    // A `requires_confirmation` value with a redirect link opens the redirect
                    // screen, and an `Authorized` status counts as success. Any other combination
                    // shows nothing.
                    when {
                        confirmation == "requires_confirmation" && checkoutRedirectLink.isNotEmpty() -> {
                            val intent = Intent(lifecycleActivity, AddCheckoutPaymentActivity::class.java)
                            intent.putExtra("checkoutRedirectLink", checkoutRedirectLink)
                            checkoutPaymentActivityResultLauncher.launch(intent)
                        }
                        paymentIntentResponse.has("status") && paymentIntentResponse.get("status").asString == "Authorized" -> {
                            onSuccessfullyDialog(data.message)
                        }
                    }
                } else {
                    // Default (kassa) flow: a `pending` reply that carries a confirmation object
                    // starts 3-D Secure at its `confirmation_url`, and any other status counts as
                    // success. A pending reply without `confirmation` does nothing.
                    when (status) {
                        "pending" -> {
                            if (data.data.asJsonObject.has("confirmation")) {
                                val confirmation = data.data.asJsonObject.getAsJsonObject("confirmation")
                                val confirmationUrl = confirmation.get("confirmation_url").asString
                                //Start confirmation
                                confirmationUrl?.let { url ->
                                    lifecycleActivity?.let {
                                        val intent = Checkout.create3dsIntent(it, url)
                                        yandexPayment3DConfirmationActivityResult.launch(intent)
                                    }
                                }
                            }
                        }
                        else -> {
                            onSuccessfullyDialog(data.message)
                        }
                    }
                }
            } else {
                onSuccessfullyDialog(data.message)
            }
        } catch (e: Exception) {
            onSuccessfullyDialog(data.message)
        }
    }

    /**
     * Final step of every successful path. The `isAdded` check skips the dialog when an async
     * callback arrives after the fragment has left its activity. Dismissing the dialog sets
     * `walletDataAdded` and pops this screen.
     */
    private fun onSuccessfullyDialog(message: String?) {
        if (isAdded) {
            Bugfender.d("", "add money success")
            binding.btnAddMoney.enable()
            onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) {
                RideCacheData.instance.walletDataAdded = true
                findNavController().popBackStackSafe()
            }
        }
    }

    /**
     * Cleans the field before checking. Commas, minus signs and spaces are removed and the text is
     * written back, so " 1,000 " becomes "1000" and "-5" becomes "5". An empty or zero amount gets
     * the not-zero error. Otherwise the value is compared with the raw limits of the last loaded
     * wallet, and the error text shows the formatted min or max amount.
     */
    private fun isValid(): Boolean {

        binding.etAmount.setText(
            binding.etAmount.text.toString().trim()
                .replace(",", "")
                .replace("-", "")
                .replace(" ", "")
        )
        var isDataValid = true
        if (binding.etAmount.text.toString().isEmpty()) {
            binding.tILAmount.error = getString(R.string.amount_can_not_be_0)
            binding.tILAmount.isErrorEnabled = true
            isDataValid = false
        } else {
            // Each bound stays null when the wallet or its raw value is missing, and that bound's
            // check is then skipped. Example: with a raw minimum of 5.0, input "3" fails and "5"
            // passes.
            var minAmount: Double? = null
            var maxAmount: Double? = null
            walletData?.walletDetails?.rawMinTopupAmount?.let {
                minAmount = it
            }
            walletData?.walletDetails?.rawMaxTopupAmount?.let {
                maxAmount = it
            }
            if (binding.etAmount.text.toString().toDouble() > 0.0) {
                if (minAmount != null && binding.etAmount.text.toString().trim().toDouble() < minAmount!!) {
                    binding.tILAmount.error = "Your amount is less than the minimum top-up of ${walletData?.walletDetails?.minTopupAmount}"
                    binding.tILAmount.isErrorEnabled = true
                    isDataValid = false
                } else if (maxAmount != null && binding.etAmount.text.toString().trim().toDouble() > maxAmount!!) {
                    binding.tILAmount.error = "Your amount is more than the maximum top-up of ${walletData?.walletDetails?.maxTopupAmount}"
                    binding.tILAmount.isErrorEnabled = true
                    isDataValid = false
                } else {
                    // Clearing the error here lets an amount that was rejected earlier show as
                    // valid once corrected.
                    binding.tILAmount.error = null
                    binding.tILAmount.isErrorEnabled = false
                }

            } else {
                binding.tILAmount.error = getString(R.string.amount_can_not_be_0)
                binding.tILAmount.isErrorEnabled = true
                isDataValid = false
            }
        }
        return isDataValid
    }


    /**
     * The iDEAL request code with OK goes to the iDEAL handler. Any other result that carries
     * data goes to the generic Stripe handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == StripeHelper.IDEAL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            stripeHelper.handleStripeIdealPaymentData(data)
        } else if (data != null) {
            stripeHelper.handleResultData(requestCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the dialog opens, so a later resume does not show the dialog
        // again.
        if (isThirdPartyPaymentSuccess.isNotEmpty() && isThirdPartyPaymentSuccess == "ThirdPartyPaymentSuccess") {
            isThirdPartyPaymentSuccess = ""
            onShowDialog(getString(R.string.app_name), getString(R.string.yandex_success_msg), getString(R.string.dialog_ok)) {
                RideCacheData.instance.walletDataAdded = true
                findNavController().popBackStackSafe()
            }
        }
    }
}
