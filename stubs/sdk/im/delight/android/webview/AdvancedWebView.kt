// Stand-in for im.delight.android.webview.AdvancedWebView (the library is not served here):
// a WebView whose own clients report to a Listener and hand on to the clients the app sets.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

open class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?,
            contentLength: Long, contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var activity: WeakReference<Activity>? = null
    private var listener: Listener? = null
    private var appClient: WebViewClient? = null
    private var appChromeClient: WebChromeClient? = null
    private var uploadableFileTypes = "*/*"
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /** Reports to the listener first, then hands the same call to the app's client. */
    private val client = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            listener?.onPageStarted(url, favicon)
            appClient?.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            listener?.onPageFinished(url)
            appClient?.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                listener?.onPageError(error.errorCode, error.description?.toString(), request.url.toString())
            }
            appClient?.onReceivedError(view, request, error)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            appClient?.shouldOverrideUrlLoading(view, request) == true || external(request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
            appClient?.shouldOverrideUrlLoading(view, url) == true || external(url)
    }

    /** Offers the page's file inputs a picker of [uploadableFileTypes], unless the app's chrome client takes them. */
    private val chromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
        ): Boolean {
            if (appChromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams) == true) return true
            val host = activity?.get() ?: return false
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(uploadableFileTypes)
            host.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER)
            return true
        }
    }

    init {
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        super.setWebViewClient(client)
        super.setWebChromeClient(chromeClient)
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType,
                contentLength, contentDisposition, userAgent
            )
        }
    }

    /** [activity] starts the file picker of upload fields. */
    fun setListener(activity: Activity, listener: Listener) {
        this.activity = WeakReference(activity)
        this.listener = listener
    }

    override fun setWebViewClient(client: WebViewClient) {
        appClient = client
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        appChromeClient = client
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        settings.setGeolocationEnabled(enabled)
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    fun setCookiesEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptCookie(enabled)
    }

    fun setThirdPartyCookiesEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled)
    }

    fun setUploadableFileTypes(mimeType: String) {
        uploadableFileTypes = mimeType
    }

    /** Hands the picked file (or none) to the page that asked for it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        val picked = intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
        fileUploadCallback?.onReceiveValue(picked?.let { arrayOf(it) })
        fileUploadCallback = null
    }

    /** Goes back in the page history when it can; true when it did. */
    fun onBackPressed(): Boolean {
        // In this stub, true means it went back and false means there was no page history to go
        // back to. The library's own onBackPressed answers the other way round: false after it
        // went back, and true when the caller should handle back itself.
        if (!canGoBack()) return false
        goBack()
        return true
    }

    /** Links this view can't open (intent://, market://, …) go to the listener instead. */
    private fun external(url: String?): Boolean {
        if (url == null || Uri.parse(url).scheme?.lowercase() in LOADABLE_SCHEMES) return false
        listener?.onExternalPageRequest(url)
        return true
    }

    companion object {
        const val REQUEST_CODE_FILE_PICKER = 51426
        private val LOADABLE_SCHEMES = setOf("http", "https", "file", "about", "data", "javascript")
    }
}
