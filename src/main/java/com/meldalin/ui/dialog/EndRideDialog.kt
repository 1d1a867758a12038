/*
 * Shows a dialog for ending a ride. It shows either a confirmation screen, optionally with a photo
 * step, or a waiting screen that plays a lock-specific animation while the lock is closed. The
 * host must call the setters before the view is created, because onViewCreated reads the session,
 * type, lockType and message only once. These values are plain fields, not arguments, so a
 * recreated fragment starts from the defaults. Button choices reach the host through
 * OnListener.onSubmit, and every dismissal also reaches it through OnListener.onDismiss.
 */
package com.meldalin.ui.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.meldalin.App
import com.meldalin.R
import com.meldalin.databinding.FragmentEndRideDialogBinding
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.getGradientDrawable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.ui.Ride
import com.meldalin.sdk.utils.Session

class EndRideDialog : DialogFragment() {
    companion object {
        /**
         * These are the values passed to onSubmit: CHOOSE_YES for a plain confirmation,
         * CHOOSE_PHOTO when parking needs a photo.
         */
        const val CHOOSE_YES = 0
        const val CHOOSE_PHOTO = 1

        /**
         * The arguments bundle stays empty, so all configuration comes from the setters.
         */
        fun newInstance(): EndRideDialog {
            val args = Bundle()
            val fragment = EndRideDialog()
            fragment.arguments = args
            return fragment
        }

    }

    private var message: String  = ""
    private lateinit var binding: FragmentEndRideDialogBinding
    private var session: Session? = null
    private var onListener: OnListener? = null
    /**
     * A value of 0 selects the confirmation layout, and any other value selects the waiting
     * layout.
     */
    private var type: Int = 0
    /**
     * When this is null, onViewCreated falls back to the same GIF path used for "ogb".
     */
    private var lockType:String? = null

    fun setOnListener(onListener: OnListener) {
        this.onListener = onListener
    }

