/*
 * Shows a single-button message box that callers open through show, which sets the instance's
 * fields before showing. onViewCreated lays out the title, message and button from those fields
 * and colours the button from the stored wallet top-up colours. Pressing the button dismisses the
 * box and then runs the caller's onOk.
 */
package com.meldalin.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.meldalin.R
import com.meldalin.sdk.extensions.getGradientDrawable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.ui.Wallet
import com.meldalin.sdk.utils.Session

/**
 * The app's message box: an optional title, the message and one button.
 */
class AlertDialog : DialogFragment() {

    companion object {
        /**
         * The arguments bundle is empty; the content is passed in through the fields.
         */
        fun newInstance(): AlertDialog = AlertDialog().apply { arguments = Bundle() }

        /** Shows [message] (under [title] when given) with one button; [onOk] runs when it is pressed. */
        fun show(
            manager: FragmentManager, session: Session?, title: String?, message: String, okButton: String,
            cancelable: Boolean = true, onOk: () -> Unit = {}
        ) {
            val dialog = newInstance()
            dialog.session = session
            dialog.title = title
            dialog.message = message
            dialog.okButton = okButton
            dialog.isCancelable = cancelable
            dialog.onListener = object : OnListener {
                override fun onOkClick() = onOk()
            }
            // The tag is the same for every box, so it cannot tell two open boxes apart.
            dialog.show(manager, "AlertDialog")
        }
    }

    /**
     * A null session, or one with no stored uiData, falls back to the default Wallet colours.
     */
    var session: Session? = null
    var title: String? = null
    var message: String = ""
    var okButton: String = ""
    var onListener: OnListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        // A null or empty title hides the title view instead of leaving an empty gap.
        if (title.isNullOrEmpty()) txtTitle.gone() else txtTitle.text = title
        view.findViewById<TextView>(R.id.txtMessage).text = message
        view.findViewById<Button>(R.id.btnOk).apply {
            // An empty label falls back to the standard OK string.
            text = okButton.ifEmpty { getString(R.string.dialog_ok) }
            val colors = (session?.uiData?.wallet ?: Wallet()).topupButton
            // Color.parseColor throws on a string it cannot read, so the stored colours must be
            // valid colour strings.
            setTextColor(Color.parseColor(colors.textColor))
            background = requireContext().getGradientDrawable(
                Color.parseColor(colors.firstGradientColor), Color.parseColor(colors.secondGradientColor)
            )
            setOnClickListener {
                // The box is closed before the callback runs, so a callback that opens another box
                // does not stack on top of this one.
                dismiss()
                onListener?.onOkClick()
            }
        }
    }

    interface OnListener {
        fun onOkClick()
    }
}
