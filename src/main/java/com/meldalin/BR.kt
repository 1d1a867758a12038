package com.meldalin

/** Data binding variable ids of the app's layouts. */
object BR {
    const val _all = 0
    const val viewModel = 1
}
