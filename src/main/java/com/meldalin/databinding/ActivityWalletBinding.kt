/*
 * Holds the top-up screen's views, each found once from the root, and recolours only the add-money
 * button when the binding executes. The other views are looked up and exposed, with no values
 * bound.
 */
package com.meldalin.databinding

import android.R as AndroidR
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.meldalin.R
import com.meldalin.ui.wallet.WalletViewModel
import info.hoang8f.android.segmented.SegmentedGroup

/**
 * Hand-written binding of R.layout.activity_wallet (the top-up screen). `viewModel` colours the
 * add-money button with the served segment colour; it turns grey while disabled.
 */
class ActivityWalletBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewModelBinding<WalletViewModel>(bindingComponent, root) {

    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val txtWalletBalance: TextView = root.findViewById(R.id.txtWalletBalance)
    val segmented3: SegmentedGroup = root.findViewById(R.id.segmented3)
    val btn5: RadioButton = root.findViewById(R.id.btn5)
    val btn10: RadioButton = root.findViewById(R.id.btn10)
    val btn15: RadioButton = root.findViewById(R.id.btn15)
    val tILAmount: TextInputLayout = root.findViewById(R.id.tILAmount)
    val etAmount: TextInputEditText = root.findViewById(R.id.etAmount)
    val btnAddMoney: Button = root.findViewById(R.id.btnAddMoney)

    override fun bind(model: WalletViewModel?) {
        // The first execution, scheduled by the base class's constructor, comes before any model
        // is set and is skipped here.
        model ?: return
        // States are matched in order: the first set, minus state_enabled, matches a disabled
        // button and gives light grey. The empty set matches anything else, so an enabled button
        // gets the model's colour. In reverse order the empty set would always win.
        btnAddMoney.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(-AndroidR.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.LTGRAY, model.getColor(model.addMoney.segmentControlColor))
        )
    }
}
