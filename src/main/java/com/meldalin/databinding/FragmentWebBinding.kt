package com.meldalin.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.ui.web.WebViewModel
import im.delight.android.webview.AdvancedWebView

/** Hand-written binding of R.layout.fragment_web: the back arrow and Let's go reach the navigator. */
class FragmentWebBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent as Any?, root, 0) {

    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val textView10: TextView = root.findViewById(R.id.textView10)
    val webView: AdvancedWebView = root.findViewById(R.id.webView)
    val webViewLoader: ProgressBar = root.findViewById(R.id.webViewLoader)
    val btnLetsGo: Button = root.findViewById(R.id.btnLetsGo)

    private var dirty = true
    var viewModel: WebViewModel? = null
        set(value) {
            field = value
            synchronized(this) { dirty = true }
            requestRebind()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId == BR.viewModel) {
            viewModel = value as WebViewModel?
            return true
        }
        return false
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {
        val model: WebViewModel?
        synchronized(this) {
            dirty = false
            model = viewModel
        }
        imageView2.setOnClickListener { model?.navigator?.onBackHandle() }
        btnLetsGo.setOnClickListener { model?.navigator?.onCloseHandle() }
    }

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty }
}
