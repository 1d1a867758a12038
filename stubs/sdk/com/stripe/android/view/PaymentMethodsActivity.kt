// Stand-in for Stripe's Android SDK (card selection screen): not the vendor's code.
package com.stripe.android.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.stripe.android.Card
import com.stripe.android.CustomerSession

/**
 * Lists the customer's saved cards, the current one checked; a tap answers RESULT_OK with that
 * card. A customer with no saved cards gets RESULT_CANCELED at once.
 */
class PaymentMethodsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cards = CustomerSession.cardsOf(intent.getStringExtra(EXTRA_CUSTOMER).orEmpty())
        if (cards.isEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
            cards.map { "${it.brand} •••• ${it.last4}" })
        list.setItemChecked(cards.indexOfFirst { it.id == intent.getStringExtra(EXTRA_SELECTED) }, true)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_CARD, cards[position]))
            finish()
        }
        setContentView(list)
    }

    companion object {
        const val REQUEST_CODE = 6000
        private const val EXTRA_CUSTOMER = "stripe.customerId"
        private const val EXTRA_SELECTED = "stripe.selectedId"
        private const val EXTRA_CARD = "stripe.card"

        fun newIntent(context: Context, customerId: String, selectedId: String): Intent =
            Intent(context, PaymentMethodsActivity::class.java)
                .putExtra(EXTRA_CUSTOMER, customerId)
                .putExtra(EXTRA_SELECTED, selectedId)

        /** The card a selection answered in [data], or null. */
        @Suppress("DEPRECATION")
        fun getSelectedCard(data: Intent): Card? = data.getSerializableExtra(EXTRA_CARD) as? Card
    }
}
