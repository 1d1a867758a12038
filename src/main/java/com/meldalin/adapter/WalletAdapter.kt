/*
 * Lists currency wallets from its own list. Each bind writes the code and balance text and
 * installs a handler that reports the row's position and wallet to the one registered listener.
 */
package com.meldalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.R
import com.meldalin.sdk.api.response.UserWalletDetails
import com.meldalin.sdk.utils.Session

/** A row per currency wallet (code and balance); a tap goes to the item click listener. */
class WalletAdapter(private val context: Context, private val session: Session) :
    RecyclerView.Adapter<WalletAdapter.ViewHolder>() {

    private val userWalletDetailsList = ArrayList<UserWalletDetails>()
    /**
     * Null until setOnItemClickListener runs; taps before that do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallet, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userWalletDetails = userWalletDetailsList[position]
        holder.txtCurrencyCode.text = userWalletDetails.currencyCode
        holder.txtCurrencyBalance.text = userWalletDetails.balance
        // Set on every bind, so a recycled holder never keeps the handler of the wallet it showed
        // before.
        holder.itemView.setOnClickListener {
            // The position is read at tap time, so it reflects moves made since binding. It is
            // RecyclerView.NO_POSITION (-1) once the row is no longer in the adapter. The wallet
            // is the one captured at bind.
            onItemClickListener?.onItemClick(holder.bindingAdapterPosition, userWalletDetails)
        }
    }

    override fun getItemCount(): Int = userWalletDetailsList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtCurrencyCode: TextView = view.findViewById(R.id.txtCurrencyCode)
        val txtCurrencyBalance: TextView = view.findViewById(R.id.txtCurrencyBalance)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, userWalletDetails: UserWalletDetails)
    }
}
