/*
 * Lets the data binding runtime build this app's bindings. Each of three layout ids gets its
 * hand-written binding class, constructed on the inflated root, and every other id yields null.
 * The second method turns the two variable ids into their names.
 */
package androidx.databinding

import android.view.View
import com.meldalin.R
import com.meldalin.databinding.ActivityWalletBinding
import com.meldalin.databinding.FragmentPaymentWalletBinding
import com.meldalin.databinding.FragmentWebBinding

/** DataBindingUtil's static initializer instantiates this class: layout id to binding class. */
class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * A layout id not listed here gets no binding, so BaseFragment's non-null binding getter would
     * throw for that layout.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_wallet -> ActivityWalletBinding(component, view)
            R.layout.fragment_payment_wallet -> FragmentPaymentWalletBinding(component, view)
            R.layout.fragment_web -> FragmentWebBinding(component, view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = when (localId) {
        com.meldalin.BR._all -> "_all"
        com.meldalin.BR.viewModel -> "viewModel"
        else -> null
    }
}
