package com.meldalin

/** Build settings; a run may point the base URL and key elsewhere (see [App]). */
object BuildConfig {
    const val clientId = "meldalin"
    const val BASE_URL = "https://api.meldalin.invalid/"
    const val ENCRYPTION_KEY = "meldalin-request-key"
    const val INTRO_URL = "file:///android_asset/intro.html"
}
