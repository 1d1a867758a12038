/*
 * Keeps one dirty flag under the binding's lock. Assigning viewModel or calling invalidateAll
 * raises the flag and asks the runtime to rebind. executeBindings lowers it and takes the model in
 * the same locked step, then calls the subclass's bind outside the lock.
 */
package com.meldalin.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.meldalin.BR

/**
 * What the hand-written bindings share: the `viewModel` variable, applied by [bind] whenever the
 * binding executes after a change.
 */
abstract class ViewModelBinding<M : Any>(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent as Any?, root, 0) {

    private var dirty = true

    var viewModel: M? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
        // Dirty from the start, so the first execution runs bind even with no model, passing null.
        invalidateAll()
    }

    protected abstract fun bind(model: M?)

    @Suppress("UNCHECKED_CAST")
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != BR.viewModel) return false
        viewModel = value as M?
        return true
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() = bind(synchronized(this) { dirty = false; viewModel })

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty }
}
