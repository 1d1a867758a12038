/*
 * Loads the user's transactions in pages of 20, ordered by id descending. Each page is appended to
 * one growing list, and the whole list is handed to the adapter again. A successful page with rows
 * starts the next request at an offset equal to the rows held so far, until the server's total is
 * reached. A non-200 code or a failure shows its message in the error text and stops the loop.
 */
package com.meldalin.ui.transactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.R
import com.meldalin.adapter.TransationsAdapter
import com.meldalin.sdk.api.response.Transactions
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import com.meldalin.sdk.extensions.popBackStackSafe
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** All of the user's transactions, newest first, loaded page by page until the total is in. */
class TransactionsFragment : Fragment() {

    private val meldalinApi: MeldalinApi by inject()
    private val session: Session by inject()
    /**
     * Holds every page loaded so far, and its size is the next request's offset.
     */
    private val transactions = ArrayList<Transactions>()
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val transactionsAdapter by lazy { TransationsAdapter(requireContext(), session) }
    private lateinit var txtError: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_transactions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        txtError = view.findViewById(R.id.txtTransactionsError)
        view.findViewById<View>(R.id.imgTransactionsBack).setOnClickListener { findNavController().popBackStackSafe() }
        view.findViewById<RecyclerView>(R.id.allTransactionsRV).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = transactionsAdapter
        }
        // The fragment's fields outlive its view, so a return from the back stack would otherwise
        // append a second copy of every row when loading restarts at offset 0.
        transactions.clear()
        loadTransactions(0)
    }

    private fun loadTransactions(offset: Int) {
        // Runs in the view's lifecycle scope, so a pending page is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val request = hashMapOf(
                "limit" to PAGE_SIZE.toString(),
                "offset" to offset.toString(),
                "orderDir" to "desc",
                "orderField" to "id"
            )
            when (val result = meldalinApi.userTransactionsListAsync(request).awaitResult()) {
                is Result.Success -> if (result.data.code == 200) {
                    val page = result.data.data
                    transactions.addAll(page.transactions)
                    transactionsAdapter.setTransactionsList(transactions)
                    // For a total of 45, the requests use offsets 0, 20 and 40, and loading stops
                    // once 45 rows are held. The empty-page check also ends the loop if the server
                    // stops returning rows before its total.
                    if (page.transactions.isNotEmpty() && transactions.size < page.total) loadTransactions(transactions.size)
                } else {
                    showError(result.data.message)
                }
                is Result.Failure -> showError(result.exception?.message.orEmpty())
            }
        }
    }

    private fun showError(message: String) {
        txtError.text = message
        txtError.visible()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
