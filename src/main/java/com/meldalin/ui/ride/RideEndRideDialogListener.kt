/*
 * Handles the end-ride dialog for one ride by writing its choice into the shared RideCacheData
 * singleton, then picking the next step by vehicle type. The listed types go to the fragment's
 * geofence check. Other types either request permissions for a photo or call the end-ride service
 * directly.
 */
package com.meldalin.ui.ride

import android.Manifest
import com.meldalin.sdk.api.response.RidesData
import com.meldalin.ui.dialog.EndRideDialog
import com.meldalin.utils.RideCacheData

class RideEndRideDialogListener(
    private val fragment: RideFragment,
    private val position: Int,
    private val ridesData: RidesData,
) : EndRideDialog.OnListener {

    /**
     * The getter reads the singleton on each access, so every step here uses the same shared
     * cache.
     */
    private val cacheData: RideCacheData
        get() = RideCacheData.instance

    override fun onDismiss() {
        fragment.endRideDialogShow = false
    }

    /**
     * CHOOSE_YES ends without a photo, and any other type flags a photo end. Both store the ride
     * and its position first.
     */
    override fun onSubmit(type: Int) {
        fragment.endRideDialog?.dialog?.dismiss()
        cacheData.endRideWithPhotoPosition = position
        when (type) {
            EndRideDialog.CHOOSE_YES -> {
                cacheData.endRidesData = ridesData
            }

            else -> {
                // This is the only place the flag is set. The CHOOSE_YES path leaves its earlier
                // value as it was.
                cacheData.endRideWithPhoto = true
                cacheData.endRidesData = ridesData
            }
        }

        // These vehicle types go through the geofence check before the ride is ended
        when (cacheData.endRidesData?.rideData?.vehicleInfo?.vehicleType) {
            "scooter-omni",
            "net-scooter",
            "axa",
            "axa-erl2",
            "axa-iot" -> fragment.onUserRideCheckGeoFenceEndRide()

            "on-bike-share" -> fragment.onUserRideCheckGeoFenceEndRide()
            else -> {
                // Only vehicle types not listed above reach this branch, and the flag read here
                // may come from earlier dialog use.
                if (cacheData.endRideWithPhoto) {
                    fragment.requestPermissions.launch(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                } else {
                    // Without a photo, the service is called at once with the cached photo file
                    // name.
                    fragment.onEndRideServiceCall(cacheData.photoFileName)
                }
            }

        }
    }

}
