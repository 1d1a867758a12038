package com.meldalin.ui.web

/** What the web page screen's buttons ask of it. */
interface WebNavigator {
    /** The back arrow. */
    fun onBackHandle()

    /** Let's go, shown in first-time mode. */
    fun onCloseHandle()
}
