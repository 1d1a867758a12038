package com.meldalin.ui.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentWebBinding
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.invisible
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.ConnectionLiveData
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.location_permission.LocationPermissionActivity
import com.meldalin.ui.wallet.WalletFragment
import com.meldalin.utils.ViewModelProviderFactory
import im.delight.android.webview.AdvancedWebView
import java.net.URISyntaxException
import org.koin.android.ext.android.inject

class WebFragment : BaseFragment<FragmentWebBinding, WebViewModel>(), WebNavigator,
    AdvancedWebView.Listener {

    /**
     * Resolved through Koin and read only when viewModel is first accessed.
     */
    private val factory by inject<ViewModelProviderFactory>()

    override val viewModel: WebViewModel by lazy {
        ViewModelProvider(this, factory)[WebViewModel::class.java]
    }
    override val bindingVariable: Int by lazy { BR.viewModel }
    override val layoutId: Int by lazy { R.layout.fragment_web }
    override val isStatusBar: Boolean by lazy { false }
    private lateinit var binding: FragmentWebBinding
    private var title: String? = null
    private var url: String? = null
    /**
     * Read from the "firstTime" argument; only the value 1 turns on tutorial mode below.
     */
    private var firstTime: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hands this fragment to the view model as its WebNavigator.
        viewModel.setNavigator(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = getViewDataBinding()

        val bundle = arguments
        if (bundle != null) {
            // A missing key yields the "" default, so the let blocks below still run; title and
            // url stay null only when there are no arguments.
            title = bundle.getString("title", "")
            url = bundle.getString("url", "")
            firstTime = bundle.getInt("firstTime", 0)

            title?.let {
                binding.textView10.text = it
            }
            url?.let {
                binding.webView.setGeolocationEnabled(false)
                binding.webView.setMixedContentAllowed(true)
                binding.webView.setCookiesEnabled(true)
                binding.webView.setThirdPartyCookiesEnabled(true)
                binding.webView.setUploadableFileTypes("*/*")
                // Catches tel: and mailto: links before the WebView tries to load them.
                binding.webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                        if (url != null && url.startsWith("tel:")) {
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            startActivity(intent)
                            return true
                        }
                        if (url != null && url.startsWith("mailto:")) {
                            val email = url.substring(7)
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "application/octet-stream"
                            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                            startActivity(intent)
                            return true
                        }
                        // Returning false lets the WebView load every other address itself.
                        return false
                    }

                    override fun onPageFinished(view: WebView, url: String) {

                    }
                }
                binding.webView.webChromeClient = object : WebChromeClient() {}

            }
        }

        // Tutorial mode flags the session, shows the Let's go button and hides and disables
        // imageView2.
        if (firstTime == 1) {
            viewModel.session.showTutorial = true
            binding.btnLetsGo.visible()
            binding.imageView2.invisible()
            binding.imageView2.disable()
        }

        // Attach the web listener and load the page once connectivity is reported
        activity?.let { activity ->
            ConnectionLiveData(activity).observe(viewLifecycleOwner) {
                // Each non-null emission reattaches the listener and reloads the address, so a
                // reconnect reloads the page; isAdded skips emissions once the fragment is
                // detached.
                if (it != null) {
                    if (isAdded) {
                        binding.webView.setListener(activity, this)
                        url?.let { url ->
                            binding.webView.loadUrl(url)
                        }
                    }
                }
            }
        }

    }

    override fun onBackHandle() {
        //  Handle Button Back
        lifecycleActivity?.onBackPressed()
    }

    override fun onCloseHandle() {
        //  Handle Button Close
        val activity = requireActivity()
        val intent = Intent(activity, LocationPermissionActivity::class.java)
        intent.putExtra("isFirstTime", true)
        // The launcher is registered when the fragment is built, so its reply is handled by the
        // callback at the end of the class.
        locationPermissionActivityResultLauncher.launch(intent)
    }

    override fun onPageFinished(url: String?) {
        Log.d("mytag", "onPageFinished::$url")
        binding.webViewLoader.gone()
        // E.g. a finished address ending in "?result=success" yields "success" and leaves the
        // screen; any other value or no parameter keeps the page.
        val uri = Uri.parse(url)
        val result = uri.getQueryParameter("result")
        if (result != null && result == "success") {
            lifecycleActivity?.let {
                // Written before going back, so the flag is already set when the previous screen
                // is shown.
                WalletFragment.isThirdPartyPaymentSuccess = "ThirdPartyPaymentSuccess"
                it.onBackPressed()
            }
        }
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        Log.d("mytag", "onPageError::$failingUrl")
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
        if (url != null) {
            // PDFs are shown through an embedded online viewer
            if (url.contains(".pdf")) {
                // Matches ".pdf" anywhere in the address, query included; the address is appended
                // unencoded as the viewer's url parameter.
                binding.webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
            }
        }
    }

    override fun onExternalPageRequest(url: String?) {
        Log.d("mytag", "onExternalPageRequest::$url")
        if (url != null && url.startsWith("intent://")) {
            val intent = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { null }
            if (intent != null) {
                // Only the fallback page is opened in the WebView; the intent itself is never
                // started.
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null) {
                    binding.webView.loadUrl(fallbackUrl)
                }
            }
        }
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        Log.d("mytag", "onPageFinished::$url")
        // Shown on each page start and hidden again in onPageFinished.
        binding.webViewLoader.visible()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    override fun onPause() {
        // Paused before super, so the WebView stops before the fragment finishes pausing.
        binding.webView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroyed while the binding still holds the view, before super tears the view down.
        binding.webView.destroy()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every result to the WebView, which was set up above to accept uploads of any
        // file type.
        binding.webView.onActivityResult(requestCode, resultCode, data)
    }

    fun onBackPressed(): Boolean {
        // Returns the WebView's own back result, leaving the caller to decide whether the fragment
        // should leave.
        return binding.webView.onBackPressed()
    }

    /**
     * Only RESULT_OK navigates; the cast requires the host activity to be a DashBoardActivity.
     */
    private val locationPermissionActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                (lifecycleActivity as DashBoardActivity).navController.navigateSafe(R.id.action_webFragment_to_mainFragment)
            }
        }
}
