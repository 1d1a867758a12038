/*
 * A live-ride payload: a list of rides, each an id plus optional data giving lock type, position
 * and vehicle; coordinates default to 0.0.
 */
package com.meldalin.sdk.api.response

import java.io.Serializable

data class LiveRide(
    val rides: List<RidesData> = emptyList()
)

data class RidesData(
    val id: String = "",
    val rideData: RideData? = null
) : Serializable

data class RideData(
    val lockType: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val vehicleInfo: VehicleInfo? = null
) : Serializable

data class VehicleInfo(
    val vehicleType: String? = null,
    val name: String? = null
) : Serializable