    fun setSession(session: Session) {
        this.session = session
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun setLockType(lockType: String?) {
        this.lockType = lockType
    }

    fun setMessage(message: String) {
        this.message = message
    }

    /**
     * The layout binds this as viewModel. ride becomes an empty Ride when the session or its
     * uiData is null. getColor throws IllegalArgumentException for a string Color.parseColor
     * cannot read.
     */
    inner class ViewModel(session: Session?) {


        var ride = session?.uiData?.ride ?: Ride()
        fun getColor(color: String) = Color.parseColor(color)
        fun getBackgroundDrawable(firstColor: Int, secondColor: Int): Drawable =
            requireContext().getGradientDrawable(firstColor, secondColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // executePendingBindings applies the bound values at once, so onViewCreated changes views
        // that already hold them.
        binding = FragmentEndRideDialogBinding.inflate(inflater).apply {
            viewModel = ViewModel(session)
            executePendingBindings()
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)
        binding.btnNo.clickWithDebounce {
            dismiss()
        }

        // When config is null, btnYes keeps its layout text and the divider and note stay visible.
        val config = session?.config
        if (config != null) {
            // Only a value of 1 asks for a photo. Any other value shows a plain yes and hides the
            // divider and note.
            if (config.imageVerificationParking == 1) {
                binding.btnYes.text = getString(R.string.end_ride_take_photo)
            } else {
                binding.btnYes.text = getString(R.string.dialog_yes)
                binding.viewDivider.gone()
                binding.txtNote.gone()
            }
        }

        // The reported choice comes from the button text set above. For example, with
        // imageVerificationParking 1 the text is end_ride_take_photo, which differs from
        // dialog_yes, so CHOOSE_PHOTO is sent.
        binding.btnYes.clickWithDebounce {
            dismiss()
            if (binding.btnYes.text.toString() == getString(R.string.dialog_yes)) {
                onListener?.onSubmit(CHOOSE_YES)
            } else {
                onListener?.onSubmit(CHOOSE_PHOTO)
            }
        }
        // btnOk always reports CHOOSE_YES, whatever the config.
        binding.btnOk.clickWithDebounce {
            dismiss()
            onListener?.onSubmit(CHOOSE_YES)
        }
        if (type == 0) { //End the ride
            if ("emile" == "ginger") {
                binding.txtNote.text = getString(R.string.ginger_endride_photo_msg)
            }

            binding.endRideLayout.visible()
            binding.endRideWithWaitForCloseLayout.gone()
        }
        else {
            if (lockType != null){

                binding.textView2.text = message
                binding.animationView?.visible()
                binding.ivGIF.gone()
                binding.endRideLayout.gone()
                binding.endRideWithWaitForCloseLayout.visible()

               // The checks run in order: an exact "on-bike-share", then any lockType containing
               // "inverse" in any case, then an exact "ogb". Every other non-null value gets the
               // two-step animation.
               if (lockType == "on-bike-share"){
                   playOnBikeShareAnimation()
               } else if (lockType?.contains("inverse-scooter-cloudboxx-4g-iot", true) == true || lockType?.contains("inverse", true) == true){
                    playInverseAnimation()
                } else if (lockType == "ogb"){
                   // Glide with the application context ties the load to the app lifecycle rather
                   // than to this fragment.
                   Glide.with(App.instance.applicationContext)
                       .load(R.drawable.ogb_lock_animation)
                       .into(binding.ivGIF)
                   binding.ivGIF.visible()
                   binding.textView2.text = message
                   binding.endRideLayout.gone()
                   binding.endRideWithWaitForCloseLayout.visible()

                } else {
                    playFirstAnimation("“First, press the side button” next to or above the hand pressing the side button")
                }
            } else {
                // This matches the "ogb" branch, so a null lockType shows the same GIF and
                // message.
                Glide.with(App.instance.applicationContext)
                    .load(R.drawable.ogb_lock_animation)
                    .into(binding.ivGIF)
                binding.ivGIF.visible()
                binding.textView2.text = message
                binding.endRideLayout.gone()
                binding.endRideWithWaitForCloseLayout.visible()

            }

        }

    }

    private fun playInverseAnimation(){
        binding.textView2.visible()
        // With repeatCount INFINITE the clip loops until the view goes away.
        binding.animationView?.setAnimation("inverse.json")
        binding.animationView?.repeatCount = ValueAnimator.INFINITE
        binding.animationView?.playAnimation()
    }

    private fun playOnBikeShareAnimation() {
        // This overwrites the message text set in onViewCreated.
        binding.textView2.text = "PLEASE DOCK THE BIKE AND END THE RIDE"
        binding.textView2.visible()
        binding.animationView?.setAnimation("onbikeshareanimation2.json")
        binding.animationView?.repeatCount = ValueAnimator.INFINITE
        binding.animationView?.playAnimation()
    }

    /**
     * The first clip plays once, and its end listener posts the second clip 100 ms later on the
     * main thread. The listener stays attached, so each time the second clip ends it is posted
     * again, repeating with a 100 ms gap.
     */
    private fun playFirstAnimation(firstAnimationDescription: String) {
        binding.textView2.text = firstAnimationDescription
        binding.textView2.visible()
        binding.animationView?.setAnimation("axa_erl_2_1.json")
        binding.animationView?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Empty
            }

            override fun onAnimationEnd(animation: Animator) {
                Handler(Looper.getMainLooper()).postDelayed({ playSecondAnimation("“Then, close the lock” next to the lock closing animation") }, 100)
            }

            override fun onAnimationCancel(animation: Animator) {
                // Empty
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Empty
            }

        })
        binding.animationView?.playAnimation()
    }

    private fun playSecondAnimation(secondAnimationDescription: String) {
        binding.textView2.text = secondAnimationDescription
        binding.textView2.visible()
        binding.animationView?.setAnimation("axa_erl_2_2.json")
        binding.animationView?.playAnimation()
    }


    /**
     * The host is notified before super runs, and this happens on every dismissal, including back
     * presses and button clicks.
     */
    override fun onDismiss(dialog: DialogInterface) {
        onListener?.onDismiss()
        super.onDismiss(dialog)
    }

    /**
     * onSubmit receives CHOOSE_YES or CHOOSE_PHOTO.
     */
    interface OnListener {
        fun onSubmit(type: Int)
        fun onDismiss()
    }

}
