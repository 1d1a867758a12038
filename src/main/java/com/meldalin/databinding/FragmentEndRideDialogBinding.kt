/*
 * Holds the end-ride dialog's views and, when a model is bound, paints three buttons from its ride
 * colours. paint asks the model to turn each colour value into an int. It then sets the text
 * colour and a background drawable that the model builds from two gradient colours. The inflate
 * method creates the binding on a fresh view tree with no parent.
 */
package com.meldalin.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.airbnb.lottie.LottieAnimationView
import com.meldalin.R
import com.meldalin.sdk.ui.ButtonColor
import com.meldalin.ui.dialog.EndRideDialog

/** Hand-written binding of R.layout.fragment_end_ride_dialog: the buttons take the ride colours. */
class FragmentEndRideDialogBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewModelBinding<EndRideDialog.ViewModel>(bindingComponent, root) {

    val btnNo: Button = root.findViewById(R.id.btnNo)
    val btnYes: Button = root.findViewById(R.id.btnYes)
    val btnOk: Button = root.findViewById(R.id.btnOk)
    val viewDivider: View = root.findViewById(R.id.viewDivider)
    val txtNote: TextView = root.findViewById(R.id.txtNote)
    val endRideLayout: LinearLayout = root.findViewById(R.id.endRideLayout)
    val endRideWithWaitForCloseLayout: LinearLayout = root.findViewById(R.id.endRideWithWaitForCloseLayout)
    val textView2: TextView = root.findViewById(R.id.textView2)
    val ivGIF: ImageView = root.findViewById(R.id.ivGIF)
    /**
     * Nullable, so a layout without this view still builds; the non-null fields above throw
     * NullPointerException at construction when their view is missing.
     */
    val animationView: LottieAnimationView? = root.findViewById(R.id.animationView)

    override fun bind(model: EndRideDialog.ViewModel?) {
        // The base class's first execution runs before a model is set.
        if (model == null) return
        paint(btnYes, model, model.ride.yesButton)
        paint(btnNo, model, model.ride.noButton)
        // OK takes the yes colours, so it always looks like the yes button.
        paint(btnOk, model, model.ride.yesButton)
    }

    private fun paint(button: Button, model: EndRideDialog.ViewModel, colors: ButtonColor) {
        button.setTextColor(model.getColor(colors.textColor))
        button.background = model.getBackgroundDrawable(
            model.getColor(colors.firstGradientColor), model.getColor(colors.secondGradientColor)
        )
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentEndRideDialogBinding =
            FragmentEndRideDialogBinding(null, inflater.inflate(R.layout.fragment_end_ride_dialog, null, false))
    }
}
