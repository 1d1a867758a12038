/*
 * Gives each screen one setup path: onCreateView inflates layoutId through data binding and keeps
 * the binding. Then onViewCreated applies the full-screen flag and binds viewModel with the view's
 * lifecycle. The dialog helpers show the app's one-button alert, and only while the fragment is
 * attached.
 */
package com.meldalin.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.meldalin.R
import com.meldalin.ui.dialog.AlertDialog

/**
 * Inflates [layoutId] through data binding and binds [viewModel] as [bindingVariable].
 */
abstract class BaseFragment<T : ViewDataBinding, V : BaseViewModel<*>> : Fragment() {

    abstract val viewModel: V
    abstract val bindingVariable: Int
    abstract val layoutId: Int
    abstract val isStatusBar: Boolean

    private var viewDataBinding: T? = null

    val lifecycleActivity: FragmentActivity?
        get() = activity

    /**
     * Throws NullPointerException if called before onCreateView has stored a binding.
     */
    fun getViewDataBinding(): T = viewDataBinding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        viewDataBinding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return getViewDataBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Screens that draw behind the status bar ask for it to be hidden.
        if (isStatusBar) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        getViewDataBinding().apply {
            // ViewModelBinding accepts only BR.viewModel, so any other bindingVariable leaves the
            // model unbound.
            setVariable(bindingVariable, viewModel)
            // Uses the view's lifecycle, not the fragment's, since a fragment on the back stack
            // outlives its view.
            lifecycleOwner = viewLifecycleOwner
            executePendingBindings()
        }
    }

    /**
     * Shows [message] in the app's alert with one button; [onOk] runs when it is pressed.
     */
    fun onShowDialog(title: String?, message: String?, button: String?, onOk: () -> Unit) {
        // getString and childFragmentManager throw once the fragment is detached, as when an
        // answer arrives after the screen has closed.
        if (!isAdded) return
        AlertDialog.show(childFragmentManager, null, title, message ?: "", button ?: getString(R.string.dialog_ok), false, onOk)
    }

    fun handleError(message: String) {
        onShowDialog(getString(R.string.app_name), message, getString(R.string.dialog_ok)) {}
    }
}
