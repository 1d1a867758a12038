package com.meldalin.ui.loginflow.login

/** The log-in screen, as its view model sees it; the screen reacts to callBackLogin instead. */
interface LoginNavigator
