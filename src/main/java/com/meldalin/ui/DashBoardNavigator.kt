package com.meldalin.ui

/** The dashboard, as its view model sees it; uploads report nothing back. */
interface DashBoardNavigator
