/*
 * Colour sets for the buttons and controls of the SDK screens; each field has a default, so a
 * missing group or field still yields usable colours.
 */
package com.meldalin.sdk.ui

import java.io.Serializable

/**
 * Theme colours served by the backend; every group falls back to the app's own colours.
 */
data class UIData(
    val signIn: SignIn = SignIn(),
    val ride: Ride = Ride(),
    val wallet: Wallet = Wallet(),
    val addMoney: AddMoney = AddMoney()
) : Serializable

/**
 * The strings are handed to Color.parseColor by the screens, so each must be a colour that it
 * accepts.
 */
data class ButtonColor(
    val textColor: String = "#FFFFFF",
    val firstGradientColor: String = "#1E88E5",
    val secondGradientColor: String = "#1565C0"
) : Serializable

data class SignIn(
    val loginButton: ButtonColor = ButtonColor()
) : Serializable

/**
 * The no button's default takes its arguments by position: textColor first, then the two gradient
 * colours.
 */
data class Ride(
    val yesButton: ButtonColor = ButtonColor(),
    val noButton: ButtonColor = ButtonColor("#1E88E5", "#FFFFFF", "#FFFFFF")
) : Serializable

data class Wallet(
    val topupButton: ButtonColor = ButtonColor(),
    val depositButton: ButtonColor = ButtonColor("#FFFFFF", "#FB8C00", "#EF6C00")
) : Serializable

data class AddMoney(
    val segmentControlColor: String = "#1E88E5"
) : Serializable
