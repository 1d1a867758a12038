package com.meldalin.ui.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.meldalin.App
import com.meldalin.R
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.extensions.popBackStackSafe

/**
 * The iDEAL banks. A pick goes back, then hands the bank to whoever watches
 * `App.instance.selectedBankName` (the wallet screen, which must still be showing beneath:
 * shown as a dialog destination it is).
 */
class BankFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_bank, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val banks = BankName.values()
        view.findViewById<View>(R.id.imgBankBack).setOnClickListener { findNavController().popBackStackSafe() }
        view.findViewById<ListView>(R.id.bankList).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, banks.map { it.name.replace('_', ' ') })
            setOnItemClickListener { _, _, position, _ ->
                findNavController().popBackStackSafe()
                App.instance.selectedBankName?.value = banks[position]
            }
        }
    }
}
