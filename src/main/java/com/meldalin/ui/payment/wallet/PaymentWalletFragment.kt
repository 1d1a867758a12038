/*
 * Runs the wallet screen. It shows the balance, the deposit state, the newest transactions and the
 * saved cards, and it starts deposit or top-up payments through Stripe, Google Pay, the YooMoney
 * Checkout SDK, the "Checkout" payment type or a web page. The configured paymentType decides
 * which controls are shown and how a server deposit response is finished. A deposit goes from a
 * PreAuthDialog listener into userAddDepositMoney or onPayDepositViaIdealPayment. A 200 reply then
 * goes to onDepositPaidSuccess, which reads the returned payment intent. From there it either
 * confirms through StripeHelper or the Google Pay launcher, or opens a redirect or 3DS screen
 * through one of the registered result launchers. The top-up button's text is the state that tells
 * onAddMoneyHandle whether the deposit is still due.
 */
package com.meldalin.ui.payment.wallet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.bugfender.sdk.Bugfender
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.BR
import com.meldalin.BuildConfig
import com.meldalin.R
import com.meldalin.adapter.PaymentCardAdapter
import com.meldalin.adapter.TransationsAdapter
import com.meldalin.adapter.WalletAdapter
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentPaymentWalletBinding
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.api.response.Transactions
import com.meldalin.sdk.api.response.TransactionsData
import com.meldalin.sdk.api.response.UserWalletDetails
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.popBackStackSafe
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.view.applyClickShrink
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.utils.Constant
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.StripeHelper
import com.meldalin.utils.ViewModelProviderFactory
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.Deferred
import org.koin.android.ext.android.inject
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod

/**
 * Implements PaymentWalletNavigator through onBackHandle and onAddMoneyHandle. In onCreate the
 * view model receives this fragment as its navigator.
 */
