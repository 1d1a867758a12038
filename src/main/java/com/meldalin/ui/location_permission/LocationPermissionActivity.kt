/*
 * Requests ACCESS_FINE_LOCATION once through the Activity Result API, stores a last known location
 * when the permission is granted, and always finishes with a result.
 */
package com.meldalin.ui.location_permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.meldalin.App
import com.meldalin.base.BaseActivity

/**
 * Asks for the fine location permission. Granted: the newest last known location of any
 * provider goes into [App.latLng] and the screen ends with RESULT_OK; refused: RESULT_CANCELED.
 */
class LocationPermissionActivity : BaseActivity() {

    private val requestLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // With no cached fix from any provider, latLng is left as it was and RESULT_OK is
                // still returned.
                lastKnownLocation()?.let { App.instance.latLng = it }
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED)
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the pending request's answer is delivered to the new registration, so
        // the request is not started again.
        if (savedInstanceState == null) {
            requestLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked. Those with no cached fix are dropped, and the fix with
        // the newest time wins.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }
}
