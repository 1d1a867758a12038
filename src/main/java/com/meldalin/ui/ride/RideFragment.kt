package com.meldalin.ui.ride

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.RidesData
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.EndRideDialog
import com.meldalin.utils.RideCacheData
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import retrofit2.Response

/**
 * The rider's live rides, each with an end button. Ending goes through [EndRideDialog] and
 * [RideEndRideDialogListener], which call back here for the geofence check, the parking photo
 * and the end-ride call.
 */
class RideFragment : Fragment() {

    private val meldalinApi: MeldalinApi by inject()
    private val session: Session by inject()
    private val cacheData: RideCacheData
        get() = RideCacheData.instance

    var endRideDialog: EndRideDialog? = null
    var endRideDialogShow = false

    private lateinit var ridesList: LinearLayout
    private lateinit var rideLoader: ProgressBar
    private lateinit var txtRidesMessage: TextView
    private var photoFile: File? = null

    /**
     * Camera and storage for a photo end. The photo is written to the app's own cache, so the
     * camera permission alone decides.
     */
    val requestPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants[Manifest.permission.CAMERA] == true) takePhoto()
            else showMessage(getString(R.string.ride_camera_permission_needed))
        }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) photoFile?.let { onPhotoTaken(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ride, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ridesList = view.findViewById(R.id.ridesList)
        rideLoader = view.findViewById(R.id.rideLoader)
        txtRidesMessage = view.findViewById(R.id.txtRidesMessage)
        loadRides()
    }

    private fun loadRides() {
        call(meldalinApi.getLiveRideAsync()) { response ->
            val rides = response.data.rides
            ridesList.removeAllViews()
            rides.forEachIndexed { position, ridesData -> ridesList.addView(rideRow(position, ridesData)) }
            if (rides.isEmpty()) {
                txtRidesMessage.text = getString(R.string.ride_no_live_rides)
                txtRidesMessage.visible()
            } else {
                txtRidesMessage.gone()
            }
        }
    }

    private fun rideRow(position: Int, ridesData: RidesData): View {
        val row = layoutInflater.inflate(R.layout.item_ride, ridesList, false)
        val vehicle = ridesData.rideData?.vehicleInfo
        row.findViewById<TextView>(R.id.txtRideName).text = vehicle?.name ?: ridesData.id
        row.findViewById<TextView>(R.id.txtRideType).text = vehicle?.vehicleType
        row.findViewById<View>(R.id.btnEndRide).clickWithDebounce { showEndRideDialog(position, ridesData) }
        return row
    }

    /**
     * Type 0 asks yes/no (or for a photo); a lock the rider closes by hand gets the wait-for-close
     * type with its lock instructions. Each attempt starts without the last one's photo.
     */
    private fun showEndRideDialog(position: Int, ridesData: RidesData) {
        if (endRideDialogShow) return
        cacheData.endRideWithPhoto = false
        cacheData.photoFileName = ""
        val dialog = EndRideDialog.newInstance()
        dialog.setSession(session)
        if (ridesData.rideData?.vehicleInfo?.vehicleType in CLOSE_FIRST_VEHICLE_TYPES) {
            dialog.setType(1)
            dialog.setLockType(ridesData.rideData?.lockType)
            dialog.setMessage(getString(R.string.ride_close_lock_message))
        } else {
            dialog.setType(0)
        }
        dialog.setOnListener(RideEndRideDialogListener(this, position, ridesData))
        endRideDialog = dialog
        endRideDialogShow = true
        dialog.show(childFragmentManager, "EndRideDialog")
    }

    /** Ends the cached ride when `ride/check-geo-fence` finds it inside the zone. */
    fun onUserRideCheckGeoFenceEndRide() {
        val ridesData = cacheData.endRidesData ?: return
        val body = JsonObject().apply { addProperty("rideId", ridesData.id) }
        call(meldalinApi.userRideCheckGeoFenceAsync(body)) {
            onEndRideServiceCall(cacheData.photoFileName)
        }
    }

    private fun takePhoto() {
        val dir = File(requireContext().cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "ride_${cacheData.endRidesData?.id}_${System.currentTimeMillis()}.jpg")
        photoFile = file
        val authority = "${requireContext().packageName}.fileprovider"
        takePicture.launch(FileProvider.getUriForFile(requireContext(), authority, file))
    }

    /** Uploads the photo through the dashboard's model and ends the ride with the file's name. */
    private fun onPhotoTaken(file: File) {
        val jsonObject = JsonObject().apply { addProperty("fileName", file.name) }
        (requireActivity() as DashBoardActivity).viewModel.s3Upload(jsonObject, file)
        cacheData.photoFileName = file.name
        onEndRideServiceCall(file.name)
    }

    /** `ride/end`, or its multi-currency form with the fleet; once ended, the list reloads without the ride. */
    fun onEndRideServiceCall(photoFileName: String) {
        val ridesData = cacheData.endRidesData ?: return
        val body = JsonObject().apply {
            addProperty("rideId", ridesData.id)
            addProperty("photoFileName", photoFileName)
        }
        val request = if (session.config?.isMultiCurrency == 1) {
            body.addProperty("fleetId", App.instance.currencyFleetId.toString())
            meldalinApi.userRideEndMultiCurrencyAsync(body)
        } else {
            meldalinApi.userRideEndAsync(body)
        }
        call(request) { response ->
            showMessage(response.message)
            loadRides()
        }
    }

    /** Awaits [request] with the loader shown: code 200 goes to [onSuccess], anything else to a message. */
    private fun <T : Any> call(request: Deferred<Response<BaseResponse<T>>>, onSuccess: (BaseResponse<T>) -> Unit) {
        rideLoader.visible()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = request.awaitResult()
            rideLoader.gone()
            when {
                result is Result.Success && result.data.code == 200 -> onSuccess(result.data)
                result is Result.Success -> showMessage(result.data.message)
                else -> showMessage(getString(R.string.ride_request_failed))
            }
        }
    }

    private fun showMessage(message: String) {
        if (!isAdded) return
        AlertDialog.show(childFragmentManager, session, getString(R.string.app_name), message, getString(R.string.dialog_ok))
    }

    companion object {
        /** Vehicles whose lock the rider closes by hand before the ride can end. */
        private val CLOSE_FIRST_VEHICLE_TYPES = setOf("axa", "axa-erl2", "axa-iot", "on-bike-share")
    }
}