class PaymentWalletFragment : BaseFragment<FragmentPaymentWalletBinding, PaymentWalletViewModel>(),
    PaymentWalletNavigator {

    /**
     * Injected by Koin. It is read the first time viewModel is touched, which is in onCreate.
     */
    private val factory: ViewModelProviderFactory by inject()
    /**
     * ViewModelProvider(this, ...) scopes the view model to this fragment, so it lives as long as
     * the fragment and survives configuration changes with it.
     */
    override val viewModel: PaymentWalletViewModel by lazy {
        ViewModelProvider(this, factory)[PaymentWalletViewModel::class.java]
    }
    override val bindingVariable: Int by lazy { BR.viewModel }
    override val layoutId: Int by lazy { R.layout.fragment_payment_wallet }
    override val isStatusBar: Boolean by lazy { false }
    /**
     * Built lazily with requireActivity(), so it must not be touched before the fragment is
     * attached. Its first use is in onDepositPaidSuccess or onActivityResult.
     */
    private val stripeHelper by lazy { StripeHelper(requireActivity()) }
    /**
     * Both list adapters are lazy because they need requireContext(). They share viewModel.session
     * with the card adapter below.
     */
    private val walletAdapter by lazy { WalletAdapter(requireContext(), viewModel.session) }
    private val transactionsAdapter by lazy { TransationsAdapter(requireContext(), viewModel.session) }
    private lateinit var binding: FragmentPaymentWalletBinding
    /**
     * Passed as the offset of every transaction request. At its initial 0 the request asks for the
     * newest page.
     */
    var totalItemCount = 0
    /**
     * Assigned only inside the success callback of getPaymentMethodInit. The Google Pay branch of
     * onDepositPaidSuccess calls presentForPaymentIntent on it, so that callback must have run
     * first.
     */
    private lateinit var googlePayLauncher: GooglePayLauncher
    /**
     * Written only by onGooglePayReady. While it is false, choosing GooglePay in the deposit
     * dialog shows the payment-issue dialog and sends no request.
     */
    private var isGooglePayAvailable = false
    /**
     * One of "Stripe", "Yendex", "ThirdParty" or "Checkout", set in onViewCreated from
     * config.paymentType. It stays "Stripe" when config is null. The add-card click and
     * onDepositPaidSuccess branch on it.
     */
    private var paymentType: String = "Stripe"
    private val paymentCardAdapter by lazy { PaymentCardAdapter(requireContext(), viewModel.session) }
    private var paymentMethodsList: List<PaymentMethod>? = null
    /**
     * Set to true only by the GooglePay deposit branch. It is reset on a server error, on a
     * request failure and on every Google Pay result. It is compared with == true, so null behaves
     * like false.
     */
    private var googlePayPaymentMethod: Boolean? = false
    /**
     * Replaced each time onAddMoneyHandle opens a dialog. It is kept so onActivityResult can
     * forward results to the dialog that is currently open.
     */
    private var preAuthDialog: PreAuthDialog? = null
    private val meldalinApp: MeldalinApp by inject()
    private val meldalinApi: MeldalinApi by inject()

    /**
     * All result launchers are property initializers, so they are registered while the fragment is
     * constructed; the Activity Result API requires registration before the fragment is created.
     * This one only logs on RESULT_OK and reloads nothing.
     */
    private val checkoutPaymentActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                Log.d("mytag", "Add Card SuccessFully")
            }
        }

    /**
     * Reloads the wallet and transactions after the CVV screen returns RESULT_OK. Any other result
     * code is ignored without a dialog.
     */
    private val cvvAuthorizationActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (isAdded && result.resultCode == Activity.RESULT_OK) {
                getUserWallet()
                getTransactionsListWithOffset(totalItemCount.toString())
            }
        }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so navigator callbacks can reach this fragment from its
        // first lifecycle step.
        viewModel.setNavigator(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The lateinit binding is assigned only here. Every later method that touches binding
        // depends on onViewCreated having run.
        binding = getViewDataBinding()
        binding.imageView2.applyClickShrink()
        binding.btnTopUp.applyClickShrink()
        // Paints the button from the cached session walletData so the screen does not wait for the
        // network; onWalletSuccess repaints it after getUserWallet answers. When walletData is
        // null, the button keeps the text the layout gives it until that reply.
        viewModel.session.walletData?.let { walletData ->
            if (walletData.walletDetails.isDepositPaid) {
                binding.btnTopUp.text = getString(R.string.topup)
                binding.txtMessage.text = getString(R.string.wallet_top_up_your_account)
                binding.btnTopUp.setTextColor(viewModel.getColor(viewModel.wallet.topupButton.textColor))
                binding.btnTopUp.background = viewModel.getBackgroundDrawable(
                    firstColor = viewModel.getColor(viewModel.wallet.topupButton.firstGradientColor),
                    secondColor = viewModel.getColor(viewModel.wallet.topupButton.secondGradientColor)
                )
            } else {
                binding.btnTopUp.text = getString(R.string.profile_pay)
                // The unpaid message formats walletData.walletDetails.organizationDeposit into the
                // string resource.
                binding.txtMessage.text = getString(
                    R.string.wallet_You_havent_paid_deposit,
                    walletData.walletDetails.organizationDeposit
                )
                binding.btnTopUp.setTextColor(viewModel.getColor(viewModel.wallet.depositButton.textColor))
                binding.btnTopUp.background =
                    viewModel.getBackgroundDrawable(
                        firstColor = viewModel.getColor(viewModel.wallet.depositButton.firstGradientColor),
                        secondColor = viewModel.getColor(viewModel.wallet.depositButton.secondGradientColor))
            }
        }
        binding.txtShowAll.applyClickShrink()
        binding.txtShowAll.setOnClickListener {
            findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_transactionsFragment)
        }

        // When lifecycleActivity is null, none of the config layout, adapters, click listeners or
        // the connection observer below are set up.
        lifecycleActivity?.let { activity ->
            viewModel.session.config?.let {
                // 2: Yandex, 3: third-party web payment, 4: Checkout, anything else: Stripe
                if (it.paymentType == 2) {
                    binding.paymentMethodLayout.gone()
                    binding.txtPaymentMethodHeader.gone()
                    paymentType = "Yendex"
                } else if (it.paymentType == 3) {
                    binding.paymentMethodLayout.gone()
                    binding.txtPaymentMethodHeader.gone()
                    paymentType = "ThirdParty"
                } else if (it.paymentType == 4) {
                    paymentType = "Checkout"
                } else {
                    paymentType = "Stripe"
                }
                // Converts dp to pixels for the header margins. At a density of 3.0, 16dp becomes
                // 48 px and 0dp stays 0, giving a left margin of 48 and zero top, right and
                // bottom.
                val size0dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0F, activity.resources.displayMetrics)
                val size16dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, activity.resources.displayMetrics)
                val cons = binding.txtPaymentMethodHeader.layoutParams as ConstraintLayout.LayoutParams
                cons.setMargins(size16dp.toInt(), size0dp.toInt(), 0, 0)
                binding.txtPaymentMethodHeader.layoutParams = cons
                // For any non-null config these four views are hidden whatever the paymentType.
                // getUserWallet shows the add-wallet controls again when the wallet call fails.
                binding.tabs.gone()
                binding.walletListRV.gone()
                binding.txtAddWallet.gone()
                binding.btnAddWallet.gone()
            }

            // A tapped wallet row passes its UserWalletDetails to the currency code screen as a
            // Safe Args argument.
            walletAdapter.setOnItemClickListener(object : WalletAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, userWalletDetails: UserWalletDetails) {
                    findNavController().navigateSafe(PaymentWalletFragmentDirections.actionPaymentWalletFragmentToCurrencyCodeFragment(userWalletDetails))
                }
            })

            binding.walletListRV.apply {
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                adapter = walletAdapter
            }

            binding.transactionsListRV.apply {
                layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                adapter = transactionsAdapter
            }

            // Only the "Stripe" and "Checkout" types react to this click; for "Yendex" and
            // "ThirdParty" it does nothing.
            binding.btnAddCreditCard.setOnClickListener {
                if (paymentType == "Stripe") {
                    val paymentMethod =
                        if (viewModel.session.paymentMethod?.id.isNullOrEmpty() || viewModel.session.paymentMethod?.id == "Wallet123") {
                            PaymentMethod(viewModel.session.walletData?.walletDetails?.paymentMethodId ?: "")
                        } else {
                            viewModel.session.paymentMethod
                        }
                    meldalinApp.presentPaymentMethodSelection(requireActivity(), paymentId = paymentMethod?.id ?: "")
                } else if (paymentType == "Checkout") {
                    val intent = Intent(lifecycleActivity, AddCheckoutPaymentActivity::class.java)
                    checkoutPaymentActivityResultLauncher.launch(intent)
                }
            }

            // LiveData hands a new observer its latest value, so if connectionLiveData already
            // holds true, the first wallet and transaction load runs as soon as this is
            // registered. After that it reloads on each later true. The observer goes with the
            // view, and a re-created view registers it again.
            meldalinApp.connectionLiveData.observe(viewLifecycleOwner, Observer {
                if (isAdded && it == true) {
                    getUserWallet()
                    getTransactionsListWithOffset(totalItemCount.toString())
                }
            })
        }

        // The second lambda, the failure path, is empty. In that case googlePayLauncher is never
        // assigned.
        meldalinApp.getPaymentMethodInit({
            googlePayLauncher =
                GooglePayLauncher(
                    fragment = this,
                    config = GooglePayLauncher.Config(
                        environment = if (BuildConfig.clientId == "meldalin") {
                            GooglePayEnvironment.Test
                        } else {
                            GooglePayEnvironment.Production
                        },
                        merchantCountryCode = "GB",
                        merchantName = BuildConfig.clientId,
                    ),
                    readyCallback = PaymentWalletGooglePayReadyCallback(this),
                    resultCallback = PaymentWalletGooglePayResultCallback(this)
                )
        }, {})
    }

    /**
     * Stores readiness only. Nothing is launched here.
     */
    fun onGooglePayReady(isReady: Boolean) {
        Log.d("my_tag", "isReady :: $isReady")
        isGooglePayAvailable = isReady
    }

    /**
     * Each outcome clears googlePayPaymentMethod, so a later non-Google-Pay deposit is not sent to
     * the launcher. Completed reloads and shows the success dialog. Canceled and Failed re-enable
     * btnTopUp and show the payment-issue dialog.
     */
    fun onGooglePayResult(result: GooglePayLauncher.Result) {
        Log.d("my_tag", "onGooglePayResult : " + result)
        if (result is GooglePayLauncher.Result.Completed) {
            getTransactionsListWithOffset(totalItemCount.toString())
            getUserWallet()
            onShowDialog(getString(R.string.app_name), getString(R.string.yandex_success_msg), getString(R.string.dialog_ok)) {}
            googlePayPaymentMethod = false
        } else if (result == GooglePayLauncher.Result.Canceled) {
            binding.btnTopUp.enable()
            googlePayPaymentMethod = false
            onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {}
        } else if (result is GooglePayLauncher.Result.Failed) {
            binding.btnTopUp.enable()
            googlePayPaymentMethod = false
            onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {}
        }
    }

    /**
     * Requests one page of transactions newest-first by id, five at a time. The isAdded guard
     * stops calls that arrive after the fragment has been detached. Success with code 200 replaces
     * the adapter contents. Any other code, or a Failure carrying an exception, is passed to
     * handleError with the server text or the exception message, or "" if that is null.
     */
    private fun getTransactionsListWithOffset(offset: String) {
        if (isAdded) {
            val request = HashMap<String, String>()
            request["limit"] = "5"
            request["offset"] = offset
            request["orderDir"] = "desc"
            request["orderField"] = "id"
            viewModel.getTransactionsList(meldalinApi.userTransactionsListAsync(request)).observe(viewLifecycleOwner) {
                when (it) {
                    is Result.Success -> {
                        val data = it.data as BaseResponse<TransactionsData>
                        when (data.code) {
                            200 -> {
                                val transactionsData = data.data
                                // Clearing first makes each reply replace the list instead of
                                // appending to it, so repeated reloads after payments never show
                                // duplicates.
                                transactionsAdapter.clearTransactionsList()
                                transactionsAdapter.setTransactionsList(transactionsData.transactions as ArrayList<Transactions>)
                            }

                            else -> {
                                handleError(data.message)
                                Bugfender.d("", "fail to get transactions")
                            }
                        }
                    }

                    is Result.Failure -> {
                        it.exception?.let { exception -> handleError(exception.message.orEmpty()) }
                        Bugfender.d("", "fail to get transactions")
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onWalletSuccess(walletData: WalletData) {
        binding.txtWalletBalance.text = walletData.walletDetails.balance
        // The deposit row shows only when the deposit is paid and its raw amount is positive.
        // Example: paid with rawOrganizationDeposit 25.0 shows the row; paid with 0.0 hides it;
        // unpaid hides it whatever the amount.
        if (walletData.walletDetails.isDepositPaid && walletData.walletDetails.rawOrganizationDeposit > 0.00) {
            binding.txtDeposit.text = walletData.walletDetails.deposit
            binding.depositPaidLayout.visible()
        } else {
            binding.depositPaidLayout.gone()
        }
        // Same styling as in onViewCreated, but driven by the server reply instead of the cached
        // session.
        if (walletData.walletDetails.isDepositPaid) {
            binding.btnTopUp.text = getString(R.string.topup)
            binding.txtMessage.text = getString(R.string.wallet_top_up_your_account)
            binding.btnTopUp.setTextColor(viewModel.getColor(viewModel.wallet.topupButton.textColor))
            binding.btnTopUp.background = viewModel.getBackgroundDrawable(
                firstColor = viewModel.getColor(viewModel.wallet.topupButton.firstGradientColor),
                secondColor = viewModel.getColor(viewModel.wallet.topupButton.secondGradientColor)
            )
        } else {
            binding.btnTopUp.text = getString(R.string.profile_pay)
            binding.txtMessage.text = getString(R.string.wallet_You_havent_paid_deposit, walletData.walletDetails.organizationDeposit)
            binding.btnTopUp.setTextColor(viewModel.getColor(viewModel.wallet.depositButton.textColor))
            binding.btnTopUp.background = viewModel.getBackgroundDrawable(
                firstColor = viewModel.getColor(viewModel.wallet.depositButton.firstGradientColor),
                secondColor = viewModel.getColor(viewModel.wallet.depositButton.secondGradientColor)
            )
        }
    }

    override fun onBackHandle() {
        findNavController().popBackStackSafe()
    }

    /**
     * The isAdded guard and a non-null config are both required. Type 3 goes to the third-party
     * wallet screen or a web page. Every other type opens a PreAuthDialog: type 1 for a top-up,
     * type 0 for a deposit. The choice between top-up and deposit is made by comparing the button
     * text with R.string.topup.
     */
    override fun onAddMoneyHandle() {
        if (isAdded) {
            viewModel.session.config?.let {
                if (it.paymentType == 3) {
                    // A paid deposit opens the wallet activity for a third-party top-up with no
                    // card and no bank.
                    if (binding.btnTopUp.text == getString(R.string.topup)) {
                        val bundle = Bundle()
                        bundle.putParcelable("paymentMethod", null)
                        bundle.putSerializable("selectedBank", null)
                        bundle.putSerializable("type", "ThirdParty")
                        findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_walletActivity, bundle)
                    } else {
                        // If thirdPartyPaymentRedirectUrl is null or empty, the deposit click does
                        // nothing at all.
                        if (!it.thirdPartyPaymentRedirectUrl.isNullOrEmpty()) {
                            val amount = viewModel.session.walletData?.walletDetails?.rawOrganizationDeposit ?: 0.0
                            // The session token has its quote characters removed, and the amount
                            // is sent in hundredths. For example, a deposit of 12.5 becomes
                            // amount=1250. Missing wallet data gives 0.0, which becomes 0.
                            val paymentUrl = "https://staging.wallet.example/payment?" + "userInfo=${viewModel.session.token.replace("\"", "")}&amount=${(amount.toFloat() * 100).toInt()}"
                            val bundle = Bundle()
                            bundle.putString("title", getString(R.string.payment_title))
                            bundle.putString("url", paymentUrl)
                            findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_webFragment, bundle)
                        }
                    }
                } else {
                    if (binding.btnTopUp.text == getString(R.string.topup)) {
                        lifecycleActivity?.let {
                            // A new dialog is built on every click. The field is overwritten, so
                            // activity results go only to the newest dialog.
                            preAuthDialog = PreAuthDialog.newInstance()
                            preAuthDialog?.meldalinApp = meldalinApp
                            preAuthDialog?.session = viewModel.session
                            preAuthDialog?.type = 1
                            preAuthDialog?.listener = object : PreAuthDialog.OnListener {
                                override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                                    // Re-runs this fragment's onResume body, which observes
                                    // meldalinApp.paymentMethod again to refresh the card list.
                                    this@PaymentWalletFragment.onResume()
                                }

                                override fun onPayPromo(paymentMethod: PaymentMethod?) {
                                    TODO("Not yet implemented")
                                }

                                // Routes by the chosen method's id. "BanContact123" and
                                // "IdealPayment123" use their own flows. Any other card opens the
                                // wallet activity, with type "Checkout" when customerId is
                                // "Checkout" and "Stripe" otherwise. A null method does nothing.
                                override fun onAddMoney(paymentMethod: PaymentMethod?) {
                                    paymentMethod?.let {
                                        if (it.id == "BanContact123") {
                                            onBanContact()
                                        } else if (it.id == "IdealPayment123") {
                                            onSelectBank()
                                        } else {
                                            val type = if (it.customerId == "Checkout"){
                                                "Checkout"
                                            }else{
                                                "Stripe"
                                            }
                                            val bundle = Bundle()
                                            bundle.putParcelable("paymentMethod", paymentMethod)
                                            bundle.putSerializable("selectedBank", null)
                                            bundle.putSerializable("type", type)
                                            findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_walletActivity, bundle)
                                        }
                                    }
                                }

                                // A new, empty MutableLiveData replaces the shared one before
                                // observing. Because a fresh LiveData holds no value, an earlier
                                // bank choice is not delivered at once; the observer fires only
                                // when the bank screen sets a new value. The observer is tied to
                                // the view lifecycle.
                                override fun onSelectBank() {
                                    App.instance.selectedBankName = MutableLiveData<BankName>()
                                    App.instance.selectedBankName?.observe(viewLifecycleOwner, Observer<BankName> {
                                        onPayViaIdealPayment(1, it)
                                    })
                                    findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_bankFragment)
                                }

                                // The type argument is ignored here. The top-up always opens the
                                // wallet activity with the selected bank and type "Stripe".
                                override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
                                    val bundle = Bundle()
                                    bundle.putParcelable("paymentMethod", null)
                                    bundle.putSerializable("selectedBank", selectedBank)
                                    bundle.putSerializable("type", "Stripe")
                                    findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_walletActivity, bundle)
                                }

                                // The top-up passes only the type "Yandex" to the wallet activity;
                                // no card or bank is put in the bundle.
                                override fun onPayViaYanDex() {
                                    val bundle = Bundle()
                                    bundle.putSerializable("type", "Yandex")
                                    findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_walletActivity, bundle)
                                }

                                override fun onBanContact() {
                                    val bundle = Bundle()
                                    bundle.putSerializable("type", "BanContact")
                                    findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_walletActivity, bundle)
                                }

                                override fun onDismiss() {

                                }
                            }
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // fragment's state was saved. Such a transaction is not kept if that
                            // saved state is later restored.
                            preAuthDialog?.let { dialog ->
                                childFragmentManager.beginTransaction().run {
                                    add(dialog, "PreAuthDialog")
                                    commitAllowingStateLoss()
                                }
                            }
                        }
                    } else {
                        // Deposit case. The dialog gets type 0, and its listener sends the deposit
                        // straight to the server instead of opening the wallet activity.
                        lifecycleActivity?.let { activity ->
                            preAuthDialog = PreAuthDialog.newInstance()
                            preAuthDialog?.meldalinApp = meldalinApp
                            preAuthDialog?.session = viewModel.session
                            preAuthDialog?.type = 0
                            preAuthDialog?.listener = object : PreAuthDialog.OnListener {
                                override fun onPayDeposit(paymentMethod: PaymentMethod?) {
                                    paymentMethod?.let {
                                        // Each return leaves onPayDeposit itself, because let is
                                        // inline. The three special ids therefore never reach the
                                        // Checkout or generic card request below.
                                        when (it.id) {
                                            "IdealPayment123" -> {
                                                onSelectBank()
                                                return
                                            }

                                            "BanContact123" -> {
                                                onBanContact()
                                                return
                                            }

                                            "GooglePay" -> {
                                                // Google Pay path. The server is asked for a deposit
                                                // of rawOrganizationDeposit marked isGooglePay.
                                                // onDepositPaidSuccess then sees a
                                                // requires_payment_method intent and, because of the
                                                // flag, presents it through googlePayLauncher.
                                                // Without wallet data nothing is sent.
                                                if (isGooglePayAvailable) {
                                                    viewModel.session.walletData?.let { walletData ->
                                                        val jsonObject = JsonObject()
                                                        jsonObject.addProperty("amount", walletData.walletDetails.rawOrganizationDeposit)
                                                        jsonObject.addProperty("isGooglePay", true)
                                                        // The flag must be set before the request, because
                                                        // onDepositPaidSuccess reads it when the reply
                                                        // arrives to pick Google Pay over iDEAL or
                                                        // Bancontact.
                                                        googlePayPaymentMethod = true
                                                        userAddDepositMoney(jsonObject)
                                                    }
                                                } else {
                                                    onShowDialog(activity.getString(R.string.app_name), activity.getString(R.string.there_is_some_issue_with_payment), activity.getString(R.string.dialog_ok)) {}
                                                }
                                                return
                                            }
                                        }

                                        // For a card whose customerId is "Checkout", the card id
                                        // is sent as checkoutSourceId. The bundle is used only by
                                        // the CVV branch. A null config sends nothing.
                                        if (it.customerId == "Checkout") {
                                            val bundle = Bundle()
                                            bundle.putBoolean("isCheckoutPayment", true)
                                            bundle.putString("checkoutSourceId", it.id)
                                            bundle.putInt("type", 0)
                                            viewModel.session.config?.let { config ->
                                                if (config.isCheckoutCvvRequired != 1) {
                                                    //No Need to authorization call directly
                                                    val jsonObject = JsonObject()
                                                    jsonObject.addProperty("isCheckoutPayment", true)
                                                    jsonObject.addProperty("checkoutSourceId", it.id)
                                                    userAddDepositMoney(jsonObject)
                                                } else {
                                                    //Checkout Required cvv with authorization call
                                                    val intent = Intent(requireContext(), CVVAuthorizationActivity::class.java).putExtras(bundle)
                                                    // The CVV screen receives isCheckoutPayment,
                                                    // checkoutSourceId and type 0. Its RESULT_OK reloads
                                                    // the wallet and transactions through
                                                    // cvvAuthorizationActivityResultLauncher.
                                                    cvvAuthorizationActivityResultLauncher.launch(intent)
                                                }
                                            }
                                        } else {
                                            // Other cards send only paymentMethodId. With no
                                            // selectedBank and no Google Pay flag, a
                                            // requires_payment_method intent for them goes to the
                                            // Bancontact confirmation in onDepositPaidSuccess.
                                            val jsonObject = JsonObject()
                                            jsonObject.addProperty("paymentMethodId", it.id)
                                            userAddDepositMoney(jsonObject)
                                        }
                                    }
                                }

                                override fun onPayPromo(paymentMethod: PaymentMethod?) {
                                    TODO("Not yet implemented")
                                }

                                override fun onAddMoney(paymentMethod: PaymentMethod?) {
                                    // Same refresh as the top-up listener's onPayDeposit: it
                                    // re-runs onResume to observe the payment method list again.
                                    this@PaymentWalletFragment.onResume()
                                }

                                // Same fresh-LiveData pattern as the top-up listener. Here the
                                // chosen bank goes on to the deposit request instead of the wallet
                                // activity.
                                override fun onSelectBank() {
                                    App.instance.selectedBankName = MutableLiveData<BankName>()
                                    App.instance.selectedBankName?.observe(viewLifecycleOwner, Observer<BankName> {
                                        onPayViaIdealPayment(0, it)
                                    })
                                    findNavController().navigateSafe(R.id.action_paymentWalletFragment_to_bankFragment)
                                }

                                override fun onPayViaIdealPayment(type: Int, selectedBank: BankName) {
                                    // The type argument is ignored. The bank is passed along so
                                    // onDepositPaidSuccess can pick the iDEAL confirmation.
                                    onPayDepositViaIdealPayment(selectedBank)
                                }

                                override fun onPayViaYanDex() {
                                    onPayDepositViaYandex()
                                }

                                // A Bancontact deposit sends only the flag. It goes through
                                // userAddDepositMoney, which passes a null bank, so a
                                // requires_payment_method intent lands in
                                // confirmBanContactPayment.
                                override fun onBanContact() {
                                    val jsonObject = JsonObject()
                                    jsonObject.addProperty("isBancontactPayment", true)
                                    userAddDepositMoney(jsonObject)

                                }

                                override fun onDismiss() {

                                }
                            }
                            preAuthDialog?.let { dialog ->
                                childFragmentManager.beginTransaction().run {
                                    add(dialog, "PreAuthDialog")
                                    commitAllowingStateLoss()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Multi-currency configs (isMultiCurrency == 1) fetch the wallet for
     * App.instance.currencyFleetId; all other configs use the plain wallet call. Each call
     * registers a new observer on the LiveData returned by the view model, tied to the view
     * lifecycle.
     */
    private fun getUserWallet() {
        val call: Deferred<Any> = if (viewModel.session.config?.isMultiCurrency == 1) {
            meldalinApi.userWalletMultiCurrencyAsync(App.instance.currencyFleetId.toString())
        } else {
            meldalinApi.userWalletAsync()
        }
        viewModel.getUserWallet(call).observe(viewLifecycleOwner) {

            when (it) {
                is Result.Success -> {
                    val data = it.data as BaseResponse<WalletData>
                    when (data.code) {
                        200 -> {
                            // The session is updated before the UI. The ThirdParty deposit URL,
                            // the Google Pay amount and the Yandex amount all read
                            // session.walletData later.
                            viewModel.session.walletData = data.data
                            viewModel.session.isDepositPaid = data.data.walletDetails.isDepositPaid
                            onWalletSuccess(data.data)
                        }

                        else -> {
                            // A non-200 code shows the add-wallet controls and hides the wallet
                            // list and tabs.
                            binding.btnAddWallet.visible()
                            binding.txtAddWallet.visible()
                            binding.walletListRV.gone()
                            binding.tabs.gone()
                        }
                    }
                }

                is Result.Failure -> {
                    // A Failure with a null exception leaves the screen unchanged.
                    if (it.exception != null) {
                        binding.btnAddWallet.visible()
                        binding.txtAddWallet.visible()
                        binding.walletListRV.gone()
                        binding.tabs.gone()
                    }
                }
            }
        }
    }

    /**
     * Sends a deposit request and finishes it in onDepositPaidSuccess with no bank. In
     * multi-currency mode, fleetId is added to the caller's own JsonObject before it is sent.
     */
    private fun userAddDepositMoney(jsonReq: JsonObject) {
        Log.d("my_tag", "userAddDepositMoney")
        val call: Deferred<Any>
        if (viewModel.session.config?.isMultiCurrency == 1) {
            jsonReq.addProperty("fleetId", App.instance.currencyFleetId.toString())
            call = meldalinApi.userAddDepositMoneyMultiCurrencyAsync(jsonReq)
        } else {
            call = meldalinApi.userAddDepositMoneyAsync(jsonReq)
        }
        viewModel.onAddDepositMoney(call).observe(viewLifecycleOwner) {
            when (it) {
                is Result.Success -> {
                    val body: BaseResponse<JsonElement> = it.data as BaseResponse<JsonElement>
                    when (body.code) {
                        200 -> {
                            // isDepositPaid is set as soon as the server answers 200. Any Stripe,
                            // Google Pay or 3DS confirmation in onDepositPaidSuccess happens after
                            // this.
                            viewModel.session.isDepositPaid = true
                            Bugfender.d("", "deposit success")
                            onDepositPaidSuccess(body, null)
                        }

                        else -> {
                            Bugfender.d("", "deposit fail")
                            // Clearing the flag on server errors keeps a failed Google Pay attempt
                            // from sending the next deposit's intent to the launcher.
                            googlePayPaymentMethod = false
                            handleError(body.message)
                        }
                    }
                }

                is Result.Failure -> {
                    Bugfender.d("", "deposit fail")
                    googlePayPaymentMethod = false
                    it.exception?.let { exception -> handleError(exception.message.orEmpty()) }
                }
            }
        }
    }
    /**
     * A tokenization RESULT_OK becomes a deposit request carrying the payment token and the cached
     * deposit amount; nothing is sent when walletData is null. RESULT_CANCELED shows the
     * payment-issue dialog. Other result codes are ignored.
     */
    private val yandexCheckoutTokenizeResultCallback =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    val data = Checkout.createTokenizationResult(result.data!!)
                    viewModel.session.walletData?.let { walletData ->
                        val jsonObject = JsonObject()
                        jsonObject.addProperty("paymentToken", data.paymentToken)
                        // These flags mark the request as a Yandex token payment rather than
                        // iDEAL.
                        jsonObject.addProperty("isIdealPayment", false)
                        jsonObject.addProperty("isYandex", true)
                        jsonObject.addProperty("amount", walletData.walletDetails.rawOrganizationDeposit)
                        userAddDepositMoney(jsonObject)
                    }
                }

                Activity.RESULT_CANCELED -> {
                    onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {

                    }
                }
            }
        }

    /**
     * Result of the Checkout redirect screen. RESULT_OK reloads and shows the success text; every
     * other code shows the payment-issue dialog.
     */
    private val checkoutRedirectResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                getTransactionsListWithOffset(totalItemCount.toString())
                getUserWallet()
                onShowDialog(getString(R.string.app_name), getString(R.string.yandex_success_msg), getString(R.string.dialog_ok)) {}
            } else {
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {}
            }
        }

    /**
     * Starts the YooMoney tokenization for the full deposit in RUB. Both walletData and config
     * must be non-null, and a null shop id or key becomes "". Example: rawOrganizationDeposit
     * 500.0 becomes BigDecimal "500.0" in RUB. Saving the payment method is switched off.
     */
    fun onPayDepositViaYandex() {
        viewModel.session.walletData?.let { walletData ->
            viewModel.session.config?.let { config ->
                val amount = Amount(BigDecimal.valueOf(walletData.walletDetails.rawOrganizationDeposit), Currency.getInstance("RUB"))
                val paymentParameters = PaymentParameters(
                    amount = amount,
                    title = getString(R.string.deposit),
                    subtitle = getString(R.string.please_proceed_with_deposit),
                    clientApplicationKey = config.yandexSecretKey ?: "",
                    shopId = config.yandexShopId ?: "",
                    savePaymentMethod = SavePaymentMethod.OFF,
                    paymentMethodTypes = Constant.PAYMENTMETHODTYPES,
                )
                // With no lifecycleActivity the intent is never launched and no dialog is shown.
                lifecycleActivity?.let {
                    val intent = Checkout.createTokenizeIntent(it, paymentParameters)
                    yandexCheckoutTokenizeResultCallback.launch(intent)
                }
            }
        }
    }



    /**
     * Result of the 3DS confirmation screen. RESULT_OK reloads and shows success. RESULT_CANCELED
     * and RESULT_FIRST_USER both show the payment-issue dialog. Any other code does nothing.
     */
    private val checkout3DSResultCallBack = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode) {
            Activity.RESULT_OK -> {
                getTransactionsListWithOffset(totalItemCount.toString())
                getUserWallet()
                onShowDialog(getString(R.string.app_name), getString(R.string.yandex_success_msg), getString(R.string.dialog_ok)) {}
            }

            Activity.RESULT_CANCELED -> {
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {}
            }

            Activity.RESULT_FIRST_USER -> {
                onShowDialog(getString(R.string.app_name), getString(R.string.there_is_some_issue_with_payment), getString(R.string.dialog_ok)) {}
            }
        }
    }

    /**
     * Works like userAddDepositMoney, but sends isIdealPaymentMethodType with the deposit amount
     * and passes the chosen bank to onDepositPaidSuccess, which routes to confirmIdealPayment. It
     * leaves googlePayPaymentMethod untouched. Without walletData no request is made.
     */
    fun onPayDepositViaIdealPayment(selectedBank: BankName) {
        viewModel.session.walletData?.let { walletData ->
            val jsonObject = JsonObject()
            jsonObject.addProperty("isIdealPaymentMethodType", true)
            jsonObject.addProperty("amount", walletData.walletDetails.rawOrganizationDeposit)
            val call: Deferred<Any>
            if (viewModel.session.config?.isMultiCurrency == 1) {
                jsonObject.addProperty("fleetId", App.instance.currencyFleetId.toString())
                call = meldalinApi.userAddDepositMoneyMultiCurrencyAsync(jsonObject)
            } else {
                call = meldalinApi.userAddDepositMoneyAsync(jsonObject)
            }
            viewModel.onAddDepositMoney(call).observe(viewLifecycleOwner) {
                when (it) {
                    is Result.Success -> {
                        val body: BaseResponse<JsonElement> = it.data as BaseResponse<JsonElement>
                        when (body.code) {
                            200 -> {
                                viewModel.session.isDepositPaid = true
                                Bugfender.d("", "deposit success")
                                onDepositPaidSuccess(body, selectedBank)
                            }

                            else -> {
                                Bugfender.d("", "deposit fail")
                                handleError(body.message)
                            }
                        }
                    }

                    is Result.Failure -> {
                        Bugfender.d("", "deposit fail")
                        it.exception?.let { exception -> handleError(exception.message.orEmpty()) }
                    }
                }
            }
        }
    }

    /**
     * Finishes a successful deposit reply according to paymentType and the intent's status. Only
     * paths that reach a confirmed state reload the wallet and transactions and show a dialog. The
     * isAdded guard skips replies that arrive after detach.
     */
    private fun onDepositPaidSuccess(response: BaseResponse<JsonElement>, selectedBank: BankName?) {
        if (isAdded) {
            // Any exception while reading the JSON, such as data that is not an object or a
            // missing key, goes to the catch block. That block reloads and shows the server
            // message, the same as a reply with no intent.
            try {
                // A reply without payment_intent_response takes the plain reload path.
                if (response.data.asJsonObject.has("payment_intent_response")) {
                    val paymentResponse = response.data.asJsonObject.get("payment_intent_response").asJsonObject
                    val clientSecret = paymentResponse.get("client_secret").asString
                    val paymentMethodId = paymentResponse.get("payment_method").asString
                    val status = paymentResponse.get("status").asString
                    if (paymentType == "Stripe") {
                        // For Stripe, a requires_confirmation status is confirmed through
                        // StripeHelper with the config's publishable key. Any other status outside
                        // the two handled here does nothing.
                        if (status == "requires_confirmation") {
                            paymentMethodId?.let { id ->
                                val key = viewModel.session.config?.stripePublishableKey
                                stripeHelper.confirmPayment(key, status, id, clientSecret, object : StripeHelper.OnListener {

                                    override fun onIdealPaymentSuccess(token: String) {

                                    }

                                    override fun onSuccess() {
                                        getTransactionsListWithOffset(totalItemCount.toString())
                                        getUserWallet()
                                        onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                        }
                                    }

                                    override fun onFailure(message: String) {
                                        onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) {
                                        }
                                    }
                                })
                            }
                        } else if (status == "requires_payment_method" || status == "requires_source") {
                            // The case is picked by context. With the Google Pay flag set, the
                            // client secret goes to googlePayLauncher. An iDEAL deposit (non-null
                            // selectedBank) goes to confirmIdealPayment. Everything else,
                            // including Bancontact and plain cards, goes to
                            // confirmBanContactPayment.
                            if (googlePayPaymentMethod == true) {
                                googlePayLauncher.presentForPaymentIntent(clientSecret)
                            } else {
                                if (selectedBank != null) {
                                    // With a null session.auth, neither iDEAL nor Bancontact
                                    // confirmation starts and no dialog is shown.
                                    viewModel.session.auth?.let { auth ->
                                        val key = viewModel.session.config?.stripePublishableKey
                                        stripeHelper.confirmIdealPayment(key, clientSecret, auth, selectedBank.displayName, object : StripeHelper.OnListener {
                                            override fun onIdealPaymentSuccess(token: String) {

                                            }

                                            override fun onSuccess() {
                                                getTransactionsListWithOffset(totalItemCount.toString())
                                                getUserWallet()
                                                onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                                }
                                            }

                                            override fun onFailure(message: String) {
                                                onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) {
                                                }
                                            }
                                        })
                                    }

                                } else {
                                    viewModel.session.auth?.let { auth ->
                                        val key = viewModel.session.config?.stripePublishableKey
                                        stripeHelper.confirmBanContactPayment(key, clientSecret, auth, object : StripeHelper.OnListener {
                                            override fun onIdealPaymentSuccess(token: String) {

                                            }

                                            override fun onSuccess() {
                                                getTransactionsListWithOffset(totalItemCount.toString())
                                                getUserWallet()
                                                onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                                }
                                            }

                                            override fun onFailure(message: String) {
                                                onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) {
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    } else if (paymentType == "Checkout") {
                        // For Checkout, confirmation is read from the top level of data while the
                        // redirect link is read from the intent object. If either is missing, the
                        // catch block runs.
                        val confirmation = response.data.asJsonObject.get("confirmation").asString
                        val checkoutRedirectLink = paymentResponse.get("checkout_redirect_link").asString
                        if (confirmation == "requires_confirmation") {
                            // A non-empty link opens AddCheckoutPaymentActivity, and
                            // checkoutRedirectResultLauncher handles its result. With an empty
                            // link, only an "Authorized" status reloads and shows the message; any
                            // other status shows nothing.
                            if (checkoutRedirectLink.isNotEmpty()) {
                                val intent = Intent(lifecycleActivity, AddCheckoutPaymentActivity::class.java)
                                intent.putExtra("checkoutRedirectLink", checkoutRedirectLink)
                                checkoutRedirectResultLauncher.launch(intent)
                            } else {
                                if (paymentResponse.has("status") && paymentResponse["status"].asString == "Authorized") {
                                    getTransactionsListWithOffset(totalItemCount.toString())
                                    getUserWallet()
                                    onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                    }
                                }
                            }
                        } else {
                            if (paymentResponse.has("status") && paymentResponse["status"].asString == "Authorized") {
                                getTransactionsListWithOffset(totalItemCount.toString())
                                getUserWallet()
                                onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                }
                            }
                        }
                    } else {
                        // Yandex and ThirdParty. A "pending" status with a confirmation object
                        // opens the 3DS screen; pending without one, or any other status, reloads
                        // at once.
                        if (status == "pending"){
                            if (response.data.asJsonObject.has("confirmation")) {
                                // confirmation must be an object holding confirmation_url.
                                // Otherwise the read throws and the catch path runs.
                                val confirmationUrl = response.data.asJsonObject.getAsJsonObject("confirmation").get("confirmation_url").asString
                                confirmationUrl?.let {
                                    lifecycleActivity?.let {
                                        // The YooMoney SDK builds the 3DS intent from the
                                        // confirmation URL. checkout3DSResultCallBack handles its
                                        // result.
                                        val intent = Checkout.create3dsIntent(it, confirmationUrl)
                                        checkout3DSResultCallBack.launch(intent)
                                    }
                                }
                            }else{
                                getTransactionsListWithOffset(totalItemCount.toString())
                                getUserWallet()
                                onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                                }
                            }
                        }else{
                            getTransactionsListWithOffset(totalItemCount.toString())
                            getUserWallet()
                            onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                            }
                        }
                    }
                } else {
                    getTransactionsListWithOffset(totalItemCount.toString())
                    getUserWallet()
                    onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                    }
                }
            } catch (e: Exception) {
                getTransactionsListWithOffset(totalItemCount.toString())
                getUserWallet()
                onShowDialog(getString(R.string.app_name), response.message, getString(R.string.dialog_ok)) {

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The iDEAL request code with RESULT_OK goes only to the iDEAL handler. All other results
        // are forwarded to the three handlers, but only when data is non-null.
        if (requestCode == StripeHelper.IDEAL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            stripeHelper.handleStripeIdealPaymentData(data)
        } else if (data != null) {
            // Every non-null result goes to all three handlers in this order with the same data.
            // Each one decides from requestCode whether the result is its own.
            meldalinApp.handleStripePaymentSessionData(requestCode, resultCode, data)
            stripeHelper.handleResultData(requestCode, data)
            preAuthDialog?.onHandleActivityResult(requestCode, resultCode, data)
        }
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onResume() {
        super.onResume()
        if (isAdded) {
            viewModel.session.config?.let { config ->
                if (config.paymentType == 1 || config.paymentType == 4) {
                    meldalinApp.paymentMethod.observe(viewLifecycleOwner, Observer { paymentMethods ->
                        paymentMethodsList = paymentMethods
                        // A null or empty list leaves the RecyclerView as it was, so cards shown
                        // earlier stay on screen.
                        if (paymentMethodsList != null && paymentMethodsList!!.isNotEmpty()) {
                            // The display type is set before the list so the adapter binds the new
                            // rows in "Wallet" mode.
                            paymentCardAdapter.setDisplayType("Wallet")
                            paymentCardAdapter.setPaymentCardList(paymentMethods as ArrayList<PaymentMethod>)
                            // The layout manager and adapter are reassigned on each non-empty
                            // delivery.
                            binding.paymentMehtodRV.apply {
                                layoutManager = LinearLayoutManager(requireContext())
                                adapter = paymentCardAdapter
                            }
                        }
                    })
                }
            }
        }
    }
}
