/*
 * Keeps its own copy of the payment methods and rebinds every row when given a new list. Each bind
 * derives the label and marks the row whose id equals Session.paymentMethod's. It also sets the
 * click state from the display type, which is read only at bind, so a change reaches only rows
 * bound afterwards. A tap passes the bound method to the one listener, if one is set.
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
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session

/**
 * A row per payment method: brand and last four, or the route's name; the session's chosen
 * method is marked. With display type "Wallet" the rows only show; otherwise a tap picks one.
 */
class PaymentCardAdapter(private val context: Context, private val session: Session) :
    RecyclerView.Adapter<PaymentCardAdapter.ViewHolder>() {

    private val paymentCardList = ArrayList<PaymentMethod>()
    private var displayType = ""
    private var onItemClickListener: OnItemClickListener? = null

    fun setDisplayType(displayType: String) {
        this.displayType = displayType
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setPaymentCardList(paymentCardList: ArrayList<PaymentMethod>) {
        // Copies the given list, so later changes to the caller's list do not reach the rows until
        // it is passed again.
        this.paymentCardList.clear()
        this.paymentCardList.addAll(paymentCardList)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_payment_card, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val paymentMethod = paymentCardList[position]
        // Example: brand "visa" with last4 "4242" goes through the payment_wallet_card string. A
        // method with no last4 shows its brand, or its id such as "GooglePay" when brand is null
        // too.
        holder.txtCardName.text = if (paymentMethod.last4.isNullOrEmpty()) {
            paymentMethod.brand ?: paymentMethod.id
        } else {
            context.getString(R.string.payment_wallet_card, paymentMethod.brand.orEmpty(), paymentMethod.last4)
        }
        // With no chosen method the right side is null, which no id matches, so no row is marked.
        if (paymentMethod.id == session.paymentMethod?.id) holder.txtDefaultMethod.visible() else holder.txtDefaultMethod.gone()
        if (displayType == "Wallet") {
            // Holders are recycled, so both branches set the click state; the other branch's
            // setOnClickListener makes the row clickable again.
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(paymentMethod) }
        }
    }

    override fun getItemCount(): Int = paymentCardList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtCardName: TextView = view.findViewById(R.id.txtCardName)
        val txtDefaultMethod: TextView = view.findViewById(R.id.txtDefaultMethod)
    }

    interface OnItemClickListener {
        fun onItemClick(paymentMethod: PaymentMethod)
    }
}
