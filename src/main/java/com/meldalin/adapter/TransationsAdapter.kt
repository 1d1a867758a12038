/*
 * Shows transactions in the order given. Both setters change the adapter's own list and redraw
 * every row. Each bind copies the three text fields into the row unchanged, with no formatting of
 * date or amount here.
 */
package com.meldalin.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.R
import com.meldalin.sdk.api.response.Transactions
import com.meldalin.sdk.utils.Session

/** A row per transaction: what it was, its date and its amount, in the order given. */
class TransationsAdapter(private val context: Context, private val session: Session) :
    RecyclerView.Adapter<TransationsAdapter.ViewHolder>() {

    private val transactionsList = ArrayList<Transactions>()

    @SuppressLint("NotifyDataSetChanged")
    fun clearTransactionsList() {
        transactionsList.clear()
        // The whole list changed without per-item notices, so every row is redrawn; the annotation
        // silences the lint hint for this.
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setTransactionsList(transactionsList: ArrayList<Transactions>) {
        // Clearing first makes this a replacement, not an append; the caller's list is copied, so
        // its later changes are not shown.
        this.transactionsList.clear()
        this.transactionsList.addAll(transactionsList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transaction, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = transactionsList[position]
        // Transactions defaults each text field to an empty string, so a field left at its default
        // shows as blank.
        holder.txtTitle.text = transaction.title
        holder.txtDate.text = transaction.date
        holder.txtAmount.text = transaction.amount
    }

    override fun getItemCount(): Int = transactionsList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTransactionTitle)
        val txtDate: TextView = view.findViewById(R.id.txtTransactionDate)
        val txtAmount: TextView = view.findViewById(R.id.txtTransactionAmount)
    }
}
