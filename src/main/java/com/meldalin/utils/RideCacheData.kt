package com.meldalin.utils

import com.meldalin.sdk.api.response.RidesData

/**
 * State kept between screens for the ride being ended and the wallet.
 */
class RideCacheData private constructor() {
    var walletDataAdded = false
    var endRidesData: RidesData? = null
    var endRideWithPhoto = false
    var endRideWithPhotoPosition = -1
    var photoFileName = ""

    companion object {
        val instance: RideCacheData by lazy { RideCacheData() }
    }
}
