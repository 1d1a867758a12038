/*
 * Holds the web screen's views and, on each execution, sets two click handlers that look up the
 * navigator at tap time.
 */
package com.meldalin.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.meldalin.R
import com.meldalin.ui.web.WebViewModel
import im.delight.android.webview.AdvancedWebView

/** Hand-written binding of R.layout.fragment_web: the back arrow and Let's go reach the navigator. */
class FragmentWebBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewModelBinding<WebViewModel>(bindingComponent, root) {

    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val textView10: TextView = root.findViewById(R.id.textView10)
    val webView: AdvancedWebView = root.findViewById(R.id.webView)
    val webViewLoader: ProgressBar = root.findViewById(R.id.webViewLoader)
    val btnLetsGo: Button = root.findViewById(R.id.btnLetsGo)

    override fun bind(model: WebViewModel?) {
        // The model is the one captured at bind, but its navigator is read on each tap, so a
        // navigator set later still works. With no model, or a navigator that has been collected,
        // the tap does nothing.
        imageView2.setOnClickListener { model?.navigator?.onBackHandle() }
        btnLetsGo.setOnClickListener { model?.navigator?.onCloseHandle() }
    }
}
